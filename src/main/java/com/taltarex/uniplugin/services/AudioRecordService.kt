/*
 * Runs audio recording and audio playback inside one bound Android service, switching between them
 * by the integer command passed to startCommand and kept in the shared mCurCommand. Recording
 * flows from AudioRecord on a RecordThread, through the bounded mDataQueue, to an EncoderThread
 * that AAC-encodes with MediaCodec, writes ADTS-framed slices to .aac files and hands finished
 * slices to the binder with their duration. Recording control messages go to RecordThreadHandler
 * on its own HandlerThread. Playback uses LibVLC, or ExoPlayer for .m3u8 sources, and a
 * main-thread handler polls progress. Call-state callbacks pause a running recording during a
 * phone call and resume it afterwards.
 */
package com.taltarex.uniplugin.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.service.notification.StatusBarNotification
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.text.TextUtils
import androidx.annotation.RequiresApi
import androidx.core.app.ServiceCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSourceFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ExtractorsFactory
import com.taltarex.uniplugin.R
import com.taltarex.uniplugin.WCLModule
import com.taltarex.uniplugin.audios.AudioRecordUploader
import com.taltarex.uniplugin.components.AppConfig
import com.taltarex.uniplugin.utils.FileUtil
import com.taltarex.uniplugin.utils.Logger
import com.taltarex.uniplugin.utils.StringUtil
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import kotlin.io.nameWithoutExtension
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

class AudioRecordService : Service() {

    /**
     * Looper for RecordThreadHandler. It is created lazily, started in onCreate before the handler
     * is built on it, and quit in onDestroy.
     */
    private val mHandlerThread: HandlerThread by lazy {
        HandlerThread("AudioRecord", android.os.Process.THREAD_PRIORITY_DISPLAY)
    }

    /**
     * The recorder and the encoder are created by initAudioRecorder and kept between recordings.
     * They are released and cleared only in releaseAudioRecorder.
     */
    private var mAudioRecorder: AudioRecord? = null
    private var mAudioEncoder: MediaCodec? = null
    // Kept so that the encoder, stopped at the end of a recording, is configured again for the next.
    private var mAudioEncoderFormat: MediaFormat? = null
    /**
     * Read buffer for RecordThread, sized in initAudioRecorder to ten times the minimum
     * AudioRecord buffer. Each read is copied out before queueing because the next read overwrites
     * it.
     */
    private var mAudioBuffer: ByteArray? = null

    /**
     * Milliseconds recorded in the current RecordThread run, advanced in whole 1000 ms steps and
     * passed with each finished slice.
     */
    private var mRecordTime: Long = 0

    private lateinit var mThreadHandler: RecordThreadHandler
    /**
     * Source of the current playback. A seek compares it with playSrc, and the background duration
     * lookups read it.
     */
    private var mPlayUri: Uri? = null
    /**
     * Fallback duration in ms for getPlayDuration. startPlay clears it, and VLC's LengthChanged
     * event or a metadata lookup fills it when the player reports none.
     */
    private var mAudioDuration: Long = 0
    /**
     * Set through COMMAND_SET_PLAY_SPEED and never below 1 there. It scales the progress poll
     * interval: speed 2 polls every 500 ms.
     */
    private var mPlaySpeed: Float = 1f
    /**
     * Each MSG_MAIN_PLAY_PROGRESS reports position and duration in seconds. While the player is
     * still playing, it schedules the next tick through notifyPlayProgress, so the loop ends by
     * itself when playback pauses or ends.
     */
    private val mMainHandler: Handler = Handler(Looper.getMainLooper()) { msg: Message ->
        when (msg.what) {
            MSG_MAIN_PLAY_PROGRESS -> {
                val duration: Long = getPlayDuration()
                val position: Long = getCurrentPosition()
                // VLC progress is reported even while its length is still unknown, in which case
                // getPlayDuration falls back to mAudioDuration.
                val vlcPlayer = mVLCPlayer
                if (vlcPlayer != null) {
                    mBinder.onUpdateAudioPlayProgress(mCurCommand, position / 1000f, duration / 1000f)
                    if (vlcPlayer.isPlaying) {
                        notifyPlayProgress((1000f / mPlaySpeed).toLong())
                    }
                }
                val exoPlayer = mExoPlayer
                if (exoPlayer != null) {
                    // ExoPlayer progress is sent only once a positive duration is known, so a
                    // source of unknown length sends no updates until then.
                    if (duration > 0) {
                        mBinder.onUpdateAudioPlayProgress(mCurCommand, position / 1000f, duration / 1000f)
                    }
                    if (exoPlayer.isPlaying) {
                        notifyPlayProgress((1000f / mPlaySpeed).toLong())
                    }
                }
            }
            else -> {}
        }
        true
    }
    /**
     * Returned from onBind. This service reports command results, progress and finished slices
     * through it.
     */
    internal val mBinder: AudioRecordBinder = AudioRecordBinder(this)

