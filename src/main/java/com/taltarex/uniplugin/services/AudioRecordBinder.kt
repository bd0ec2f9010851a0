package com.taltarex.uniplugin.services

import android.os.Binder
import com.taltarex.uniplugin.audios.AudioRecordUploader

/**
 * Service的Binder类
 */
class AudioRecordBinder(private val service: AudioRecordService) : Binder() {

    /**
     * Only one callback is held; while it is null, every notification below is dropped silently.
     */
    private var mCallback: Callback? = null

    interface Callback {
        /**
         * 指定命令的结果
         * @param command 命令
         * @param result 呢结果
         * @param reason 原因
         */
        fun onRecordCommandResult(
            command: Int,
            result: Boolean,
            reason: String? = null,
        )

        /**
         * 指定命令的结果
         * @param command 命令
         * @param result 呢结果
         * @param reason 原因
         * @param progress 返回进度
         * @param duration 音频总时长
         */
        fun onPlayCommandResult(
            command: Int,
            result: Boolean,
            reason: String? = null,
            progress: Float?,
            duration: Float?
        )

        /**
         * 分钟录音文件上传成功
         * @param curCommand 命令
         * @param data 上传之后返回的数据实体类
         * @param duration 当前录制时长
         */
        fun onAudioRecordSliceFileDone(
            curCommand: Int,
            data: AudioRecordUploader.UploadEntity,
            duration: Long
        )

        /**
         * 录音时长更新
         * @param curCommand 命令
         * @param duration 总录制时长
         * @param orderId 订单id
         */
        fun onAudioRecordTick(
            curCommand: Int,
            duration: Long,
            orderId: Long?
        )

        /**
         * 播放进度更新回调
         * @param curCommand 命令
         * @param progress 当前进度
         * @param duration 音频总时长
         */
        fun onAudioPlayTick(
            curCommand: Int,
            progress: Float,
            duration: Float
        )

        /**
         * 请求Service解绑
         */
        fun onRequestUnbindService()
    }

    /**
     * 命令结果返回
     * @param command 命令
     * @param result 命令结果
     * @param reason 其他原因
     * @param progress 返回进度
     * @param duration 音频总时长
     */
    fun onCommandResult(
        command: Int,
        result: Boolean,
        reason: String? = null,
        progress: Float? = null,
        duration: Float? = null
    ) {
        // COMMAND_STOP_FROM_OUTSIDE is checked before the record/play split, so it never reaches
        // either result callback; result, reason, progress and duration are ignored and the client
        // is asked to unbind.
        if (AudioRecordService.COMMAND_STOP_FROM_OUTSIDE == command) {
            this.mCallback?.onRequestUnbindService()
            return
        }
        // Any command that isAudioRecord does not classify as recording goes to the play callback,
        // which alone receives progress and duration.
        if (AudioRecordService.isAudioRecord(command)) {
            this.mCallback?.onRecordCommandResult(command, result, reason)
        } else {
            this.mCallback?.onPlayCommandResult(command, result, reason, progress, duration)
        }
    }

    /**
     * 录音文件分片完成，并且完成上传的回调
     * @param curCommand 命令
     * @param data 上传之后返回的数据实体类
     * @param duration 当前录制时长
     */
    fun onRecordSliceFileDone(
        curCommand: Int,
        data: AudioRecordUploader.UploadEntity,
        duration: Long
    ) {
        this.mCallback?.onAudioRecordSliceFileDone(curCommand, data, duration)
    }

    /**
     * 录音进度回调
     * @param curCommand 命令
     * @param duration 总录制时长
     * @param orderId 订单id
     */
    fun onUpdateAudioRecordDuration(
        curCommand: Int,
        duration: Long,
        orderId: Long? = null
    ) {
        this.mCallback?.onAudioRecordTick(curCommand, duration, orderId)
    }

    /**
     * 播放进度回调
     * @param curCommand 命令
     * @param progress 当前进度
     * @param duration 音频总时长
     */
    fun onUpdateAudioPlayProgress(curCommand: Int, progress: Float, duration: Float) {
        this.mCallback?.onAudioPlayTick(curCommand, progress, duration)
    }

    /**
     * 通过Service开始播放命令
     * @param command 命令
     */
    fun startAudioPlayCommand(
        command: Int,
        src: String? = null,
        seekTime: Float? = null,
        playSpeed: Float? = null
    ) {
        // Play speed is passed before seek time, the reverse of this method's parameter order;
        // keep these positions aligned with startCommand. The null fills the dir slot.
        service.startCommand(
            command,
            null,
            src,
            playSpeed,
            seekTime
        )
    }

    /**
     * 通过Service开始录音命令
     * @param command 命令
     * @param dir 录音文件写入地址
     * @param filePrefix 录音文件名前缀
     */
    fun startAudioRecordCommand(command: Int, dir: String?, filePrefix: String? = null) {
        // The three nulls fill the play-only slots (source, speed, seek); only this path supplies
        // dir and filePrefix.
        service.startCommand(command, dir, null, null, null, filePrefix)
    }

    /**
     * Replaces any earlier callback; this class offers no way to clear it.
     */
    fun setCallback(callback: Callback) {
        this.mCallback = callback
    }
}
