/*
 * Uploads finished audio recordings in the background through JobScheduler. A scan job walks the
 * recording folder and schedules one upload job per file, passing the order id, path, create time
 * and an optional cached COS url in the job extras. Each upload job adds an entry to a queue held
 * in the companion and makes sure a worker thread is running. The worker starts an upload for
 * every idle entry and then sleeps until interrupted. Upload callbacks take the same companion
 * lock to drop finished or discarded entries, delete their file and cache record, and finish their
 * job; on failure they schedule a backed-off wake-up.
 */
package com.taltarex.uniplugin.services

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.PersistableBundle
import com.taltarex.uniplugin.audios.AudioRecordUploader
import com.taltarex.uniplugin.audios.AudioRecordUploader.UploadEntity
import com.taltarex.uniplugin.components.AppConfig
import com.taltarex.uniplugin.components.ObjectCache
import java.io.File
import java.util.Objects
import java.util.Vector
import kotlin.jvm.Transient
import kotlin.math.max

class UploadAudioRecordFileJobService : JobService() {
    companion object {
        /**
         * Fixed id for the scan job, so scheduling it again while one is pending replaces the
         * pending one instead of adding another.
         */
        private const val CHECK_AND_UPLOAD_JOB_ID = 455668
        private const val EXTRA_ORDER_ID = "EXTRA_ORDER_ID"
        private const val EXTRA_AUDIO_FILE = "EXTRA_AUDIO_FILE"
        private const val EXTRA_CREATE_TIME_SECOND = "EXTRA_CREATE_tIME_SECOND"
        private const val EXTRA_COS_URL = "EXTRA_COS_URL"

        fun checkAndUploadAudioFile(context: Context) {
            val jobInfo = JobInfo.Builder(
                CHECK_AND_UPLOAD_JOB_ID,
                ComponentName(context.packageName, UploadAudioRecordFileJobService::class.java.name)
            )
                .setPersisted(false)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()
            // If the system service is not a JobScheduler, the safe cast and the safe call mean
            // nothing is scheduled and no error is raised.
            val jobService = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
            jobService?.schedule(jobInfo)
        }

        fun startUploadAudioRecordFile(
            context: Context,
            orderId: Long,
            file: String,
            createTimeSecond: Long,
            cosUrl: String? = null
        ) {
            // JobScheduler replaces a pending job that has the same id. The id is taken from the
            // order and the create time, so each recording of an order keeps its own job.
            val jobInfoBuilder = JobInfo.Builder(
                Objects.hash(orderId, createTimeSecond),
                ComponentName(context.packageName, UploadAudioRecordFileJobService::class.java.name)
            )
                .setPersisted(false)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)

            // The create time is always put in the extras. The COS url is added only when known,
            // and onStartJob reads it back only if present.
            val bundle = PersistableBundle().apply {
                putLong(EXTRA_ORDER_ID, orderId)
                putString(EXTRA_AUDIO_FILE, file)
                putLong(EXTRA_CREATE_TIME_SECOND, createTimeSecond)
                if (cosUrl != null) {
                    putString(EXTRA_COS_URL, cosUrl)
                }
            }

            val jobInfo = jobInfoBuilder.setExtras(bundle).build()
            val jobService = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
            jobService?.schedule(jobInfo)
        }

