/*
 * Builds multipart file uploads for a file server and routes their results through a set of named
 * tasks. UploadMediaInfo holds the upload parameters, and its builders fill in the timestamp,
 * size, chunk fields, alias and file type. startFileUpload turns that into a dated folder path, a
 * file name, two lowercase MD5 values and a multipart part, then creates the Retrofit call. The
 * ViewModelApiJob overrides hook into the task lifecycle: onDoJob supplies the call, beforeJob and
 * onJobDone forward to a softly held callback at params index 1, onPostJob applies setJwtData, and
 * onPostDownload saves downloads. uploadVideoFileToServer sends the same upload through a
 * standalone ServerApiJob instead.
 */
package com.taltarex.uniplugin.viewmodels

import android.content.Context

import com.taltarex.uniplugin.datas.UploadInfo
import com.taltarex.uniplugin.https.ApiResponse
import com.taltarex.uniplugin.https.ApiRetrofit
import com.taltarex.uniplugin.https.IApiCallback
import com.taltarex.uniplugin.https.ServerApiJob
import com.taltarex.uniplugin.utils.DateUtil
import com.taltarex.uniplugin.utils.FileUtil
import com.taltarex.uniplugin.utils.NetworkUtil
import com.taltarex.uniplugin.utils.StringUtil

import java.io.File
import java.lang.ref.SoftReference
import java.util.Locale

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response

/**
 * The result type is ApiResponse<Any>, so every task handled here shares one response type, and
 * callbacks receive it cast to ApiResponse<*>.
 */