    /**
     * Handles recording control on mHandlerThread: start, pause, resume and stop messages change
     * the flags read by the RecordThread and EncoderThread it owns. fileFolder is where new slice
     * files are created and renamed.
     */
    private inner class RecordThreadHandler(looper: Looper, private var fileFolder: String) : Handler(looper) {
        // Hand-off from RecordThread (producer) to EncoderThread (consumer), fair and capped at
        // 512 PCM chunks.
        private val mDataQueue = ArrayBlockingQueue<ByteArray>(512, true)
        // mRunningRecord stays true from startAudioRecorder until stopAudioRecord, which is what
        // lets a repeated start merely unpause.
        private var mRunningRecord = false
        private var mPauseRecord = false
        private var mRecordThread: RecordThread? = null
        private var mEncoderThread: EncoderThread? = null
        private var mFilePrefix: String? = null
        private var mUserId: Long = 0L
        private var mOrderId: Long = 0L

        fun setFilePrefix(filePrefix: String? = null) {
            mFilePrefix = filePrefix
        }

        // Accepts the folder only if it exists after mkdirs. A null path or any exception keeps
        // the previous folder.
        fun setFileFolder(fileFolder: String?) {
            try {
                if (fileFolder != null) {
                    val folder = File(fileFolder)
                    folder.mkdirs()
                    if (folder.exists()) {
                        this.fileFolder = folder.absolutePath
                    }
                }
            } catch (ex: Exception) {
            }
        }

        // Moves the slice into fileFolder under the name FileUtil.getFileNameNoEx gives for it,
        // plus '_', the duration in ms and '.aac'. If that name is p_1234, a duration of 10077
        // gives p_1234_10077.aac. On an exception the original file is returned.
        fun renameFileWithDuration(fileAAC: File, duration: Long): File {
            var retFile = fileAAC
            try {
                val newFile: File = File(
                    fileFolder,
                    FileUtil.getFileNameNoEx(fileAAC.absolutePath).toString() + "_" + duration + "." + "aac"
                )
                fileAAC.renameTo(newFile)
                retFile = newFile
            } catch (ex: Exception) {
            }
            return retFile
        }

        // Clears both flags so the record loop ends, then interrupts RecordThread so a paused loop
        // wakes from wait and sees mRunningRecord false. RecordThread stops the encoder itself
        // after its final drain.
        fun stopAudioRecord() {
            mRunningRecord = false
            mPauseRecord = false
            if (mRecordThread != null) {
                mRecordThread!!.stopRun()
            }
        }

        override fun handleMessage(msg: Message) {
            // Messages sent in this file carry no obj, so the key is null for them. A String obj
            // is passed back with the result.
            val callbackKey = msg.obj as? String
            when (msg.what) {
                MSG_START_AUDIO_RECORD -> {
                    // A folder that cannot be created fails the start before any thread is
                    // launched.
                    val topDir = File(fileFolder)
                    if (!topDir.exists()) {
                        val result = topDir.mkdirs()
                        if (!result) {
                            mBinder.onCommandResult(mCurCommand, false, callbackKey)
                            return
                        }
                    }
                    // Order and user ids are passed as 0, so slices from this path carry order id
                    // 0.
                    startAudioRecorder(0, 0)
                    mBinder.onCommandResult(mCurCommand, true, callbackKey)
                }
                MSG_STOP_AUDIO_RECORD -> {
                    stopAudioRecord()
                }
                MSG_PAUSE_AUDIO_RECORD -> {
                    // The record loop sees the flag on its next turn and waits. The EncoderThread
                    // is told separately so that it closes the current slice and starts a new
                    // file.
                    mPauseRecord = true
                    if (mRecordThread != null) {
                        mRecordThread!!.interrupt()
                    }
                    if (mEncoderThread != null) {
                        mEncoderThread!!.onPauseRecord()
                    }
                    mBinder.onCommandResult(mCurCommand, true, callbackKey)
                }
                MSG_RESUME_AUDIO_RECORD -> {
                    // Clearing the flag and interrupting wakes the record loop from its wait. The
                    // loop then resets its second counter so the paused time is not counted.
                    mPauseRecord = false
                    if (mRecordThread != null) {
                        mRecordThread!!.interrupt()
                    }
                    mBinder.onCommandResult(mCurCommand, true, callbackKey)
                }
                else -> {}
            }
        }

        // Builds '<prefix>_<seconds>.aac', or '<seconds>.aac' when there is no prefix. Prefix p
        // and second 1234 give p_1234.aac.
        private fun getFileName(createSecond: Long): String {
            if (!StringUtil.isEmpty(mFilePrefix)) {
                return mFilePrefix + "_" + createSecond + ".aac"
            }
            return "$createSecond.aac"
        }

        // A start while already running only clears a pause and wakes the record loop, which is
        // how recording goes on after a phone call. Otherwise earlier threads are stopped and a
        // fresh EncoderThread and RecordThread are started.
        private fun startAudioRecorder(orderId: Long, userId: Long) {
            if (mRunningRecord) {
                if (mPauseRecord) {
                    mPauseRecord = false
                }
                if (mRecordThread != null) {
                    mRecordThread!!.interrupt()
                }
                return
            }
            mUserId = userId
            mOrderId = orderId
            // Threads of a previous recording are stopped first. The old encoder is stopped as
            // interrupted, so its open slice is not uploaded.
            if (mRecordThread != null) {
                mRecordThread!!.stopRun()
            }
            if (mEncoderThread != null) {
                mEncoderThread!!.stopRun(true)
            }
            // The flag is set before the threads start so that the record loop does not exit on
            // its first check.
            mRunningRecord = true
            mEncoderThread = EncoderThread(mOrderId)
            mEncoderThread!!.start()
            mRecordThread = RecordThread(mOrderId)
            mRecordThread!!.start()
        }

        // Producer: pulls PCM from mAudioRecorder into mDataQueue and reports the recorded
        // duration once per elapsed second.
        inner class RecordThread(private val orderId: Long) : Thread() {
            override fun run() {
                // A new run always starts unpaused, whatever state the last recording left.
                mPauseRecord = false
                // Without a recorder or a buffer the thread ends at once and nothing is reported.
                val recordInstance: AudioRecord = mAudioRecorder ?: return
                val buffer = mAudioBuffer ?: return
                try {
                    var position: Int
                    recordInstance.startRecording()
                    mRecordTime = 0
                    var startTime: Long = System.currentTimeMillis()
                    var duration: Long = 0
                    var intervalDuration: Long = 0
                    while (mRunningRecord) {
                        if (mPauseRecord) {
                            // Sleeps until interrupted by resume or stop
                            synchronized(this) {
                                try {
                                    (this as java.lang.Object).wait()
                                } catch (ex: InterruptedException) {
                                }
                            }
                            startTime = System.currentTimeMillis()
                            continue
                        }
                        // Blocking read of up to buffer.size bytes. Only positive counts are
                        // queued, each as its own copied array.
                        position = recordInstance.read(buffer, 0, buffer.size)
                        if (position > 0) {
                            val dataIn = ByteArray(position)
                            System.arraycopy(buffer, 0, dataIn, 0, position)
                            try {
                                // add throws on a full queue, and that chunk is then dropped.
                                mDataQueue.add(dataIn)
                            } catch (ignored: Exception) {
                            }
                        }
                        // Counts whole seconds and carries the remainder. After 1250 ms, startTime
                        // moves to 250 ms in the past, duration grows by 1000 and one update is
                        // sent. Exactly 1000 ms waits for the next turn.
                        intervalDuration = System.currentTimeMillis() - startTime
                        if (intervalDuration > 1000) {
                            startTime = System.currentTimeMillis() - intervalDuration % 1000
                            duration += intervalDuration - intervalDuration % 1000
                            mRecordTime = duration
                            mBinder.onUpdateAudioRecordDuration(mCurCommand, mRecordTime, orderId)
                        }
                    }
                    // After stop, API 23+ makes one non-blocking read to drain what the recorder
                    // still holds. put waits for queue space instead of dropping the chunk.
                    recordInstance.stop()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            position = recordInstance.read(buffer, 0, buffer.size, AudioRecord.READ_NON_BLOCKING)
                            if (position > 0) {
                                val dataIn = ByteArray(position)
                                System.arraycopy(buffer, 0, dataIn, 0, position)
                                mDataQueue.put(dataIn)
                            }
                        } catch (ex: Exception) {
                        }
                    }
                    // Normal end: the encoder is stopped without the interrupted mark, so it
                    // uploads its last slice and reports the result.
                    mEncoderThread?.stopRun(false)
                } catch (ex: IllegalStateException) {
                    // startRecording or read on a recorder in a bad state ends here. The command
                    // fails, STOP_FROM_OUTSIDE is sent and the encoder stops as interrupted, so it
                    // uploads nothing.
                    mBinder.onCommandResult(mCurCommand, false)
                    mBinder.onCommandResult(COMMAND_STOP_FROM_OUTSIDE, true)
                    mEncoderThread?.stopRun(true)
                }
            }