        /**
         * Both fields live in the companion, so they are shared by every service instance. Changes
         * to them happen under synchronized(Companion).
         */
        private var mUploadThread: UploadThread? = null
        private val mUploadQueue = Vector<UploadEntityJob>()
    }

    private class UploadEntityJob(orderId: Long, filePath: String, createTimeSecond: Long) :
        UploadEntity(orderId, filePath, createTimeSecond) {
        /**
         * Marked transient so the job handle is left out of Java serialization of the entity. It
         * is used only to call jobFinished once the entry is done.
         */
        @Transient
        var jobParameter: JobParameters? = null
    }

    /**
     * Returning true keeps the job open until jobFinished is called for it. Returning false tells
     * the system the job's work is already over.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        if (params == null) {
            return false
        }

        if (params.jobId == CHECK_AND_UPLOAD_JOB_ID) {
            ScanFileThread(applicationContext, params).start()
            return true
        }

        var niceToDo = false
        val extras = params.extras
        if (extras != null) {
            val orderId = extras.getLong(EXTRA_ORDER_ID)
            val audioFile = extras.getString(EXTRA_AUDIO_FILE)
            if (audioFile != null) {
                // If the extra is missing, the create time falls back to the current time in
                // seconds.
                val createTime = extras.getLong(
                    EXTRA_CREATE_TIME_SECOND,
                    System.currentTimeMillis() / 1000
                )
                val uploadEntity = UploadEntityJob(orderId, audioFile, createTime).apply {
                    jobParameter = params
                }

                val cosUrl = extras.getString(EXTRA_COS_URL)
                if (cosUrl != null) {
                    uploadEntity.cosUrl = cosUrl
                }

                synchronized(Companion) {
                    // When an equal entry is already queued, the job returns false and ends at
                    // once. The queued entry keeps the JobParameters of the job that added it.
                    if (!mUploadQueue.contains(uploadEntity)) {
                        mUploadQueue.add(uploadEntity)
                        niceToDo = true
                    } else {
                        niceToDo = false
                    }
                }
            } else {
                niceToDo = true
            }

            // A new worker is started only when none exists or the last one has ended. A worker
            // ends once it wakes and finds the queue empty.
            mUploadThread.let {
                if (it == null || !it.isAlive) {
                    val uploadThread = UploadThread(applicationContext).apply {
                        start()
                    }
                    mUploadThread = uploadThread
                }
            }
        }

        return niceToDo
    }

    private inner class ScanFileThread(private val context: Context, private val checkJob: JobParameters? = null) :
        Thread() {
        override fun run() {
            // If listFiles returns null, no uploads are scheduled, but the scan job is still
            // finished below.
            AppConfig.getAudioRecordFile(context).listFiles()?.forEach { file ->
                val nameWithoutExtension = file.nameWithoutExtension
                if (nameWithoutExtension != AudioRecordService.curRecordingFileName) {  //还未录音结束的文件，不应该上传
                    val timeStr = AudioRecordService.extractCreateTimeFromFile(nameWithoutExtension)
                    val orderId = AudioRecordService.extractOrderIdFromFile(nameWithoutExtension)
                    // Falls back to the current time when the part of the name that holds the time
                    // does not parse as a number.
                    var createTime = System.currentTimeMillis() / 1000
                    try {
                        createTime = timeStr.toLong()
                    } catch (e: NumberFormatException) {
                    }

                    val entity = ObjectCache.getCache(
                        context,
                        AudioRecordUploader.getUploadEntityCacheKey(
                            orderId,
                            createTime
                        )
                    ) as UploadEntity?

                    val cosUrl = entity?.cosUrl
                    // Each file goes through its own job, so it reaches the queue through
                    // onStartJob and its duplicate check.
                    startUploadAudioRecordFile(context, orderId, file.absolutePath, createTime, cosUrl)
                }
            }

            if (checkJob != null) {
                // Passing false means the scan is not rescheduled. A new scan needs another call
                // to checkAndUploadAudioFile.
                jobFinished(checkJob, false)
            }
        }
    }

    /**
     * Returning false means a stopped job is not rescheduled. Its queue entry and the worker
     * thread are left as they are.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }

    private inner class UploadThread(private val context: Context) : HandlerThread("upload_thread"),
        AudioRecordUploader.UploadCallback {
        /**
         * Backoff state. mRetryInterval grows on repeated failures, and mNextUploadTime is when
         * the next wake-up is due.
         */
        private var mRetryInterval = 0L
        private var mNextUploadTime = System.currentTimeMillis()
        /**
         * Uses the main looper because run() is overridden without calling super, so this
         * HandlerThread never runs a looper of its own.
         */
        private var mHandler = Handler(Looper.getMainLooper())

        override fun onUploadResult(
            success: Boolean,
            data: UploadEntity,
            deleteFile: Boolean
        ) {
            synchronized(Companion) {
                if (success) {
                    // A success resets the backoff, so the next failure starts again from one
                    // second.
                    mRetryInterval = 0L
                    mNextUploadTime = System.currentTimeMillis()
                    mUploadQueue.remove(data)

                    val jobEntity = data as? UploadEntityJob
                    jobEntity?.jobParameter?.let {
                        this@UploadAudioRecordFileJobService.jobFinished(it, false)
                    }
                    try {
                        File(data.filePath).delete()
                    } catch (e: Exception) {
                    }

                    ObjectCache.removeCache(
                        context,
                        AudioRecordUploader.getUploadEntityCacheKey(
                            data.orderId ?: 0,
                            data.createTimeSecond ?: 0
                        )
                    )
                    // Wakes the worker so that it starts any idle entries, or exits if the queue
                    // is now empty.
                    notifyChanged()

                } else {
                    // Clearing the flag lets the next pass of run() start this entry again.
                    data.isUploading = false
                    // When deleteFile is set, the entry is dropped for good: its job is finished
                    // and its file and cache record are removed.
                    if (deleteFile) {
                        mUploadQueue.remove(data)
                        (data as? UploadEntityJob)?.jobParameter?.let {
                            this@UploadAudioRecordFileJobService.jobFinished(it, false)
                        }
                        try {
                            File(data.filePath).delete()
                        } catch (e: Exception) {
                        }
                        ObjectCache.removeCache(
                            context,
                            AudioRecordUploader.getUploadEntityCacheKey(
                                data.orderId ?: 0,
                                data.createTimeSecond ?: 0
                            )
                        )
                    }

                    // A new delay is set only once the previous wake-up time has passed, so
                    // failures inside one window share a single retry. The interval goes 0 to
                    // 1000, then 2000, 4000 and so on to 32000 ms, then is capped at 60000 ms.
                    if (mNextUploadTime < System.currentTimeMillis()) {
                        mRetryInterval = max(
                            1000L, mRetryInterval * 2
                        ).coerceAtMost(60 * 1000L)
                        mNextUploadTime = System.currentTimeMillis() + mRetryInterval
                        mHandler.removeCallbacks(mDelayNotify)
                        mHandler.postDelayed(
                            mDelayNotify,
                            max(0L, mNextUploadTime - System.currentTimeMillis())
                        )
                    }
                }
            }
        }

        private val mDelayNotify = Runnable {
            notifyChanged()
        }

        /**
         * interrupt() ends the wait in run(). If the worker is not waiting at that moment, the
         * interrupt flag stays set, so the next wait() throws at once and the wake-up is not lost.
         */
        private fun notifyChanged() {
            try {
                this@UploadThread.interrupt()
            } catch (e: Exception) {
            }
        }

        override fun run() {
            // isEmpty is read outside the lock. The loop ends only after a wake-up finds no
            // entries left.
            while (!mUploadQueue.isEmpty()) {
                synchronized(Companion) {
                    for (uploadEntity in mUploadQueue) {
                        // Entries already uploading are skipped, so one entry never has two
                        // uploads at once.
                        if (!uploadEntity.isUploading) {
                            AudioRecordUploader(context, uploadEntity).apply {
                                startUpload(this@UploadThread)
                            }
                        }
                    }
                }

                synchronized(Thread.currentThread()) {
                    try {
                        // Sleeps until notifyChanged() interrupts this thread
                        (this@UploadThread as Object).wait()
                    } catch (e: Exception) {
                    }
                }
            }
            // Drops a pending delayed wake-up, since this thread is about to end and the next
            // worker runs its own.
            mHandler.removeCallbacks(mDelayNotify)
        }
    }
}