class VMRemoteFile : ViewModelApiJob<ApiResponse<Any>>() {
    companion object {
        //上传图片文件到本地服务器
        @Deprecated("deprecated")
        const val TASK_UPLOAD_IMAGE_FILE:String ="TASK_UPLOAD_IMAGE_FILE"
        //上传视频文件到本地服务器
        @Deprecated("deprecated,use uploadFileToService")
        const val TASK_UPLOAD_VIDEO_FILE:String ="TASK_UPLOAD_VIDEO_FILE"
        //下载远程资源文件到本地存储
        const val TASK_DOWNLOAD_FILE:String ="TASK_DOWNLOAD_FILE"
        /**
         * The two task ids below are the only ones onDoJob builds a call for; the other upload ids
         * fall through to null there.
         */
        const val TASK_UPLOAD_FILE_TO_SERVER: String ="TASK_UPLOAD_FILE_TO_SERVER"
        const val TASK_UPLOAD_IMAGE_FILE_TO_SERVER: String ="TASK_UPLOAD_IMAGE_FILE_TO_SERVER"
//-------------------------------------------------------------------------------------
        /**视频时长上限*/
        const val VIDEO_DURATION_LIMIT = 60000L
        /**5M*/
        const val SPLIT_FILE_LIMIT_SIZE = 5242880L
        /**文件上传大小上限,约9.5M*/
        const val FILE_UPLOAD_LIMIT_SIZE = 9961472L
        const val TEST_IMAGE_FOLDER = "test/images/"
        const val TEST_FILE_FOLDER = "test/files/"
        const val TEST_AUDIO_FOLDER = "test/audios/"
        const val TEST_VIDEO_FOLDER = "test/videos/"
        const val RELEASE_IMAGE_FOLDER = "prod/images/"
        const val RELEASE_FILE_FOLDER = "prod/files/"
        const val RELEASE_AUDIO_FOLDER = "prod/audios/"
        const val RELEASE_VIDEO_FOLDER = "prod/videos/"

        /**
         * These values go unchanged into the upload's business field, which
         * UploadMediaInfo.business carries.
         */
        const val FILE_UPLOAD_BUSINESS_RECEPTION:String = "reception"
        const val FILE_UPLOAD_BUSINESS_FACE:String = "face"
        const val FILE_UPLOAD_BUSINESS_IM:String = "im"
        const val FILE_UPLOAD_BUSINESS_VOICE_PRINT:String = "soundWave"
        const val FILE_UPLOAD_BUSINESS_SUGGESTION:String = "idea"
        const val FILE_UPLOAD_BUSINESS_FEEDBACK:String = "feedback"
        const val FILE_UPLOAD_BUSINESS_DEFAULT = FILE_UPLOAD_BUSINESS_RECEPTION

        /**
         * 开始文件上传
         *
         * @param data 上传信息
         * @return 上传请求
         */
        fun <T> startFileUpload(data: UploadMediaInfo): T {
            // Picks the top folder from fileType. Only the prod folders are used here, and any
            // fileType other than image, file or audio (including null) gets the video folder.
            val pathPrefix = when(data.fileType){
                UploadMediaInfo.FILE_TYPE_IMAGE ->{
                    RELEASE_IMAGE_FOLDER
                }
                UploadMediaInfo.FILE_TYPE_FILE -> {
                    RELEASE_FILE_FOLDER
                }
                UploadMediaInfo.FILE_TYPE_AUDIO -> {
                    RELEASE_AUDIO_FOLDER
                }
                else -> {
                    RELEASE_VIDEO_FOLDER
                }
            }
            // The date pattern puts the upload under prefix/yyyy/MM/dd, for example "prod/images/"
            // followed by today's year/month/day.
            val foldder: String = pathPrefix + DateUtil.nowDate("yyyy/MM/dd")
            val pid = data.pathUserId
            // With pathUserId "42", the folder becomes "prod/images/<yyyy/MM/dd>/42"; a null or
            // empty id leaves just the dated path.
            val folder = if (pid.isNullOrEmpty()) foldder else "$foldder${File.separator}$pid"
            val ext = FileUtil.getExtensionName(data.filePath)
            // The extension is read from filePath. "b.jpg" yields ".jpg", while an empty extension
            // stays empty so no bare dot is added.
            val extName =if (ext.isNullOrEmpty()) ext else ".$ext"
            val shortName = "android_"+ System.currentTimeMillis()+extName
            // With extName ".jpg", alias "photo" becomes "photo.jpg" and "photo.jpg" is kept. With
            // no alias, the name is "android_<millis>.jpg". An empty extName counts as contained,
            // so the alias is used as given.
            val fileName = if (data.fileAliasName.isNullOrEmpty()) shortName else if (data.fileAliasName!!.contains(extName)) data.fileAliasName else "${data.fileAliasName}${extName}"
            val bucket = data.bucket ?: ""
            //异步线程会出现重复请求，拼接时间戳确保md5的唯一性
            val md5 = StringUtil.getMD5(folder+fileName+(data.timeStampSec ?: (System.currentTimeMillis() / 1000))).lowercase(Locale.ROOT)
            // The signature hashes bucket, the first MD5, chunkTotal (default 1), timeStampSec and
            // signSecret in that order. Changing the order or a field changes the sign the server
            // receives.
            val fileSign = StringUtil.getMD5(bucket+md5+(data.chunkTotal ?: 1)+data.timeStampSec +data.signSecret).lowercase(Locale.ROOT)
            val imageFile = File(data.filePath)

            //根据文件类型确定 媒体时长
            val mediaDurationSec = when(data.fileType){
                UploadMediaInfo.FILE_TYPE_IMAGE ->{
                    0L
                }
                UploadMediaInfo.FILE_TYPE_FILE -> {
                    0L
                }
                UploadMediaInfo.FILE_TYPE_AUDIO -> {
                    data.mediaDurationSec ?: 0L
                }
                else -> {
                    data.mediaDurationSec ?: 0L
                }
            }
            val mdType = when(data.fileType){
                UploadMediaInfo.FILE_TYPE_IMAGE ->{
                    "image/*".toMediaTypeOrNull()
                }
                UploadMediaInfo.FILE_TYPE_FILE -> {
                    "*/*".toMediaTypeOrNull()
                }
                UploadMediaInfo.FILE_TYPE_AUDIO -> {
                    "audio/*".toMediaTypeOrNull()
                }
                else -> {
                    "video/*".toMediaTypeOrNull()
                }
            }
            // The request body streams the file at filePath as it is when the request is sent. The
            // multipart field name is "file" and the part filename is the local file's name, not
            // fileName.
            val requestBody: RequestBody = imageFile.asRequestBody(mdType)
            val body = MultipartBody.Part.createFormData("file", imageFile.name, requestBody)
            // The cast to T is unchecked, so the caller must choose the T that
            // uploadFileToLocalServer returns. requestAttachmentInfo is sent only as 1 or omitted,
            // and videoDurationSec is omitted unless it is positive.
            return ApiRetrofit(data.host).apiService.uploadFileToLocalServer(bucket,md5,data.chunkTotal ?: 1,data.chunkIndex ?: 1,data.fileSize,data.timeStampSec,folder,fileName,business = data.business,sign = fileSign,requestAttachmentInfo = if(data.needAttachmentInfo == true) 1 else null,videoDurationSec = if(mediaDurationSec > 0) mediaDurationSec else null,body,data.accessToken) as T
        }

        /**
         * 上传视频文件
         *
         * @param context
         * @param data 上传信息
         * @param callback
         */
        fun uploadVideoFileToServer(
                context: Context,
                data: UploadMediaInfo,
                callback: IApiCallback<ApiResponse<UploadInfo>>? = null) {
            // This one-off worker runs a single upload outside the ViewModel task list. The
            // callback comes back from job parameter index 1, as passed to startJob below.
            val worker = object : ServerApiJob<ApiResponse<UploadInfo>>(context) {
                override fun isJobReady(context: Context, params: Array<Any>?): Boolean {
                    // Readiness starts as network availability. If the callback is still
                    // reachable, its onStart result replaces that value entirely, even when the
                    // network is down.
                    var isReady = NetworkUtil.isNetworkAvailable(context)
                    (getParam(1) as SoftReference<*>?)?.get()?.let { call->
                        isReady = (call as IApiCallback<ApiResponse<UploadInfo>>).onStart(context,params)
                    }
                    return isReady
                }

                override fun onDoingJob(context: Context, params: Array<Any>?): Call<ApiResponse<UploadInfo>>? {
                    // When params[0] is not an UploadMediaInfo, an info built from empty strings
                    // is uploaded instead.
                    return startFileUpload<Call<ApiResponse<UploadInfo>>>((params?.get(0) as? UploadMediaInfo) ?: UploadMediaInfo("","","","",""))
                }

                // If the callback has been cleared from the SoftReference, the result is dropped
                // without notice.
                override fun onDone(context: Context, result: ApiResponse<UploadInfo>?) {
                    (getParam(1) as SoftReference<*>?)?.get()?.let { call->
                        (call as IApiCallback<ApiResponse<UploadInfo>>).onComplete(context,result,params)
                    }
                }
            }
            // The data goes in as index 0 and the callback as index 1. This order is what
            // onDoingJob and getParam(1) rely on.
            worker.startJob(data, SoftReference(callback))
        }
    }
    /**
     * Lists every task id this ViewModel reports, including the deprecated ones and the download
     * task.
     */
    override fun getTaskIds(): Array<String> {
        return arrayOf(TASK_UPLOAD_IMAGE_FILE, TASK_DOWNLOAD_FILE,TASK_UPLOAD_VIDEO_FILE,TASK_UPLOAD_FILE_TO_SERVER,TASK_UPLOAD_IMAGE_FILE_TO_SERVER)
    }

