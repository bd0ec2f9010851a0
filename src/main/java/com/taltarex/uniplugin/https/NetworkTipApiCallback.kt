/*
 * Base API callback that gates a request on network availability, showing a toast when the device
 * is offline. onPostDone is left empty for subclasses, and getResponseMessage chooses the text to
 * display.
 */
package com.taltarex.uniplugin.https

import android.content.Context

import com.taltarex.uniplugin.R
import com.taltarex.uniplugin.utils.AppToast
import com.taltarex.uniplugin.utils.NetworkUtil

abstract class NetworkTipApiCallback<T> : IApiCallback<T> {
    /**
     * The returned flag is the availability check itself; the toast is only a side effect shown
     * when the flag is false.
     */
    override fun onStart(context: Context, params: Array<Any>?): Boolean {
        val networkAvailable: Boolean = NetworkUtil.isNetworkAvailable(context.applicationContext)
        if (!networkAvailable) {
            AppToast.show(context.applicationContext, R.string.network_unavaible)
        }
        return networkAvailable
    }

    override fun onPostDone(
        context: Context,
        page: Int,
        response: T?
    ) {
        // do nothing
    }

    /**
     * Priority order: a failed response's non-empty message comes first, then the string resource,
     * then an empty string. A successful response's message is never used.
     */
    protected fun <T> getResponseMessage(
        context: Context?, stringId: Int,
        response: ApiResponse<T>? = null
    ): String {
        if (response != null && !response.isSuccess) {
            val msg: String? = response.message
            if (!msg.isNullOrEmpty()) {
                return response.message!!
            }
        }
        if (context != null) {
            val msg: String? = context.getString(stringId)
            if (msg != null) {
                return msg
            }
        }
        return ""
    }
}
