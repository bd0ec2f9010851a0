/*
 * Describes one recorded audio file to upload, UploadEntity, and reports upload outcomes through
 * UploadCallback. SaveRecordFileCallback checks the network before a request starts. On no
 * network, or when the request completes, it clears isUploading and notifies the caller. Only a
 * successful response sets deleteFile to true; every failure keeps the local file.
 * getUploadEntityCacheKey builds a string key from the order id and creation time.
 */
package com.taltarex.uniplugin.audios

import android.content.Context

import com.taltarex.uniplugin.https.ApiResponse
import com.taltarex.uniplugin.https.NetworkTipApiCallback
import com.taltarex.uniplugin.utils.NetworkUtil

import java.io.Serializable

/**
 * 音频上传管理，
 */
open class AudioRecordUploader(val context: Context, private
val data: UploadEntity) {

    /**
     * Serializable, so an entity can be saved and restored; cosUrl and duration are filled in
     * after construction.
     */
    open class UploadEntity(val orderId: Long?, val filePath: String?,
                       val createTimeSecond: Long?) : Serializable {
        var cosUrl: String? = null
        var duration: Long? = null
        @Transient
        @set:JvmName("setIsUploading")
        var isUploading: Boolean = false

        override fun equals(other: Any?): Boolean {
            if (other == null || other !is UploadEntity) return false
            // Two entities with the same order and start time are equal even if their file paths
            // differ.
            return other.orderId == this.orderId && other.createTimeSecond == this.createTimeSecond
        }
    }


    interface UploadCallback {
        fun onUploadResult(success: Boolean, data: UploadEntity,
                           deleteFile: Boolean)
    }

    private inner class SaveRecordFileCallback(private val data: UploadEntity,
                                               private val callback: UploadCallback? = null)
        : NetworkTipApiCallback<ApiResponse<Any>?>() {
        /**
         * With no network, clears the flag and reports a failure that keeps the file, then returns
         * false.
         */
        override fun onStart(context: Context, params: Array<Any>?): Boolean {
            val availableNetwork = NetworkUtil.isNetworkAvailable(context)
            if (!availableNetwork) {
                data.isUploading = false
                callback?.onUploadResult(false, data, false)
            }
            return availableNetwork
        }

        override fun onComplete(context: Context?, resultData: ApiResponse<Any>?,
                                params: Array<Any>?) {
            // A null response counts as failure, since the null-safe check yields null, not true.
            if (resultData?.isSuccess == true) {
                data.isUploading = false
                callback?.onUploadResult(true, data, true)
            } else {
                data.isUploading = false
                callback?.onUploadResult(false, data, false)
            }
        }
    }


    companion object {
        fun getUploadEntityCacheKey(orderId: Long, createTimeSecond: Long): String {
            // Digits are joined with no separator, e.g. orderId 42 and createTimeSecond 1700 give
            // "421700".
            return "$orderId$createTimeSecond"
        }
    }

    fun startUpload(callback: UploadCallback? = null) {
    }
}