    fun downloadFile(context: Context,url:String,saveFile:String,vararg args:Any){
        // Params are [url, saveFile, extra args]. onPostDownload reads index 1 as the destination
        // path.
        download(context,TASK_DOWNLOAD_FILE, arrayOf(url,saveFile,args))
    }
    fun uploadMediaFileToService(context: Context,data: UploadMediaInfo,vararg params:Any){
        // Params are [data, varargs array], so index 1 here is the array, not a SoftReference.
        // beforeJob and onJobDone therefore find no callback for this task.
        loadData(context,true,TASK_UPLOAD_FILE_TO_SERVER, arrayOf(data,params),true)
    }
    fun uploadImageFileToServer(context: Context,data: UploadMediaInfo,vararg params:Any){
        loadData(context,false,TASK_UPLOAD_IMAGE_FILE_TO_SERVER, arrayOf(data,params))
    }
    @Deprecated("deprecated,use uploadImageFileToServer")
    fun <T> uploadImageFile(context: Context,path:String,callback: IApiCallback<T>?,vararg params: Any){
        // Only this path places a SoftReference callback at index 1, which beforeJob and onJobDone
        // unwrap. However, onDoJob builds no call for TASK_UPLOAD_IMAGE_FILE.
        loadData(context,false,TASK_UPLOAD_IMAGE_FILE, arrayOf(path, SoftReference(callback),params))
    }
    @Deprecated("deprecated,use uploadFileToService")
    fun <T> uploadVideoFile(context: Context,path:String,vararg params: Any){
        loadData(context,false,TASK_UPLOAD_VIDEO_FILE, arrayOf(path,params))
    }

