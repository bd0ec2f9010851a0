/*
 * Runs face validation as an API job: faceCheck and faceCaptureUploadImage pack a JSON parameter
 * string and an image into an argument array under a task id and pass it to loadData, and onDoJob
 * turns that array into a Retrofit call. For validation, the JSON supplies the request url and a
 * header object, the bitmap is sent as a base64 JPEG data URI, and a tenant-id header is copied
 * into the request body. For validation, any missing, mistyped or unparsable input leaves the call
 * null. onPostJob only defers to the base class.
 */
package com.taltarex.uniplugin.viewmodels

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils

import com.taltarex.uniplugin.datas.RequestFaceLogin
import com.taltarex.uniplugin.https.ApiResponse
import com.taltarex.uniplugin.https.ApiRetrofit
import com.taltarex.uniplugin.https.ApiService
import com.taltarex.uniplugin.utils.BitmapUtil

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call

class VMFaceLogin: ViewModelApiJob<ApiResponse<String>>() {
    companion object {
        const val TASK_FACE_CAPTURE_UPLOAD_IMAGE = "TASK_FACE_CAPTURE_UPLOAD_IMAGE"
        const val TASK_FACE_VALIDATE = "TASK_FACE_VALIDATE"
    }
    /**
     * The ids this job answers to; onDoJob matches on the same constants.
     */
    override fun getTaskIds(): Array<String> {
        return arrayOf(TASK_FACE_VALIDATE, TASK_FACE_CAPTURE_UPLOAD_IMAGE)
    }
    fun faceCaptureUploadImage(context: Context, httpParamsJsonStr: String, imagePath: String) {
        loadData(context, true, TASK_FACE_CAPTURE_UPLOAD_IMAGE, arrayOf<Any>(httpParamsJsonStr, imagePath))
    }
    fun faceCheck(context: Context, httpParamsJsonStr: String, bitmap: Bitmap) {
        loadData(context, true, TASK_FACE_VALIDATE, arrayOf<Any>(httpParamsJsonStr, bitmap))
    }


    /**
     * Expects params[0] to be the JSON parameter string and params[1] the image, a path string for
     * upload and a Bitmap for validation; a value of the wrong type is treated as absent.
     */
    override fun onDoJob(
        context: Context,
        pageIndex: Int,
        pageSize: Int,
        taskId: String,
        params: Array<Any>?
    ): Call<ApiResponse<String>>? {
        var call: Call<ApiResponse<String>>? =  null
        when (taskId) {
            TASK_FACE_CAPTURE_UPLOAD_IMAGE -> {
                val httpParamsJsonStr: String? = if (params != null && params[0] is String) params[0] as String else null
                if (httpParamsJsonStr != null) {
                    try {
                        val httpParams = JSONObject(httpParamsJsonStr)
                        val imagePath: String? = if (params != null && params[1] is String) params[1] as String else null
                        if (imagePath != null) {
                        }
                    } catch (e: JSONException) {
                    }
                }
            }
            TASK_FACE_VALIDATE -> {
                val httpParamsJsonStr: String? = if (params != null && params[0] is String) params[0] as String else null
                    if (httpParamsJsonStr != null) {
                        try {
                            val httpParams = JSONObject(httpParamsJsonStr)
                            val image: Bitmap? = if (params != null && params[1] is Bitmap) params[1] as Bitmap else null
                            if (image != null) {
                                val base64Image = BitmapUtil.bitmap2JpegBase64(image, true)
                                if (base64Image != null) {
                                    if (!TextUtils.isEmpty(base64Image)) {
                                        val header = buildHeaderMap(httpParams)
                                        val param = RequestFaceLogin()
                                        param.face = "data:image/jpeg;base64,$base64Image"
                                        // Header values keep their JSON types, so only a quoted
                                        // value such as "42" becomes tenantId 42L; an unquoted 42
                                        // or a non-numeric string leaves tenantId unset.
                                        val tenantId: String? = header["tenant-id"] as? String
                                        if (tenantId != null) {
                                            try {
                                                param.tenantId = tenantId.toLong()
                                            } catch (e: NumberFormatException) {
                                            }
                                        }
                                        val apiService: ApiService = ApiRetrofit(null).apiService
                                        call = apiService.checkFace(httpParams.optString("url"), header, param)
                                    }
                                }
                            }
                        } catch (e: JSONException) {
                        }
                    }

            }
        }
        return call
    }

    /**
     * Copies every key of the "header" entry into a map, with values as parsed. optString also
     * accepts a nested object by reading its text, so {"header":{"tenant-id":"7"}} maps tenant-id
     * to "7". A missing, empty or unparsable header yields an empty map.
     */
    private fun buildHeaderMap(params: JSONObject): Map<String, Any> {
        val header = HashMap<String, Any>()
        val headerParamStr: String? = params.optString("header")
        if (!TextUtils.isEmpty(headerParamStr)) {
            try {
                val headerMap = JSONObject(headerParamStr)
                val iterator: Iterator<String> = headerMap.keys()
                while (iterator.hasNext()) {
                    val k = iterator.next()
                    header.put(k, headerMap.get(k))

                }
            } catch (e: JSONException) {
            }
        }
        return header;
    }

    override fun onPostJob(
        context: Context,
        page: Int,
        taskId: String,
        result: ApiResponse<String>?,
        params: Array<Any>?
    ) {
        super.onPostJob(context, page, taskId, result, params)
    }
}