            /**
             * The interrupt wakes a paused wait. The loop then ends because mRunningRecord is
             * already false whenever this is called.
             */
            fun stopRun() {
                try {
                    interrupt()
                } catch (ex: Exception) {
                }
            }
        }

        // Consumer: takes PCM chunks from mDataQueue, AAC-encodes them and writes ADTS-framed
        // output into the current slice file. A slice is closed when it reaches MAX_FILE_SIZE
        // bytes, on pause and at the end. orderId tags each finished slice.
        inner class EncoderThread(private val orderId: Long) : Thread() {
            private var mRunning = false
            private var mPause = false
            private var mInterrupted = false
            override fun run() {
                mInterrupted = false
                mRunning = true
                // This return comes before the try below, so neither a result nor
                // STOP_FROM_OUTSIDE is sent.
                val encoderInstance = mAudioEncoder ?: return
                var outputStream: BufferedOutputStream? = null
                // One retriever serves every slice of this run and is released in the finally.
                val mediaMetadataRetriever = MediaMetadataRetriever()
                try {
                    try {
                        var now: Long = System.currentTimeMillis()
                        var createSecond = now / 1000
                        // The first slice is named after the current Unix second. A leftover file
                        // with that name is deleted first.
                        var fileAAC = File(fileFolder, getFileName(createSecond))
                        try {
                            if (fileAAC.exists()) {
                                fileAAC.delete()
                            }
                        } catch (ignored: Exception) {
                        }
                        outputStream = BufferedOutputStream(FileOutputStream(fileAAC))
                        // Published as the name of the file being written until the finally clears
                        // it.
                        curRecordingFileName = fileAAC.nameWithoutExtension
                        try {
                            val vbi = MediaCodec.BufferInfo()
                            // Length of the ADTS header that prefixes each encoded frame.
                            val frame = 7
                            encoderInstance.start()
                            var totalDataLength = 0
                            while (mRunning) {
                                try {
                                    // take blocks until a chunk arrives. stopRun and onPauseRecord
                                    // interrupt it, the InterruptedException lands in the catch
                                    // below, and the loop then checks mPause and mRunning.
                                    val data: ByteArray? = mDataQueue.take()
                                    if (data != null) {
                                        // A timeout of 0 does not wait: when no input buffer is
                                        // free, this chunk is not queued, but pending output is
                                        // still drained below.
                                        val index: Int = encoderInstance.dequeueInputBuffer(0)
                                        if (index >= 0) {
                                            val buffer: ByteBuffer? = encoderInstance.getInputBuffer(index)
                                            if (buffer != null) {
                                                buffer.clear()
                                                buffer.limit(data.size)
                                                buffer.put(data)
                                                val length = data.size
                                                val time = System.nanoTime()
                                                encoderInstance.queueInputBuffer(index, 0, length, time, 0)
                                            }
                                        }
                                        // Drains the output buffers ready now. Any negative index,
                                        // including the format-change and try-later codes, ends
                                        // the drain until the next chunk.
                                        var outIndex: Int = encoderInstance.dequeueOutputBuffer(vbi, 0)
                                        while (outIndex >= 0) {
                                            val sf = vbi.flags
                                            // A buffer whose flags equal BUFFER_FLAG_CODEC_CONFIG
                                            // exactly is not written, but it is still released
                                            // below.
                                            if (sf != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                                                val outputBuffer: ByteBuffer? = encoderInstance.getOutputBuffer(outIndex)
                                                if (outputBuffer != null) {
                                                    // A 371-byte frame becomes a 378-byte packet: the
                                                    // header fills bytes 0 to 6 and the frame is copied
                                                    // in from offset 7. Write errors are ignored, but
                                                    // the length still counts toward the slice size.
                                                    val singleDataLength = outputBuffer.limit() + frame
                                                    val packet = ByteArray(singleDataLength)
                                                    addADTStoPacket(packet, outputBuffer.limit() + frame)
                                                    outputBuffer[packet, frame, outputBuffer.limit()]
                                                    totalDataLength += singleDataLength
                                                    try {
                                                        outputStream!!.write(packet, 0, singleDataLength)
                                                        outputStream!!.flush()
                                                    } catch (ex: IOException) {
                                                    }
                                                }
                                            }
                                            encoderInstance.releaseOutputBuffer(outIndex, false)
                                            // Size split: once a slice holds 147456 bytes, it is
                                            // closed, uploaded unless the stop was interrupted,
                                            // and replaced by a new file named after the current
                                            // second.
                                            if (totalDataLength >= MAX_FILE_SIZE) {
                                                //单文件上传
                                                outputStream!!.flush()
                                                try {
                                                    outputStream!!.close()
                                                    if (!mInterrupted) {
                                                        uploadFile(mediaMetadataRetriever, fileAAC, createSecond, totalDataLength)
                                                    }
                                                    if (mRunning) {
                                                        // A long recording also re-posts the foreground
                                                        // notification if it has gone from the active list.
                                                        checkAudioRecorderForgroundNitification()
                                                    }
                                                } catch (ignored: Exception) {
                                                }
                                                //拆分文件
                                                now = System.currentTimeMillis()
                                                createSecond = now / 1000
                                                fileAAC = File(fileFolder, getFileName(createSecond))
                                                try {
                                                    if (fileAAC.exists()) {
                                                        fileAAC.delete()
                                                    }
                                                } catch (ignored: Exception) {
                                                }
                                                outputStream = BufferedOutputStream(FileOutputStream(fileAAC))
                                                totalDataLength = 0
                                                curRecordingFileName = fileAAC.nameWithoutExtension
                                            }
                                            outIndex = encoderInstance.dequeueOutputBuffer(vbi, 0)
                                        }
                                    }
                                } catch (ignored: Exception) {
                                }
                                if (mPause) {
                                    // A pause closes the current slice and starts a new file
                                    mPause = false
                                    // A pause with nothing written keeps the same file open.
                                    // Otherwise the slice is closed, uploaded and replaced as in a
                                    // size split.
                                    if (totalDataLength > 0) {
                                        outputStream!!.flush()
                                        try {
                                            outputStream!!.close()
                                            if (!mInterrupted) {
                                                uploadFile(mediaMetadataRetriever, fileAAC, createSecond, totalDataLength)
                                            }
                                        } catch (ignored: Exception) {
                                        }
                                        now = System.currentTimeMillis()
                                        createSecond = now / 1000
                                        fileAAC = File(fileFolder, getFileName(createSecond))
                                        try {
                                            if (fileAAC.exists()) {
                                                fileAAC.delete()
                                            }
                                        } catch (ignored: Exception) {
                                        }
                                        outputStream = BufferedOutputStream(FileOutputStream(fileAAC))
                                        curRecordingFileName = fileAAC.nameWithoutExtension
                                        totalDataLength = 0
                                    }
                                }
                            }
                            // The loop ends only after stopRun clears mRunning.
                            encoderInstance.stop()
                            encoderInstance.configure(mAudioEncoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                            // An interrupted stop leaves the last slice on disk without uploading
                            // it or reporting a result. The stream is still closed in the finally.
                            if (!mInterrupted) {
                                outputStream!!.flush()
                                try {
                                    outputStream!!.close()
                                } catch (ignored: Exception) {
                                }
                                if (totalDataLength > 0) {
                                    uploadFile(mediaMetadataRetriever, fileAAC, createSecond, totalDataLength)
                                }
                                mBinder.onCommandResult(mCurCommand, true)
                            }
                        } catch (ex: IllegalStateException) {
                            // MediaCodec state errors from start, stop or configure fail the
                            // current command.
                            mBinder.onCommandResult(mCurCommand, false)
                        }
                    } catch (ex: Exception) {
                        // Failures outside the codec block, such as opening the first slice file,
                        // stop and reconfigure the encoder so that the next recording can start
                        // it.
                        try {
                            encoderInstance.stop()
                            encoderInstance.configure(mAudioEncoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                        } catch (ignored: Exception) {
                        }
                        mBinder.onCommandResult(mCurCommand, false)
                    } finally {
                        // Runs on every exit once the try has begun: the published name is
                        // cleared, and the retriever and the stream are released.
                        curRecordingFileName = ""
                        mediaMetadataRetriever.release()
                        try {
                            outputStream?.close()
                        } catch (ignored: Exception) {
                        }
                    }
                } finally {
                    // Every run that passes the encoder check ends with STOP_FROM_OUTSIDE.
                    mBinder.onCommandResult(COMMAND_STOP_FROM_OUTSIDE, true)
                }
            }

            /**
             * 添加ADTS头
             */
            private fun addADTStoPacket(packet: ByteArray, packetLen: Int) {
                // Writes the 7-byte ADTS header for a packet of packetLen bytes, header included,
                // from the AAC profile (LC, 2), the 44100 Hz index (4) and one channel. For
                // packetLen 378: byte 2 is (1 shl 6) + (4 shl 2) = 80, byte 3 is (1 shl 6) + (378
                // shr 11) = 64, byte 4 is (378 and 0x7FF) shr 3 = 47, and byte 5 is (2 shl 5) +
                // 0x1F = 95.
                val profile = EncodeProfile
                val freqIdx = getFreqIndex(AudioSampleRate)
                // mono
                val chanCfg = 1

                // fill in ADTS data
                packet[0] = 0xFF.toByte()
                packet[1] = 0xF1.toByte()
                packet[2] = (((profile - 1) shl 6) + (freqIdx shl 2) + (chanCfg shr 2)).toByte()
                packet[3] = (((chanCfg and 3) shl 6) + (packetLen shr 11)).toByte()
                packet[4] = ((packetLen and 0x7FF) shr 3).toByte()
                packet[5] = (((packetLen and 7) shl 5) + 0x1F).toByte()
                packet[6] = 0xFC.toByte()
            }

            /**
             * Maps a sample rate to its ADTS sampling-frequency index. Unlisted rates fall to
             * 0x0B, and the 44100 used here gives 4.
             */
            private fun getFreqIndex(sampRate: Int): Int {
                return when (sampRate) {
                    96000 -> 0x00
                    88200 -> 0x01
                    64000 -> 0x02
                    48000 -> 0x03
                    44100 -> 0x04
                    32000 -> 0x05
                    24000 -> 0x06
                    22050 -> 0x07
                    16000 -> 0x08
                    12000 -> 0x09
                    11025 -> 0x0A
                    else -> 0x0B
                }
            }

            /**
             * 停止编码
             */
            fun stopRun(interrupted: Boolean) {
                // true marks the stop as abandoned, which skips the final upload and result. false
                // lets the run finish its last slice normally. The interrupt ends a blocking take.
                mInterrupted = interrupted
                mRunning = false
                try {
                    interrupt()
                } catch (ignored: Exception) {
                }
            }

            /**
             * Finds the slice duration in ms by trying metadata, then MediaPlayer, then a size
             * estimate. It renames the file to carry that duration and reports the slice with
             * orderId, its creation second and mRecordTime. A failure after the lookups means the
             * slice is not reported.
             */
            private fun uploadFile(
                mediaMetadataRetriever: MediaMetadataRetriever,
                audioFile: File,
                createSecond: Long,
                dataLength: Int
            ) {
                var duration: Long = 0
                try {
                    mediaMetadataRetriever.setDataSource(audioFile.absolutePath)
                    val durationStr: String? = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    // A missing duration key parses as 0, which passes the lookup on to
                    // MediaPlayer.
                    duration = (durationStr ?: 0.toString()).toLong()
                } catch (ignored: Exception) {
                }
                try {
                    //使用MediaPlayer获取音频长度
                    if (duration <= 0) {
                        duration = getDurationByMediaPlayer(audioFile)
                    }

                    //按比例计算
                    if (duration <= 0 && dataLength > 0) {
                        // Last resort, from the byte count: 147456 bytes gives 1000 * 147456 /
                        // 14632.927 ≈ 10077 ms. The product is taken in Int before the float
                        // division.
                        duration = (1000 * dataLength / 14632.927f).toLong()
                    }

                    // The entity carries the renamed path, not the original one.
                    val newFile: File = renameFileWithDuration(audioFile, duration)
                    val uploadEntity =
                        AudioRecordUploader.UploadEntity(orderId, newFile.absolutePath, createSecond)
                    uploadEntity.duration = duration
                    mBinder.onRecordSliceFileDone(mCurCommand, uploadEntity, mRecordTime)
                } catch (ignored: Exception) {
                }
            }

            /**
             * Prepares a platform MediaPlayer on the file to read its length. Any error gives 0, a
             * negative length is clamped to 0, and the player is released in the finally.
             */
            private fun getDurationByMediaPlayer(file: File): Long {
                var mediaPlayer: android.media.MediaPlayer? = null
                try {
                    mediaPlayer = android.media.MediaPlayer()
                    mediaPlayer.setDataSource(file.absolutePath)
                    mediaPlayer.prepare()
                    return java.lang.Long.max(0, mediaPlayer.duration.toLong())
                } catch (ignored: Exception) {
                    return 0
                } finally {
                    mediaPlayer?.release()
                }
            }

            /**
             * The flag is set before the interrupt, so when take is broken the loop finds mPause
             * set and closes the slice.
             */
            fun onPauseRecord() {
                mPause = true
                try {
                    interrupt()
                } catch (ignored: Exception) {
                }
            }
        }
    }

    /**
     * Removes any pending tick first, so at most one is queued. A delay of 0 or less sends the
     * tick at once.
     */
    private fun notifyPlayProgress(delay: Long) {
        mMainHandler.removeMessages(MSG_MAIN_PLAY_PROGRESS)
        val msg: Message = mMainHandler.obtainMessage(MSG_MAIN_PLAY_PROGRESS)
        if (delay > 0) {
            mMainHandler.sendMessageDelayed(msg, delay)
        } else {
            mMainHandler.sendMessage(msg)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Logger.e("AudioRecordService", "onCreate")
        // Starts the handler thread before its looper is handed to RecordThreadHandler. The
        // default folder comes from AppConfig.
        mHandlerThread.start()
        //初始化文件存储目录
        val recordFileStore: File = AppConfig.getAudioRecordFile(applicationContext)
        recordFileStore.mkdirs()
        mThreadHandler = RecordThreadHandler(mHandlerThread.looper, recordFileStore.absolutePath)
    }

    override fun onBind(intent: Intent?): IBinder {
        return mBinder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        return super.onUnbind(intent)
    }

    /**
     * Entry point for every command. It may first put the service in the foreground, then drives
     * recording through RecordThreadHandler messages or drives playback directly. For recording
     * and most playback commands, mCurCommand is set before the state checks, and oldCommand keeps
     * the previous value that decides which transitions apply.
     */
    fun startCommand(
        command: Int,
        audioFolder: String? = null,
        playSrc: String? = null,
        playSpeed: Float? = null,
        seekProgress: Float? = null,
        filePrefix: String? = null,
    ) {
        // Repeated stops are ignored with no result: a record stop when already stopped or idle
        // (-1), and the same for playback.
        if ((command == COMMAND_STOP_AUDIO_RECORD) && arrayOf(COMMAND_STOP_AUDIO_RECORD, -1).contains(mCurCommand)) {
            return
        } else if ((command == COMMAND_STOP_AUDIO) && arrayOf(COMMAND_STOP_AUDIO, -1).contains(mCurCommand)) {
            return
        }
        WCLModule.fileLog(this, "AudioRecordService startCommand: $command")
        var oldCommand: Int = mCurCommand

        // On API 26+ only a record start or a play start puts the service in the foreground. Other
        // commands leave it as it is.
        val shouldShowNotification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            arrayOf(COMMAND_START_AUDIO_RECORD, COMMAND_PLAY_AUDIO).contains(command)
        } else {
            false
        }
        if (shouldShowNotification) {
            val description = if (isAudioRecord(command)) {
                applicationContext.getString(R.string.recording_audio)
            } else {
                applicationContext.getString(R.string.playing_audio)
            }
            //startForeground
            val mNotificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel("FOREGROUND_SERVICE_ID", "FOREGROUND_SERVICE", NotificationManager.IMPORTANCE_HIGH)
            channel.enableLights(false)
            mNotificationManager.createNotificationChannel(channel)
            val builder = Notification.Builder(applicationContext, "FOREGROUND_SERVICE_ID")
                .setContentTitle(
                    getString(applicationContext.applicationInfo.labelRes)
                )
                .setSmallIcon(applicationContext.applicationInfo.icon)
                .setContentText(description)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setTicker(description);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setFlag(Notification.FLAG_NO_CLEAR, true);
            }
            val notification: Notification = builder.build();
            // API 29+ declares both the media-playback and the microphone types, whichever command
            // this is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    FOREGROUND_NOTIFICATION_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                )
            } else {
                startForeground(FOREGROUND_NOTIFICATION_ID, notification)
            }
        }

        if (isAudioRecord(command)) {
            // A recording command while playback owns the service tears the players and LibVLC
            // down and reports STOP_AUDIO. It then treats the old state as idle so that a start
            // goes ahead.
            if ((oldCommand > 0) && !isAudioRecord(oldCommand)) {
                //停止播放
                releaseAudioPlayer()
                if (mLibVLC != null) {
                    mLibVLC!!.release()
                    mLibVLC = null
                }
                mBinder.onCommandResult(COMMAND_STOP_AUDIO, true)
                oldCommand = -1
            }
            mCurCommand = command
            when (command) {
                // Start only begins recording from idle (-1), after a stop, or after a phone call
                // paused it (the running threads then just go on). Otherwise success is reported
                // without restarting.
                COMMAND_START_AUDIO_RECORD -> if (arrayOf(-1, COMMAND_STOP_AUDIO_RECORD, COMMAND_RECORD_ON_PHONE_OFFHOOK).contains(oldCommand)) {
                    startRecordCommand(audioFolder, filePrefix)
                } else {
                    mBinder.onCommandResult(command, true)
                    return
                }
                // Pausing applies only to a running recording. From any other state nothing is
                // sent and no result is reported.
                COMMAND_PAUSE_AUDIO_RECORD -> if (arrayOf(COMMAND_START_AUDIO_RECORD, COMMAND_RESUME_AUDIO_RECORD).contains(oldCommand)) {
                    mThreadHandler.sendEmptyMessage(MSG_PAUSE_AUDIO_RECORD)
                }
                // Resume from idle or stopped begins a new recording, like a start. From a pause
                // it wakes the running recording.
                COMMAND_RESUME_AUDIO_RECORD -> if (arrayOf(-1, COMMAND_STOP_AUDIO_RECORD).contains(oldCommand)) {
                    startRecordCommand(audioFolder, filePrefix)
                } else if (oldCommand == COMMAND_PAUSE_AUDIO_RECORD) {
                    mThreadHandler.sendEmptyMessage(MSG_RESUME_AUDIO_RECORD)
                }
                // The stop message itself sends no result. The EncoderThread reports success when
                // it finishes the last slice.
                COMMAND_STOP_AUDIO_RECORD -> if (arrayOf(COMMAND_START_AUDIO_RECORD, COMMAND_RESUME_AUDIO_RECORD, COMMAND_PAUSE_AUDIO_RECORD, COMMAND_RECORD_ON_PHONE_OFFHOOK).contains(oldCommand)) {
                    mThreadHandler.sendEmptyMessage(MSG_STOP_AUDIO_RECORD)
                }
                // A phone call pauses the recording until the call ends.
                COMMAND_RECORD_ON_PHONE_OFFHOOK -> mThreadHandler.sendEmptyMessage(MSG_PAUSE_AUDIO_RECORD)
                else -> {
                    // Any other recording command, such as COMMAND_RECORD_ON_PHONE_END, is
                    // rejected here.
                    mBinder.onCommandResult(command, false)
                    mBinder.onCommandResult(COMMAND_STOP_FROM_OUTSIDE, true)
                }
            }
        } else {
            // Recording commands are 1 to 10 (COMMAND_PLAY_AUDIO_OFFSET) and playback commands are
            // above 10. So any positive value up to 10 but a stop means recording owns the service.
            if ((oldCommand <= COMMAND_PLAY_AUDIO_OFFSET) && (oldCommand > 0) && (oldCommand != COMMAND_STOP_AUDIO_RECORD)) {
                // Playback commands are ignored while a recording command is active
            } else if (command == COMMAND_SET_PLAY_SPEED) {
                // The speed goes to whichever player exists, and success is reported even when
                // playSpeed is null. mCurCommand is left unchanged, so the pause and resume checks
                // still see the playback state.
                if (playSpeed != null) {
                    val speed: Float = playSpeed
                    mPlaySpeed = maxOf(speed, 1f)
                    if (mVLCPlayer != null) {
                        mVLCPlayer!!.rate = speed
                    }
                    if (mExoPlayer != null) {
                        mExoPlayer!!.setPlaybackSpeed(mPlaySpeed)
                    }
                }
                mBinder.onCommandResult(COMMAND_SET_PLAY_SPEED, true)
            } else {
                mCurCommand = command
                when (command) {
                    COMMAND_PLAY_AUDIO -> {
                        mPlaySpeed = 1f
                        // A null playSrc parses as an empty Uri. On success nothing is reported
                        // here; progress and the end come from the player callbacks.
                        val uri: Uri = Uri.parse(playSrc ?: "")
                        if (startPlay(uri)) {
                            return
                        }
                        mBinder.onCommandResult(mCurCommand, false)
                        mBinder.onCommandResult(COMMAND_STOP_FROM_OUTSIDE, true)
                    }
                    // Tries VLC, then ExoPlayer. The first pause that does not throw reports
                    // success.
                    COMMAND_PAUSE_AUDIO -> if (arrayOf(COMMAND_PLAY_AUDIO, COMMAND_RESUME_AUDIO, COMMAND_SEEK_AUDIO).contains(oldCommand)) {
                        //暂停播放
                        if (mVLCPlayer != null) {
                            try {
                                mVLCPlayer!!.pause()
                                mBinder.onCommandResult(COMMAND_PAUSE_AUDIO, true)
                                return
                            } catch (ex: Exception) {
                            }
                        }
                        if (mExoPlayer != null) {
                            try {
                                mExoPlayer!!.pause()
                                mBinder.onCommandResult(COMMAND_PAUSE_AUDIO, true)
                                return
                            } catch (ex: Exception) {
                            }
                        }
                        mBinder.onCommandResult(COMMAND_PAUSE_AUDIO, false)
                    }
                    // Resume reports no success itself. Polling restarts from the VLC Playing
                    // event or from ExoPlayer's isPlaying callback.
                    COMMAND_RESUME_AUDIO -> if (oldCommand == COMMAND_PAUSE_AUDIO) {
                        //恢复播放
                        if (mVLCPlayer != null) {
                            try {
                                mVLCPlayer!!.play()
                                return
                            } catch (ex: Exception) {
                            }
                        }
                        if (mExoPlayer != null) {
                            try {
                                mExoPlayer!!.play()
                                return
                            } catch (ex: Exception) {
                            }
                        }
                        mBinder.onCommandResult(COMMAND_RESUME_AUDIO, false)
                    }
                    // Stops the first player present without releasing it. Both players are kept
                    // for the next play.
                    COMMAND_STOP_AUDIO -> {
                        if (mVLCPlayer != null) {
                            try {
                                mVLCPlayer!!.stop()
                                mBinder.onCommandResult(COMMAND_STOP_AUDIO, true)
                                mBinder.onCommandResult(COMMAND_STOP_FROM_OUTSIDE, true)
                                return
                            } catch (ex: Exception) {
                            }
                        }
                        if (mExoPlayer != null) {
                            try {
                                mExoPlayer!!.stop()
                                mBinder.onCommandResult(COMMAND_STOP_AUDIO, true)
                                mBinder.onCommandResult(COMMAND_STOP_FROM_OUTSIDE, true)
                                return
                            } catch (ignored: Exception) {
                            }
                        }
                        mBinder.onCommandResult(COMMAND_STOP_AUDIO, false)
                    }
                    COMMAND_SEEK_AUDIO -> {
                        // seekProgress is in seconds: 12.5 becomes 12500 ms.
                        var seekTime = seekProgress ?: 0f
                        seekTime = seekTime * 1000
                        if (playSrc != null) {
                            var mLastPlayUri = ""
                            if (mPlayUri != null) {
                                mLastPlayUri = mPlayUri.toString()
                            }
                            // A non-empty playSrc that differs from the current Uri, or that
                            // arrives with no player, starts that source first at speed 1.
                            if (!TextUtils.isEmpty(playSrc) && (((mVLCPlayer == null) && (mExoPlayer == null)) || (playSrc != mLastPlayUri))) {
                                mPlaySpeed = 1f
                                val uri: Uri = Uri.parse(playSrc)
                                if (!startPlay(uri)) {
                                    mBinder.onCommandResult(mCurCommand, false)
                                    mBinder.onCommandResult(COMMAND_STOP_FROM_OUTSIDE, true)
                                    return
                                }
                            }
                        }
                        // A playing ExoPlayer is paused and its polling stopped before the seek.
                        // When it returns to STATE_READY, the listener calls play again.
                        if (mExoPlayer != null) {
                            try {
                                if (mExoPlayer!!.isPlaying) {
                                    mExoPlayer!!.playWhenReady = false
                                    mMainHandler.removeMessages(MSG_MAIN_PLAY_PROGRESS)
                                }
                                mExoPlayer!!.seekTo(seekTime.toLong())
                                return
                            } catch (ignored: Exception) {
                            }
                        }
                        if (mVLCPlayer != null) {
                            // VLC gets at least 1 ms, so a seek to 0 goes to 1 ms. No result is
                            // sent for a successful seek.
                            mVLCPlayer!!.setTime(maxOf(seekTime, 1f).toLong(), false)
                            return
                        }
                        mBinder.onCommandResult(COMMAND_SEEK_AUDIO, false)
                    }
                    else -> {
                        mBinder.onCommandResult(command, false)
                        mBinder.onCommandResult(COMMAND_STOP_FROM_OUTSIDE, true)
                    }
                }
            }
        }
    }

    /**
     * Prepares the recorder and encoder, registers for call-state changes, applies the folder and
     * prefix, then posts MSG_START_AUDIO_RECORD, whose handler reports the start result. If the
     * recorder or encoder cannot be made, it fails at once.
     */
    private fun startRecordCommand(audioRecorderPath: String? = null, extraPrefix: String? = null) {
        if (initAudioRecorder()) {
            try {
                // Registration runs on every start, including the restart after a call:
                // TelephonyCallback on the main executor for API 31+, PhoneStateListener before
                // that. Errors are ignored, and recording then goes on without call tracking.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val telephonyManager = applicationContext.getSystemService(TELEPHONY_SERVICE) as? TelephonyManager
                    if (telephonyManager != null) {
                        telephonyManager.registerTelephonyCallback(mainExecutor, mTelephonyCallback)
                    }
                } else {
                    val listenFlag = PhoneStateListener.LISTEN_CALL_STATE
                    val telephonyManager = applicationContext.getSystemService(TELEPHONY_SERVICE) as? TelephonyManager
                    telephonyManager?.listen(mPhoneStateListener, listenFlag)
                }
            } catch (ignored: Exception) {
            }
            // An empty or null path keeps the current folder.
            if (!TextUtils.isEmpty(audioRecorderPath)) {
                mThreadHandler.setFileFolder(audioRecorderPath)
            }
            // The restart after a phone call passes no prefix: the recording keeps its own.
            if (extraPrefix != null) {
                // An empty string still replaces the previous prefix.
                mThreadHandler.setFilePrefix(extraPrefix)
            }
            val startMsg: Message = mThreadHandler.obtainMessage(MSG_START_AUDIO_RECORD)
            mThreadHandler.sendMessage(startMsg)
        } else {
            mBinder.onCommandResult(mCurCommand, false)
            mBinder.onCommandResult(COMMAND_STOP_FROM_OUTSIDE, true)
        }
    }

    /**
     * Re-posts the foreground notification when none with FOREGROUND_NOTIFICATION_ID is active.
     * The EncoderThread calls it after size splits while recording runs. This startForeground call
     * passes no service type.
     */
    private fun checkAudioRecorderForgroundNitification() {
        //startForeground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mNotificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notifications: Array<StatusBarNotification> = mNotificationManager.activeNotifications
            val notificationList: MutableList<StatusBarNotification> = ArrayList()
            for (notification in notifications) {
                if (notification.id == FOREGROUND_NOTIFICATION_ID) {
                    notificationList.add(notification)
                }
            }
            if (notificationList.isEmpty()) {
                val description: String = applicationContext.getString(R.string.recording_audio)
                val mNotificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val channel = NotificationChannel("FOREGROUND_SERVICE_ID", "FOREGROUND_SERVICE", NotificationManager.IMPORTANCE_HIGH)
                channel.enableLights(false)
                mNotificationManager.createNotificationChannel(channel)
                val builder = Notification.Builder(applicationContext, "FOREGROUND_SERVICE_ID")
                    .setContentTitle(
                        getString(applicationContext.applicationInfo.labelRes)
                    )
                    .setSmallIcon(applicationContext.applicationInfo.icon)
                    .setContentText(description)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setTicker(description);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    builder.setFlag(Notification.FLAG_NO_CLEAR, true);
                }
                val notification: Notification = builder.build()
                startForeground(FOREGROUND_NOTIFICATION_ID, notification)
            }
        }
    }

    /**
     * Picks the player by extension: a Uri ending in .m3u8, in any letter case, goes to ExoPlayer,
     * and any other goes to LibVLC. The fallback duration is cleared for the new source.
     */
    private fun startPlay(playUri: Uri): Boolean {
        mAudioDuration = 0
        if (playUri.toString().lowercase(Locale.ROOT).endsWith(".m3u8")) {
            return startExoPlayer(playUri)
        } else {
            return startVLCPlayer(playUri)
        }
    }

    /**
     * Stops any current VLC playback, then loads the new Media into the player and starts it at
     * once. Returns true once a player exists.
     */
    private fun startVLCPlayer(playUri: Uri): Boolean {
        if (mVLCPlayer != null) {
            try {
                mVLCPlayer!!.stop()
            } catch (ignored: Exception) {
            }
        }
        // One LibVLC and one VLC MediaPlayer, with its event listener, are created once and reused
        // across plays.
        if (mVLCPlayer == null) {
            if (mLibVLC == null) {
                mLibVLC = LibVLC(applicationContext)
            }
            mVLCPlayer = MediaPlayer(mLibVLC!!)
            mVLCPlayer!!.setEventListener { event: MediaPlayer.Event ->
                when (event.type) {
                    // Playing starts the polling loop at once. Paused cancels the pending tick.
                    MediaPlayer.Event.Playing -> {
                        notifyPlayProgress(0)
                    }
                    MediaPlayer.Event.Paused -> {
                        mMainHandler.removeMessages(MSG_MAIN_PLAY_PROGRESS)
                    }
                    // Reports a final position equal to the duration, then the stop and
                    // STOP_FROM_OUTSIDE. The player is kept for reuse.
                    MediaPlayer.Event.EndReached -> {
                        val duration: Long = getPlayDuration()
                        val durationSeconds = duration / 1000f
                        mBinder.onUpdateAudioPlayProgress(mCurCommand, durationSeconds, durationSeconds)
                        mBinder.onCommandResult(COMMAND_STOP_AUDIO, true)
                        mBinder.onCommandResult(COMMAND_STOP_FROM_OUTSIDE, true)
                    }
                    MediaPlayer.Event.EncounteredError -> {
                        // Reported against whatever mCurCommand is at the time.
                        mBinder.onCommandResult(mCurCommand, false)
                    }
                    MediaPlayer.Event.LengthChanged -> {
                        // A positive length is stored as is. Otherwise a background thread reads
                        // the metadata duration of mPlayUri as it stands when that thread runs.
                        val length: Long = event.lengthChanged
                        if (length <= 0) {
                            // Length unknown to VLC, read it from the media metadata instead
                            Thread(Runnable {
                                try {
                                    val durationStr: String? = getAudioDuration(mPlayUri)
                                    if (durationStr?.isNotEmpty() == true) {
                                        mAudioDuration = durationStr.toLong()
                                    }
                                } catch (ignored: Exception) {
                                }
                            }).start()
                        } else {
                            mAudioDuration = length
                        }
                    }
                    else -> {}
                }
            }
        }
        if (mVLCPlayer != null) {
            mPlayUri = playUri
            val m: Media = Media(mLibVLC!!, playUri)
            mVLCPlayer!!.setMedia(m)
            m.release()
            mVLCPlayer!!.play()
            return true
        }
        return false
    }

    /**
     * The players live until releaseAudioPlayer. LibVLC is released separately, on a switch to
     * recording or in onDestroy.
     */
    private var mVLCPlayer: MediaPlayer? = null
    private var mLibVLC: LibVLC? = null
    private var mExoPlayer: ExoPlayer? = null
    /**
     * Loads and prepares the source on a single ExoPlayer built with a network wake mode and
     * closest-sync seeking. Nothing here starts playback; the listener calls play when the player
     * reaches STATE_READY.
     */
    private fun startExoPlayer(playUri: Uri): Boolean {
        if (mExoPlayer != null) {
            try {
                mExoPlayer!!.stop()
            } catch (ignored: Exception) {
            }
        }
        if (mExoPlayer == null) {
            mExoPlayer = ExoPlayer.Builder(applicationContext)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .setSeekParameters(SeekParameters.CLOSEST_SYNC).build()
            mExoPlayer!!.addListener(mPlayerListener)
        }
        if (mExoPlayer != null) {
            mPlayUri = playUri

            if (playUri.toString().endsWith("amr")) {
                val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(applicationContext)
                val extractorsFactory: ExtractorsFactory = DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true)
                val mediaSource: MediaSource = ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                    .createMediaSource(MediaItem.fromUri(playUri))
                mExoPlayer!!.setMediaSource(mediaSource)
                mExoPlayer!!.volume = 1f
                mExoPlayer!!.prepare()
                mExoPlayer!!.setPlaybackSpeed(mPlaySpeed)
            } else {
                val mediaItem = MediaItem.fromUri(playUri)
                mExoPlayer!!.setMediaItem(mediaItem)
                mExoPlayer!!.volume = 1f
                mExoPlayer!!.prepare()
                mExoPlayer!!.setPlaybackSpeed(mPlaySpeed)
            }
            return true
        }
        return false
    }

    /**
     * Drives ExoPlayer playback from its callbacks: it starts polling when playback begins, calls
     * play on READY and reports the end.
     */
    private val mPlayerListener = object : Player.Listener {
        // A pause needs no handling here, because the polling loop stops when isPlaying is false
        // at its next tick.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            super.onIsPlayingChanged(isPlaying)
            if (mExoPlayer != null) {
                if (isPlaying) {
                    notifyPlayProgress(0)
                }
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            if (mExoPlayer != null) {
                when (playbackState) {
                    Player.STATE_BUFFERING -> {}
                    // Final progress is sent only if a duration is known. The stop and
                    // STOP_FROM_OUTSIDE follow either way.
                    Player.STATE_ENDED -> {
                        mMainHandler.removeMessages(MSG_MAIN_PLAY_PROGRESS)
                        val duration: Long = getPlayDuration()
                        val position: Long = getCurrentPosition()
                        if (duration > 0) {
                            mBinder.onUpdateAudioPlayProgress(mCurCommand, position / 1000f, duration / 1000f)
                        }
                        mBinder.onCommandResult(COMMAND_STOP_AUDIO, true)
                        mBinder.onCommandResult(COMMAND_STOP_FROM_OUTSIDE, true)
                    }
                    // Every READY while not playing calls play, after a seek as well as on first
                    // load, so a seek made while paused also resumes playback. An unknown duration
                    // starts a background metadata lookup into mAudioDuration.
                    Player.STATE_READY -> {
                        if (!mExoPlayer!!.isPlaying) {
                            if (mExoPlayer!!.duration == C.TIME_UNSET) {

                                if (mPlayUri != null) {
                                    val finalVlcPlayUri: Uri? = mPlayUri
                                    Thread(Runnable {
                                        try {
                                            val durationStr: String? = getAudioDuration(finalVlcPlayUri)
                                            if (durationStr?.isNotEmpty() == true) {
                                                mAudioDuration = durationStr.toLong()
                                            }
                                        } catch (ignored: Exception) {
                                        }
                                    }).start()
                                }
                            }
                            mExoPlayer!!.play()
                        }
                    }
                    Player.STATE_IDLE -> {}
                }
            }
        }

        // Reported against mCurCommand, so an error after a pause or a seek fails that command.
        override fun onPlayerError(error: PlaybackException) {
            mBinder.onCommandResult(mCurCommand, false)
        }
    }

    /**
     * Position in ms. VLC is read first when both players exist, and the result is 0 when neither
     * does.
     */
    private fun getCurrentPosition(): Long {
        if (mVLCPlayer != null) {
            return mVLCPlayer!!.time
        }
        if (mExoPlayer != null) {
            return mExoPlayer!!.currentPosition
        }
        return 0
    }

    /**
     * Duration in ms: VLC's if positive, else ExoPlayer's if known, else the fallback
     * mAudioDuration, which may be 0.
     */
    private fun getPlayDuration(): Long {
        if ((mVLCPlayer != null) && (mVLCPlayer!!.length > 0)) {
            return mVLCPlayer!!.length
        }
        if (mExoPlayer != null) {
            if (mExoPlayer!!.duration != C.TIME_UNSET) {
                return mExoPlayer!!.duration
            }
        }
        return mAudioDuration
    }

    /**
     * Reads the duration key, a string of ms, through MediaMetadataRetriever, sending a fixed
     * User-Agent header. A null Uri skips setDataSource. Errors are swallowed and give null, and
     * the retriever is released either way.
     */
    @Throws(IOException::class)
    private fun getAudioDuration(mUri: Uri?): String? {
        val retr = MediaMetadataRetriever()
        var durationStr: String? = null
        try {
            if (mUri != null) {
                val headers = HashMap<String, String>()
                headers["User-Agent"] = "Mozilla/5.0 (Linux; U; Android 4.4.2; zh-CN; MW-KW-001 Build/JRO03C) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/1.0.0.001 U4/0.8.0 Mobile Safari/533.1"
                retr.setDataSource(mUri.toString(), headers)
            }
            durationStr = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        } catch (ignored: Exception) {
        } finally {
            retr.release()
        }
        return durationStr
    }

    /**
     * Creates the recorder only when it is missing or not initialized, and the encoder only once,
     * then returns whether both exist. A recorder that fails to initialize is not kept.
     */
    private fun initAudioRecorder(): Boolean {
        var audioRecorderMinBufferSize: Int? = null
        if (mAudioRecorder == null || mAudioRecorder!!.state != AudioRecord.STATE_INITIALIZED) {
            // Ten times the platform minimum: a minimum of 3584 bytes gives a 35840-byte buffer,
            // also used as mAudioBuffer and as the encoder's max input size.
            audioRecorderMinBufferSize = AudioRecord.getMinBufferSize(
                AudioSampleRate, AudioChannel, AudioFormat.ENCODING_PCM_16BIT
            ) * 10
            mAudioBuffer = ByteArray(audioRecorderMinBufferSize)
            val audioRecorder = AudioRecord(
                AudioSource, AudioSampleRate, AudioChannel,
                AudioFormat.ENCODING_PCM_16BIT, audioRecorderMinBufferSize
            )
            if (audioRecorder.state == AudioRecord.STATE_INITIALIZED) {
                mAudioRecorder = audioRecorder
            }
        }
        if ((mAudioRecorder != null) && (mAudioRecorder!!.state == AudioRecord.STATE_INITIALIZED)) {
            if (mAudioEncoder == null) {
                val encoder: MediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
                val format: MediaFormat = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC, AudioSampleRate, 1
                )
                // If the recorder already existed, no size was computed in this call, so the
                // encoder's max input size falls back to 4096.
                if (audioRecorderMinBufferSize == null) {
                    audioRecorderMinBufferSize = MAX_BUFFER_SIZE
                }
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, audioRecorderMinBufferSize)
                // 112 * 1024 = 114688 bits per second, mono, at 44100 Hz, using the same AAC
                // profile that the ADTS header declares.
                format.setInteger(MediaFormat.KEY_BIT_RATE, 112 * 1024)
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, EncodeProfile)
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                mAudioEncoderFormat = format
                mAudioEncoder = encoder
            }
        }
        return (mAudioRecorder != null) && (mAudioEncoder != null)
    }

    /**
     * Signals the record loop to end through stopAudioRecord, then releases the recorder and the
     * encoder and clears them along with the buffer, so initAudioRecorder builds fresh ones next
     * time.
     */
    private fun releaseAudioRecorder() {
        mThreadHandler.stopAudioRecord()
        if (mAudioRecorder != null) {
            mAudioRecorder!!.release()
        }
        mAudioRecorder = null
        if (mAudioEncoder != null) {
            try {
                mAudioEncoder!!.stop()
            } catch (ignored: Exception) {
            } finally {
                try {
                    mAudioEncoder!!.release()
                } catch (ex2: Exception) {
                }
            }
        }
        mAudioRecorder = null
        mAudioEncoder = null
        mAudioBuffer = null
    }

    /**
     * Stops and releases each player present, catching exceptions at each step, and clears them.
     * LibVLC is not touched here.
     */
    private fun releaseAudioPlayer() {
        if (mExoPlayer != null) {
            try {
                mExoPlayer!!.stop()
                mExoPlayer!!.removeListener(mPlayerListener)
            } catch (exp: Exception) {
            } finally {
                try {
                    mExoPlayer!!.release()
                } catch (ignored: Exception) {
                }
            }
        }
        mExoPlayer = null
        if (mVLCPlayer != null) {
            try {
                mVLCPlayer!!.stop()
            } catch (ex: Exception) {
            } finally {
                try {
                    mVLCPlayer!!.release()
                } catch (ignored: Exception) {
                }
            }
        }
        mVLCPlayer = null
    }

    override fun onDestroy() {
        // Pending progress ticks are removed first, so none runs after the players are released.
        mMainHandler.removeMessages(MSG_MAIN_PLAY_PROGRESS)
        // Recording teardown also unregisters call-state tracking. Otherwise only the players are
        // released. Either way the handler thread is quit.
        if (isAudioRecord(mCurCommand)) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val telephonyManager = applicationContext.getSystemService(TELEPHONY_SERVICE) as? TelephonyManager
                    if (telephonyManager != null) {
                        telephonyManager.unregisterTelephonyCallback(mTelephonyCallback)
                    }
                } else {
                    val listenFlag = PhoneStateListener.LISTEN_NONE
                    val telephonyManager = applicationContext.getSystemService(TELEPHONY_SERVICE) as? TelephonyManager
                    telephonyManager?.listen(mPhoneStateListener, listenFlag)
                }
            } catch (ignored: Exception) {
            }
            releaseAudioRecorder()
            mHandlerThread.quit()
        } else {
            releaseAudioPlayer()
            mHandlerThread.quit()
        }
        if (mLibVLC != null) {
            mLibVLC!!.release()
            mLibVLC = null
        }
        // mCurCommand lives in the companion object and outlives this instance, so it is reset to
        // idle here.
        mCurCommand = -1
        curRecordingFileName = ""

        // Removes the foreground notification as the service ends.
        ServiceCompat.stopForeground(this@AudioRecordService, ServiceCompat.STOP_FOREGROUND_REMOVE)
        Logger.e("AudioRecordService", "onDestroy")
        super.onDestroy()
    }

    /**
     * Command codes, handler message ids and audio settings, plus helpers that read numbers back
     * out of underscore-separated file names.
     */
    companion object {
        /**
         * Last accepted command, -1 when idle. The state checks in startCommand and in the
         * call-state listeners all read it.
         */
        internal var mCurCommand: Int = -1
        const val EXTRA_AUDIO_RECORDER_ORDER_ID = "EXTRA_AUDIO_RECORDER_ORDER_ID"
        const val EXTRA_COMMAND_TYPE = "EXTRA_COMMAND_TYPE"
        const val EXTRA_RESULT_DATA = "EXTRA_RESULT_DATA"
        const val EXTRA_RESULT_STATUS = "EXTRA_RESULT_STATUS"
        const val EXTRA_REASON = "EXTRA_REASON"
        const val EXTRA_CREATE_TIME_SECOND = "EXTRA_FILE_INDEX"
        const val EXTRA_DURATION = "EXTRA_DURATION"
        const val EXTRA_RECORD_PATH = "EXTRA_RECORD_PATH"
        const val EXTRA_PROGRESS = "EXTRA_PROGRESS"
        const val EXTRA_PLAY_SRC = "EXTRA_PLAY_SRC"
        const val EXTRA_USER_ID = "EXTRA_USER_ID"
        private const val COMMAND_PAUSE_AUDIO = 12
        private const val EXTRA_PLAY_SPEED = "EXTRA_PLAY_SPEED"
        private const val COMMAND_STOP_AUDIO = 14
        private const val COMMAND_PLAY_AUDIO = 11
        private const val COMMAND_RESUME_AUDIO = 13
        private const val COMMAND_SEEK_AUDIO = 15
        /**
         * Recording commands are 1 to 4, plus 9 and 10 for phone calls. Playback commands are 11
         * to 16.
         */
        const val COMMAND_START_AUDIO_RECORD = 1
        const val COMMAND_PAUSE_AUDIO_RECORD = 2
        const val COMMAND_RESUME_AUDIO_RECORD = 3
        const val COMMAND_STOP_AUDIO_RECORD = 4
        /**
         * Sent when a recording or playback ends or cannot go on, in addition to the command's own
         * result.
         */
        const val COMMAND_STOP_FROM_OUTSIDE = 17
        private const val COMMAND_SET_PLAY_SPEED = 16
        const val COMMAND_PLAY_AUDIO_OFFSET = 10
        /**
         * 147456 bytes of ADTS output per slice before a split.
         */
        private const val MAX_FILE_SIZE = 1024 * 12 * 12

        /**
         * Ids for RecordThreadHandler messages and the main-thread progress tick.
         */
        private const val MSG_START_AUDIO_RECORD = 23432
        private const val MSG_PAUSE_AUDIO_RECORD = 23433
        private const val MSG_RESUME_AUDIO_RECORD = 23434
        private const val MSG_STOP_AUDIO_RECORD = 23435
        private const val MSG_MAIN_PLAY_PROGRESS = 23436

        /**
         * 用来标识service 正在运行的notification id
         */
        private const val FOREGROUND_NOTIFICATION_ID = 4565

        private const val EncodeFormat = MediaCodecInfo.CodecProfileLevel.AACObjectLC

        private const val EncodeProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC
        /**
         * The microphone records 16-bit mono PCM at 44100 Hz. The same rate selects the ADTS
         * frequency index.
         */
        private const val AudioSampleRate = 44100
        private const val AudioChannel = AudioFormat.CHANNEL_IN_MONO
        private const val AudioSource = MediaRecorder.AudioSource.MIC
        /**
         * 9 marks a recording paused for an active call. 10 is sent as a result when that call
         * ends.
         */
        const val COMMAND_RECORD_ON_PHONE_OFFHOOK = 9
        const val COMMAND_RECORD_ON_PHONE_END = 10
        /**
         * Encoder max input size used when no recorder buffer size was computed.
         */
        private const val MAX_BUFFER_SIZE = 1024 * 4
        /**
         * Name, without extension, of the slice file being written. It is empty between
         * recordings.
         */
        var curRecordingFileName: String = ""
        /**
         * True for the six recording commands (1 to 4, 9 and 10). startCommand and the call
         * listeners use it to tell which side owns the service.
         */
        fun isAudioRecord(command: Int): Boolean {
            return arrayOf(COMMAND_START_AUDIO_RECORD, COMMAND_PAUSE_AUDIO_RECORD, COMMAND_RESUME_AUDIO_RECORD, COMMAND_STOP_AUDIO_RECORD, COMMAND_RECORD_ON_PHONE_END, COMMAND_RECORD_ON_PHONE_OFFHOOK).contains(command)
        }

        /**
         * Returns the number between the second and third underscores: 'a_7_42_99' gives 42. Fewer
         * than three underscores, or a non-numeric segment, gives 0.
         */
        fun extractOrderIdFromFile(fileNameWithoutExt: String): Long {
            if (!TextUtils.isEmpty(fileNameWithoutExt)) {
                val indexFirst: Int = fileNameWithoutExt.indexOf("_")
                if (indexFirst >= 0) {
                    val indexSecond: Int = fileNameWithoutExt.indexOf("_", indexFirst + 1, true)
                    if (indexSecond > 0) {
                        val startIndex: Int = indexSecond + 1
                        val indexNext: Int = fileNameWithoutExt.indexOf("_", startIndex, true)
                        if ((indexNext > indexSecond) && (indexNext <= fileNameWithoutExt.length)) {
                            try {
                                return fileNameWithoutExt.substring(startIndex, indexNext).toLong()
                            } catch (ignored: Exception) {
                            }
                        }
                    }
                }
            }
            return 0
        }

        /**
         * Returns the number between the first and second underscores: 'a_7_42_99' gives 7. No
         * second underscore, or a non-numeric segment, gives 0.
         */
        fun extractUserIdFromFile(fileNameWithoutExt: String): Long {
            if (!TextUtils.isEmpty(fileNameWithoutExt)) {
                val indexLast: Int = fileNameWithoutExt.indexOf("_")
                if (indexLast >= 0) {
                    val startIndex: Int = indexLast + 1
                    val indexNext: Int = fileNameWithoutExt.indexOf("_", startIndex, true)
                    if ((indexNext > indexLast) && (indexNext <= fileNameWithoutExt.length)) {
                        try {
                            return fileNameWithoutExt.substring(startIndex, indexNext).toLong()
                        } catch (ignored: Exception) {
                        }
                    }
                }
            }
            return 0
        }

        /**
         * Returns the text after the last underscore, '99' for 'a_7_42_99', or an empty string
         * when the name has no underscore.
         */
        fun extractCreateTimeFromFile(fileNameWithoutExt: String): String {
            if (!TextUtils.isEmpty(fileNameWithoutExt)) {
                val indexLast: Int = fileNameWithoutExt.lastIndexOf("_")
                if (indexLast >= 0) {
                    return fileNameWithoutExt.substring(indexLast + 1, fileNameWithoutExt.length)
                }
            }
            return ""
        }
    }

    /**
     * Call-state handling below API 31, matching mTelephonyCallback. An off-hook call during
     * recording pauses it as COMMAND_RECORD_ON_PHONE_OFFHOOK. Returning to idle resumes it and
     * reports COMMAND_RECORD_ON_PHONE_END. Ringing changes nothing.
     */
    internal val mPhoneStateListener: PhoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(
            state: Int,
            phoneNumber: String?
        ) {
            // Call states are ignored unless a recording command holds the service.
            if (isAudioRecord(mCurCommand)) {
                when (state) {
                    TelephonyManager.CALL_STATE_IDLE -> {
                        // Only a recording that the call itself paused is resumed. A recording the
                        // user paused or stopped during the call stays as it is.
                        if (mRecordStateBeforePhoneCall == COMMAND_START_AUDIO_RECORD) {
                            if (mCurCommand == COMMAND_RECORD_ON_PHONE_OFFHOOK) {
                                mRecordStateBeforePhoneCall = null
                                // A start from the off-hook state reaches startAudioRecorder while
                                // it is still running, which just unpauses the existing threads.
                                startCommand(COMMAND_START_AUDIO_RECORD)
                                mBinder.onCommandResult(COMMAND_RECORD_ON_PHONE_END, true)
                            }
                        }
                    }
                    TelephonyManager.CALL_STATE_OFFHOOK -> {
                        // Only a recording in the START state is paused. One resumed after a user
                        // pause carries COMMAND_RESUME_AUDIO_RECORD and keeps recording through
                        // the call.
                        if (mCurCommand == COMMAND_START_AUDIO_RECORD) {
                            mRecordStateBeforePhoneCall = COMMAND_START_AUDIO_RECORD
                            startCommand(COMMAND_RECORD_ON_PHONE_OFFHOOK)
                        }
                    }
                    TelephonyManager.CALL_STATE_RINGING -> {
                    }
                }
            }
        }
    }
    /**
     * Set to START when a call pauses the recording, and cleared when the recording resumes.
     */
    internal var mRecordStateBeforePhoneCall: Int? = null

    /**
     * API 31+ counterpart of mPhoneStateListener. It is created on first use at registration, and
     * its callbacks run on the main executor.
     */
    @get:RequiresApi(Build.VERSION_CODES.S)
    private val mTelephonyCallback: TelephonyCallback by lazy {
        object : TelephonyCallback(), TelephonyCallback.CallStateListener {
            override fun onCallStateChanged(state: Int) {
                if (isAudioRecord(mCurCommand)) {
                    when (state) {
                        TelephonyManager.CALL_STATE_IDLE -> {
                            if (mRecordStateBeforePhoneCall == COMMAND_START_AUDIO_RECORD) {
                                if (mCurCommand == COMMAND_RECORD_ON_PHONE_OFFHOOK) {
                                    mRecordStateBeforePhoneCall = null
                                    startCommand(COMMAND_START_AUDIO_RECORD)
                                    mBinder.onCommandResult(COMMAND_RECORD_ON_PHONE_END, true)
                                }
                            }
                        }
                        TelephonyManager.CALL_STATE_OFFHOOK -> {
                            if (mCurCommand == COMMAND_START_AUDIO_RECORD) {
                                mRecordStateBeforePhoneCall = COMMAND_START_AUDIO_RECORD
                                startCommand(COMMAND_RECORD_ON_PHONE_OFFHOOK)
                            }
                        }
                        TelephonyManager.CALL_STATE_RINGING -> {
                        }
                    }
                }
            }
        }
    }
}