    override fun beforeJob(
        context: Context,
        pageIndex: Int,
        taskId: String,
        params: Array<Any>?
    ): Boolean {
        // The base class decides first. A reachable callback at index 1 then overrides that
        // decision with its onStart result.
        var isContinue = super.beforeJob(context, pageIndex, taskId, params)
        when(taskId){
            TASK_UPLOAD_IMAGE_FILE,
            TASK_UPLOAD_IMAGE_FILE_TO_SERVER,
            TASK_UPLOAD_FILE_TO_SERVER ->{
                (params?.getOrNull(1) as? SoftReference<*>)?.get()?.let { call->
                    isContinue = (call as IApiCallback<ApiResponse<*>>).onStart(context,params)
                }
            }
        }
        return isContinue
    }

    override fun onJobDone(
        context: Context,
        pageIndex: Int,
        taskId: String,
        result: ApiResponse<Any>?,
        params: Array<Any>?
    ) {
        // The base handling runs before the callback's onComplete, for the same three upload tasks
        // that beforeJob handles.
        super.onJobDone(context, pageIndex, taskId, result, params)
        when(taskId){
            TASK_UPLOAD_IMAGE_FILE,
            TASK_UPLOAD_IMAGE_FILE_TO_SERVER,
            TASK_UPLOAD_FILE_TO_SERVER ->{
                (params?.getOrNull(1) as? SoftReference<*>)?.get()?.let { call->
                    (call as IApiCallback<ApiResponse<*>>).onComplete(context,result,params)
                }
            }
        }

    }

    override fun onDownload(context: Context, taskId: String, params: Array<Any>?): Call<ResponseBody>? {
        // No download call is built here for any task id.
        return null
    }

    override fun onPostDownload(
        context: Context,
        taskId: String,
        result: Response<ResponseBody>?,
        params: Array<Any>?
    ) {
        // The body is saved only for a successful response with a non-null body and a String path
        // at index 1.
        if(result?.isSuccessful == true){
            result.body()?.let { body->
                params?.getOrNull(1)?.let { file->
                    if(file is String) {
                        // Save failures are swallowed, so callers get no signal that the file is
                        // missing or partial.
                        try {
                            FileUtil.saveToFile(body.byteStream(), File(file))
                        }catch (e:Exception){
                            //保存失败时忽略
                        }
                    }
                }
            }
        }
    }

    override fun onPostJob(
        context: Context,
        pageIndex: Int,
        taskId: String,
        result: ApiResponse<Any>?,
        params: Array<Any>?
    ) {
        super.onPostJob(context, pageIndex, taskId, result, params)

        // Only successful results from the four upload tasks get setJwtData applied to their own
        // data.
        if(result?.isSuccess == true){
            when(taskId) {
                TASK_UPLOAD_VIDEO_FILE,
                TASK_UPLOAD_IMAGE_FILE,
                TASK_UPLOAD_FILE_TO_SERVER ,
                TASK_UPLOAD_IMAGE_FILE_TO_SERVER-> {
                    result.setJwtData(result.data)
                }
            }
        }

    }

    override fun onDoJob(
        context: Context,
        pageIndex: Int,
        pageSize: Int,
        taskId: String,
        params: Array<Any>?
    ): Call<ApiResponse<Any>>? {
        // Only the two server-upload tasks produce a call. The deprecated tasks and the download
        // task return null.
        return when(taskId){
            TASK_UPLOAD_FILE_TO_SERVER, TASK_UPLOAD_IMAGE_FILE_TO_SERVER ->{
                startFileUpload<Call<ApiResponse<Any>>>((params?.get(0) as? UploadMediaInfo) ?: UploadMediaInfo("","","","",""))
            }
            else -> {
                null
            }
        }
    }

