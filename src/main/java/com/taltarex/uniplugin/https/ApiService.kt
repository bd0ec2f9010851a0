/*
 * Retrofit interface for file uploads and face endpoints; every method returns a Call that the
 * caller must execute or enqueue. Uploads are multipart, with the file sent in a single Part.
 * Credentials travel in headers: tenant-id, userToken and Authorization for the admin endpoints,
 * plus x-* metadata headers for the chunked local-server upload.
 */
package com.taltarex.uniplugin.https

import com.taltarex.uniplugin.datas.Attachment
import com.taltarex.uniplugin.datas.RequestFaceLogin
import com.taltarex.uniplugin.datas.UploadInfo

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url

interface ApiService {

    /**
     * This path has no leading slash, so Retrofit resolves it against the base URL's path; the
     * endpoints that start with a slash resolve from the host root instead.
     */
    @Multipart
    @POST("admin-api/infra/file/upload")
    fun uploadCallRecordFile(
        @Part file: MultipartBody.Part?,
        @Header("tenant-id") tenantId: Long?,
        @Header("userToken") userToken: String?,
        @Header("Authorization") apiToken: String?,
    ): Call<ApiResponse<Attachment>>?

    @Multipart
    @POST("/file/upload")
    fun uploadFileToLocalServer(
        @Header("x-bucket") bucket: String? = "vms",
        @Header("x-hash") hash: String?,
        @Header("x-chunk-total") chunkTotal: Int? = 1,
        @Header("x-chunk-index") chunkIndex: Int? = 1,
        @Header("x-file-size") fileSize: Long?,
        @Header("x-timestamp") timeStampSec: Long?,
        @Header("x-target") target: String?,
        @Header("x-filename") fileName: String? = null,
        @Header("x-business") business: String? = null,
        @Header("x-sign") sign: String?,
        @Header("x-attachment") requestAttachmentInfo: Int?,
        @Header("x-duration") videoDurationSec: Long?,
        @Part file: MultipartBody.Part?,
        @Header("Authorization") apiToken: String?
    ): Call<ApiResponse<UploadInfo?>?>?

    @POST("/admin-api/system/user/face/createUserFace")
    fun saveFaceCapture(
        @Header("tenant-id") tenantId: Long?, @Body req: RequestFaceLogin?,
        @Header("Authorization") apiToken: String?
    ): Call<ResponseBody?>?

    @POST
    fun checkFace(
        @Url url: String?,
        @HeaderMap headers: Map<String, *>?, @Body req: RequestFaceLogin?
    ): Call<ApiResponse<String>>?

    companion object {
        const val USER_AGREEMENT_URL = "agreement/user?from=home"
        const val PRIVACY_AGREEMENT_URL = "policy/privacy?from=home"
    }
}
