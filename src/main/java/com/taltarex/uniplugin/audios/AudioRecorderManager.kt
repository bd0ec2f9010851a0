/*
 * Drives recording and playback through a bound AudioRecordService. A command goes straight to the
 * cached binder. When no binder exists yet, the call binds the service and stores the command as
 * mPendingTask, which onServiceConnected runs once the binder arrives. Service events come back
 * through mBinderCallback, which converts milliseconds to seconds, adds earlier recorded time and
 * removes the playback command offset before calling Callback. mTaskType refuses playback after
 * recording has started, until an unbind resets it. Wifi and wake locks are taken on start,
 * resume, play and seek, and released on stop or unbind.
 */
package com.taltarex.uniplugin.audios

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import com.taltarex.uniplugin.WCLModule
import com.taltarex.uniplugin.services.AudioRecordBinder
import com.taltarex.uniplugin.services.AudioRecordService
import com.taltarex.uniplugin.utils.SystemUtil

import java.math.BigDecimal

/**
 * 录音与播放管理
 */
class AudioRecorderManager(internal val activity: Activity,
                           internal val callback: Callback?) {
    /**
     * type is the command constant; playback commands reach these methods with the service offset
     * already removed, so they match COMMAND_PLAY_AUDIO and its siblings.
     */
    interface Callback {

        fun updateRecordProgress(type: Int, status: Boolean, progress: Float?, filePath: String?)
        fun onRecordResult(type: Int, status: Boolean, progress: Float?, filePath: String?, duration: Float?)

        fun onPlayResult(type: Int, status: Boolean, progress: Float, total: Float)
        fun updatePlayProgress(type: Int, progress: Float, total: Float)
    }

    companion object {
        /**
         * Recording and playback constants share values 1 to 4; only the method they are passed to
         * tells them apart.
         */
        const val COMMAND_START_AUDIO_RECORD = 1
        const val COMMAND_PAUSE_AUDIO_RECORD = 2
        const val COMMAND_RESUME_AUDIO_RECORD = 3
        const val COMMAND_STOP_AUDIO_RECORD = 4

        const val COMMAND_PLAY_AUDIO = 1
        const val COMMAND_PAUSE_AUDIO = 2
        const val COMMAND_RESUME_AUDIO = 3
        const val COMMAND_STOP_AUDIO = 4
        const val COMMAND_SEEK_AUDIO = 5
        const val COMMAND_SET_PLAY_SPEED = 6

        private const val TASK_TYPE_NONE = 0
        private const val TASK_TYPE_AUDIO_RECORD = 1
        private const val TASK_TYPE_AUDIO_PLAY = 2
    }

    /**
     * Lazy, so the binder callback is first created when the service connects.
     */
    internal val mBinderCallback by lazy {
        object : AudioRecordBinder.Callback {

            override fun onAudioRecordTick(curCommand: Int, duration: Long, orderId: Long?) { //录音中进度的更新接口
                // Milliseconds become seconds plus carried-over time, e.g. 2500 ms with
                // mRecordAcceTime 10 gives 2.5 + 10 = 12.5; dividing by 1000 always terminates, so
                // divide needs no scale.
                callback?.updateRecordProgress(curCommand, true,
                        BigDecimal(duration).divide(BigDecimal(1000)).toFloat() + mRecordAcceTime, "")
            }

            override fun onAudioRecordSliceFileDone(curCommand: Int, data: AudioRecordUploader.UploadEntity,
                                                    duration: Long) { //文件录制结束及耗时，时常可用于最终时长校准
                // The third argument is the running total with carried-over time, the fifth only
                // this file's own duration in seconds, null when the entity has none.
                callback?.onRecordResult(curCommand, true,
                        BigDecimal(duration).divide(BigDecimal(1000)).toFloat() + mRecordAcceTime,
                        data.filePath ?: "", data.duration?.let { BigDecimal(it).divide(BigDecimal(1000)).toFloat() })

            }

            override fun onRecordCommandResult(command: Int, result: Boolean, reason: String?) { //录音指令对应的结果接口
                // Command results carry no progress, path or duration, and the reason is dropped.
                callback?.onRecordResult(command, result, null, null, null)
            }

            override fun onAudioPlayTick(curCommand: Int, progress: Float, duration: Float) { //播放中进度的更新接口
                // 播放指令在服务端偏移了10
                callback?.updatePlayProgress(curCommand - AudioRecordService.COMMAND_PLAY_AUDIO_OFFSET, progress, duration)
            }

            override fun onPlayCommandResult(command: Int, result: Boolean, reason: String?, progress: Float?,
                                             duration: Float?) { //播放指令结果
                // Missing progress or duration are passed as 0.
                callback?.onPlayResult(command - AudioRecordService.COMMAND_PLAY_AUDIO_OFFSET, result, progress ?: 0f, duration ?: 0f)
            }

            /**
             * The service asks to be unbound; unbindService may throw if already unbound, and
             * state is reset whether or not it did.
             */
            override fun onRequestUnbindService() {
                try {
                    activity.unbindService(mConnection)
                } catch (ex: Exception) {
                }
                onUnBindService()
            }
        }
    }


    /**
     * Null means no usable binder, and commands must go through bind and mPendingTask.
     */
    internal var mRecorderBinder: AudioRecordBinder? = null
    /**
     * Seconds recorded before this session, added to every reported recording time; reset to 0 on
     * unbind.
     */
    internal var mRecordAcceTime = 0f
    /**
     * Holds one command; a second call before the connection arrives replaces it, so only the
     * latest runs.
     */
    internal var mPendingTask: Runnable? = null
    private var mTaskType = TASK_TYPE_NONE

    internal val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?) {
            // as? leaves the binder null for an unexpected type, and the pending task is then
            // skipped.
            mRecorderBinder = iBinder as? AudioRecordBinder
            mRecorderBinder?.let {
                it.setCallback(mBinderCallback)
                mPendingTask?.run()
            }
            // Cleared even when the cast failed, so a stale command never runs on a later
            // connection.
            mPendingTask = null
            WCLModule.fileLog(activity, "AudioRecordService bind connected")
        }

        override fun onServiceDisconnected(componentName: ComponentName?) {
            onUnBindService()
        }
    }

    /**
     * Runs on service-requested unbind, system disconnect and destroy; clearing mTaskType here is
     * what lets playback start again after a recording.
     */
    internal fun onUnBindService() {
        mRecorderBinder = null
        mRecordAcceTime = 0f
        mTaskType = TASK_TYPE_NONE
        SystemUtil.releaseWifiAndPowerLocker()
        WCLModule.fileLog(activity, "AudioRecordService bind disconnected")
    }


    /**
     * launchRecorder 启动录音
     * command 1 录音 2 暂停录音 3 继续录音 4 停止录音
     */
    fun launchRecorder(command: Int, accuTime: Float? = 0f, dir: String? = "", filePrefix: String? = ""): Boolean {
        // Locks on the class object, shared by every instance and by playAudio.
        synchronized(AudioRecorderManager::class.java) {
            if (command in arrayOf(COMMAND_START_AUDIO_RECORD, COMMAND_RESUME_AUDIO_RECORD)) { //启动时获取WakeLock和WifiLock
                mTaskType = TASK_TYPE_AUDIO_RECORD
                // Only seeded while zero or less: a first start with accuTime 30 sets 30, and a
                // later resume with accuTime 45 keeps 30 until an unbind resets it.
                if (mRecordAcceTime <= 0f) {
                    mRecordAcceTime = 0f + (accuTime ?: 0f)
                }
                // Locks are taken before binding, so they are held even if bindService then
                // throws.
                SystemUtil.requireWifiAndPowerLocker(activity, "AudioRecord")
                if (mRecorderBinder == null) {
                    try {
                        activity.bindService(Intent(activity, AudioRecordService::class.java), mConnection, Context.BIND_AUTO_CREATE)
                        mPendingTask = Runnable { mRecorderBinder?.startAudioRecordCommand(command, dir, filePrefix) }
                    } catch (ex: Throwable) {
                        //如果绑定服务发现出现失败则通知，
                        callback?.onRecordResult(command, false, null, null, null)
                    }
                    // Returns true even when binding threw; that failure reaches the caller only
                    // through onRecordResult.
                    return true
                }
            } else if (COMMAND_STOP_AUDIO_RECORD == command) { //任务结束时，释放WakeLock和WifiLock
                // Stop releases the locks but leaves mTaskType as recording.
                SystemUtil.releaseWifiAndPowerLocker()
            }
            // Pause, stop, and start or resume when already bound go straight to the binder;
            // without a binder the command is dropped and false returned.
            mRecorderBinder?.run {
                startAudioRecordCommand(command, dir, filePrefix)
                return true
            }
            return false
        }
    }

    fun destroy() {
        // A client-side unbind does not call onServiceDisconnected, so the state is reset here, as
        // when the service asks to be unbound. Unbinding a connection never bound throws.
        try {
            activity.unbindService(mConnection)
        } catch (ex: Exception) {
        }
        onUnBindService()
    }

    /**
     * 播放语音
     */
    fun playAudio(command: Int, src: String? = null, seekTime:
    Float? = null, playSpeed: Float? = null): Boolean {
        synchronized(AudioRecorderManager::class.java) {
            // Returns false without doing anything while a recording task type is set.
            if (mTaskType in arrayOf(TASK_TYPE_NONE, TASK_TYPE_AUDIO_PLAY)) {
                // A play or seek with a null or empty src skips binding and lock setup and only
                // reaches the binder if already bound.
                if (command in arrayOf(COMMAND_PLAY_AUDIO, COMMAND_SEEK_AUDIO) && !src.isNullOrEmpty()) { //播放时获取WakeLock和WifiLock
                    mTaskType = TASK_TYPE_AUDIO_PLAY
                    SystemUtil.requireWifiAndPowerLocker(activity, "MediaPlayer")
                    if (mRecorderBinder == null) {
                        try {
                            activity.bindService(Intent(activity, AudioRecordService::class.java), mConnection, Context.BIND_AUTO_CREATE)
                            mPendingTask = Runnable {
                                // The offset is added so the service can tell playback commands
                                // from recording ones.
                                mRecorderBinder?.startAudioPlayCommand(command + AudioRecordService.COMMAND_PLAY_AUDIO_OFFSET, src, seekTime, playSpeed)
                            }
                        } catch (ex: Throwable) {
                            //如果绑定服务发现出现失败则通知，
                            callback?.onPlayResult(command, false, 0f, 0f)
                        }
                        // True even when binding threw; that failure reaches the caller only
                        // through onPlayResult.
                        return true
                    }
                } else if (COMMAND_STOP_AUDIO == command) { //任务结束时，释放WakeLock和WifiLock
                    // Stop releases the locks but leaves mTaskType as playback.
                    SystemUtil.releaseWifiAndPowerLocker()
                }
                mRecorderBinder?.run {
                    startAudioPlayCommand(command + AudioRecordService.COMMAND_PLAY_AUDIO_OFFSET, src, seekTime, playSpeed)
                    return true
                }
                return false
            }
        }
        // Reached only when the task type is recording.
        return false
    }

}