    /**
     * host, accessToken, filePath and signSecret are required. The remaining fields default so
     * that startFileUpload can fall back to a single chunk, index 1, and video type.
     */
    data class UploadMediaInfo(
            val host: String,
            val accessToken: String,
            val bucket: String?=null,
            var filePath: String,
            var signSecret:String
    ) {

        var timeStampSec: Long? = null
        var fileSize: Long? = null
        var chunkTotal: Int? = 1 //总分片
        var chunkIndex: Int? = 1//当前片 索引
        var fileAliasName: String? = null //文件别名 ，自动生成
        var needAttachmentInfo: Boolean? = false //也存服务器是否需要返回 媒体属性，主要是视频信息 时长 等
        var videoCoverPath: String? = null //视频封面本地路径
        var mediaDurationSec: Long? = null //视频时长 秒
        var pathUserId:String? = null

        var business:String? = null
        /**
         * The default of video means an info built directly, without a builder, uploads under the
         * video folder and media type.
         */
        var fileType:String? = FILE_TYPE_VIDEO

        companion object {

            const val FILE_TYPE_IMAGE = "image"
            const val FILE_TYPE_VIDEO = "video"
            const val FILE_TYPE_AUDIO = "audio"
            const val FILE_TYPE_FILE = "file"

            /**
             * Each builder stamps timeStampSec once, so both MD5 values in startFileUpload use the
             * same second. Each builder also fixes chunkTotal and chunkIndex to 1.
             */
            fun buildImageMediaInfo(
                host: String,
                accessToken: String,
                signSecret: String,
                bucket: String,
                file: String,
                business:String,
                fileAliasName: String?=null
            ):UploadMediaInfo{
                var info = UploadMediaInfo(host,accessToken,bucket, file,signSecret)
                info.business = business
                info.timeStampSec = System.currentTimeMillis() / 1000
                info.chunkTotal = 1
                info.chunkIndex = 1
                info.fileSize = FileUtil.getFileSize(file)
                var name = fileAliasName
                // The default alias has no extension. startFileUpload appends one, so
                // "android_<millis>" becomes "android_<millis>.png".
                if (name == null) {
                    name = "android_" + System.currentTimeMillis();
                }
                info.fileAliasName = name
                info.fileType = FILE_TYPE_IMAGE
                return info
            }
            fun buildAudioInfo(
                host: String,
                accessToken: String,
                signSecret: String,
                bucket: String,
                file: String,
                business:String,
                fileAliasName: String?=null
            ):UploadMediaInfo{
                var info = UploadMediaInfo(host,accessToken,bucket, file,signSecret)
                info.business = business
                info.timeStampSec = System.currentTimeMillis() / 1000
                info.chunkTotal = 1
                info.chunkIndex = 1
                info.fileSize = FileUtil.getFileSize(file)
                var name = fileAliasName
                if (name == null) {
                    name = "android_" + System.currentTimeMillis();
                }
                info.fileAliasName = name
                info.fileType = FILE_TYPE_AUDIO
                return info
            }
            fun buildFileInfo(
                host: String,
                accessToken: String,
                signSecret: String,
                bucket: String,
                file: String,
                business:String,
                fileAliasName: String?=null
            ):UploadMediaInfo{
                var info = UploadMediaInfo(host,accessToken,bucket, file,signSecret)
                info.business = business
                info.timeStampSec = System.currentTimeMillis() / 1000
                info.chunkTotal = 1
                info.chunkIndex = 1
                info.fileSize = FileUtil.getFileSize(info.filePath)
                var name = fileAliasName
                if (name == null) {
                    name = "android_" + System.currentTimeMillis();
                }
                info.fileAliasName = name
                info.fileType = FILE_TYPE_FILE
                return info
            }
            fun buildVideoMediaInfo(
                host: String,
                accessToken: String,
                signSecret: String,
                bucket: String,
                file: String,
                business:String?,
                totalChunk: Int,
                chunkIndex: Int,
                videoDuration: Long?=null,
                fileAliasName: String?=null
            ): UploadMediaInfo {
                // videoDuration is treated as milliseconds. A null or non-positive value is
                // replaced by the duration read from the file.
                var duration = videoDuration ?: 0L
                if(duration <= 0){
                    duration = FileUtil.getMediaFileDuration(File(file))
                }
                var info = UploadMediaInfo(host,accessToken,bucket, file,signSecret)
                info.business = business
                info.timeStampSec = System.currentTimeMillis() / 1000
                info.chunkTotal = totalChunk
                info.chunkIndex = chunkIndex
                info.fileSize = FileUtil.getFileSize(info.filePath)
                // Converts milliseconds to whole seconds by truncation, for example 65400 becomes
                // 65.
                info.mediaDurationSec = duration / 1000L
                var name = fileAliasName
                if (name == null) {
                    name = "android_" + System.currentTimeMillis();
                }
                info.fileAliasName = name
                info.fileType = FILE_TYPE_VIDEO
                return info
            }
        }
    }
}
