/*
 * Runs a Retrofit call on an ApiRunnable worker through template hooks: subclasses supply the Call
 * and receive results through overridable methods. startJob checks isJobReady, gets the Call from
 * onDoingJob, executes it synchronously, and passes the body to onPostDone; the worker's
 * completion result then goes to onDone. download follows the same shape with beforeDownload,
 * onDownload, onPostDownload and onDownloadComplete. Retry counts come from getRetryTimes. Only
 * startJob stores its worker, so setParams, getParam and params see the last started job and hold
 * nothing before the first one.
 */
package com.taltarex.uniplugin.https

import android.content.Context

import com.taltarex.uniplugin.utils.NetworkUtil

import java.io.IOException

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response

open class ServerApiJob<Type>(private val mContext: Context) {
    /**
     * Set only by startJob; the download worker stays local, so setParams and getParam cannot
     * reach it.
     */
    private var mWorker: ApiRunnable<Type>? = null
    /**
     * Default gate is a connected network; override this to add further preconditions.
     */
    protected open fun isJobReady(context: Context, params: Array<Any>?): Boolean {
        return NetworkUtil.isNetworkConnected(context)
    }

    fun download(vararg params: Any?) {
        // The worker starts with an empty parameter array, and the caller's parameters are
        // attached below before start().
        val w: ApiRunnable<Response<ResponseBody>?> =
            object : ApiRunnable<Response<ResponseBody>?>(arrayOf<Any?>()) {
                protected override fun onStart(): Boolean {
                    return beforeDownload(mContext, getParams())
                }

                @Throws(IOException::class)
                override fun call(): Response<ResponseBody>? {
                    val call: Call<ResponseBody>? = onDownload(mContext, getParams())
                    val response: Response<ResponseBody>? =
                        if (null != call) call.execute() else null
                    onPostDownload(
                        mContext,
                        response,
                        getParams()
                    )
                    return response
                }

                override fun onComplete(result: Response<ResponseBody>?) {
                    onDownloadComplete(
                        mContext,
                        result,
                        getParams()
                    )
                }

                protected override fun getRetryNum(): Int {
                    return this@ServerApiJob.getRetryTimes()
                }
            }
        // Parameters are attached before start() so the hooks read the caller's values through
        // getParams().
        w.setParams(params)
        w.start()
    }

    protected open fun getRetryTimes(): Int {
        return BaseApi.FAILURE_RETRY_TIMES
    }

    open fun onDownload(
        context: Context,
        params: Array<Any>?
    ): Call<ResponseBody>? {
        return null
    }

    open fun onDoingJob(context: Context, params: Array<Any>?): Call<Type>? {
        return null
    }

    protected open fun beforeDownload(
        context: Context,
        params: Array<Any>?
    ): Boolean {
        return NetworkUtil.isNetworkConnected(context)
    }

    protected open fun onDownloadComplete(
        context: Context,
        result: Response<ResponseBody>?, params: Array<Any>?
    ) {
        // do nothing
    }

    protected open fun onPostDownload(
        context: Context,
        response: Response<ResponseBody>?, params: Array<Any>?
    ) {
        // do nothing
    }

    fun startJob(vararg params: Any?) {
        val cp: ApiRunnable<Type> = object : ApiRunnable<Type>(arrayOf<Any?>()) {
            protected override fun onStart(): Boolean {
                return isJobReady(mContext, getParams())
            }

            @Throws(IOException::class)
            override fun call(): Type? {
                val call: Call<Type>? = onDoingJob(mContext, getParams())
                val response: Response<Type>? = if (null != call) call.execute() else null
                // An executed response with a non-2xx code has a null body, so onPostDone and the
                // returned result both see null.
                val result: Type? = (response ?: exceptionResult).body()
                // onPostDone runs inside call(), before the result is returned to the worker.
                onPostDone(mContext, result)
                return result
            }

            override fun onComplete(result: Type?) {
                onDone(mContext, result)
            }

            protected override fun getRetryNum(): Int {
                return this@ServerApiJob.getRetryTimes()
            }
        }
        mWorker = cp
        cp.setParams(params)
        cp.start()
    }

    protected open fun forceTestData(): Boolean {
        return false
    }

    protected open fun onGetTestData(context: Context): Response<Type>? {
        return null
    }

    protected open fun onPostDone(context: Context, response: Type?) {
        // do nothing
    }

    protected open fun onDone(context: Context, result: Type?) {
        // do nothing
    }

    /**
     * Has no effect before startJob; after that it replaces the parameters of the last started
     * job.
     */
    fun setParams(params: Array<Any>?) {
        mWorker?.setParams(params)
    }

    private val exceptionResult: Response<Type>
        private get() = Response.error<Type>(-1, null)

    /**
     * Returns null when no job has been started or when the slot holds null. The cast is
     * unchecked, so a wrong T only fails at the caller.
     */
    fun <T> getParam(index: Int): T? {
        val w: ApiRunnable<Type>? = mWorker
        if (null != w) {
            val result: Any? = w.getParam(index)
            return if (null != result) {
                result as T?
            } else null
        }
        return null
    }

    /**
     * Null until startJob has run at least once.
     */
    val params: Array<Any>?
        get() {
            return mWorker?.getParams()
        }

}
