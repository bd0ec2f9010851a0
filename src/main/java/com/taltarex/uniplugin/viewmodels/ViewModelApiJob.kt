/*
 * Runs paged network requests and file downloads that are kept apart by taskId, and keeps each
 * task's last loaded page, has-more flag and last stored params in three hashtables. loadData
 * works out a page number and hands it to loadPageData, which blocks a repeat load, marks the task
 * LOADING, stores the params and starts an ApiWorker with the page index, the task id and
 * optionally a per-call params array. The worker's hooks read those three positions back, call the
 * subclass hooks (beforeJob, onDoJob, onJobDone, onPostJob), and in onDone update the paging
 * tables before publishing a RESULT state.
 */
package com.taltarex.uniplugin.viewmodels

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.taltarex.uniplugin.datas.DataSourceResult
import com.taltarex.uniplugin.datas.ListLiveData
import com.taltarex.uniplugin.https.ApiResponse
import com.taltarex.uniplugin.https.ServerApiJob
import com.taltarex.uniplugin.https.SourceLife
import com.taltarex.uniplugin.utils.NetworkUtil
import java.util.Hashtable
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response

/**
 * 网络访问viewmodel，可以有多个状态不同的相同任务独立请求，每个请求对应一个taskId，用于区分任务
 * 用于管理网络请求任务的分页数据，异步请求相互独立执行互不影响，提供分页功能实现，分页采用页索引实现和是否还有更多的参数，提供分页ViewModel接口抽象实现。
 */

abstract class ViewModelApiJob<T : Any> : ViewModelState<T>() {

    private val Tag = ViewModelApiJob::class.java.simpleName
    /**
     * Holds the last page index that returned a non-empty list for each task; loadData adds one to
     * it to get the next page.
     */
    private var mCurrentPage: Hashtable<String, Int> = Hashtable<String, Int>()
    /**
     * Set in ApiWorker.onDone from the size of the page that came back, and read by loadNextPage
     * and hasMoreData.
     */
    private var mHasMore: Hashtable<String, Boolean> = Hashtable<String, Boolean>()
    /**
     * Holds the last params stored for each task; every worker hook falls back to it when the call
     * carried no params array of its own.
     */
    private var mRealParams: Hashtable<String, Array<Any>> = Hashtable<String, Array<Any>>()

    /**
     * Gives the ids that observeState(lifecycleOwner, observer) subscribes to; a null result
     * subscribes to nothing.
     */
    protected abstract fun getTaskIds():Array<String>?
    /**
     * 加载数据
     * @param context 上下文
     * @param isRefresh 是否刷新
     * @param taskId 任务ID
     * @param params 参数
     */
    fun loadData(context:Context, isRefresh:Boolean, taskId:String, params:Array<Any>? = null, enableMultiRequest:Boolean? = false) {
        // For example, a refresh gives 1, a stored page 3 gives 4, and a task with no stored page
        // gives 2, because the missing entry counts as page 1.
        val pageNum = if(isRefresh) 1 else (mCurrentPage.get(taskId)?:1) + 1

        loadPageData(context, pageNum, taskId, params, enableMultiRequest)
    }

    /**
     * 加载数据
     * @param context 上下文
     * @param pageNum 分页参数
     * @param taskId 任务ID
     * @param params 参数
     */
    fun loadPageData(context:Context, pageNum:Int, taskId: String, params:Array<Any>? = null, enableMultiRequest:Boolean? = false) {
        val state = getDataSourceState(taskId)
        // A null enableMultiRequest does not equal false, so it acts like true: the loading guard
        // is skipped, LOADING is not set here, and the params travel with the worker.
        if (state == SourceLife.LOADING && enableMultiRequest == false) {//同一任务已在加载中时不重复请求
            return
        }

        if(enableMultiRequest == false) {
            setDataSourceState(taskId, SourceLife.LOADING)
        }

        if(enableMultiRequest == false) {
            if (params != null) {
                // Null params leave the task's earlier stored params in place, so later pages
                // reuse them.
                mRealParams.put(taskId, params)
            }
            ApiWorker(context.applicationContext).startJob(pageNum, taskId)
        } else {
            // In multi-request mode the params go to the worker as its third argument and
            // mRealParams is left unchanged.
            ApiWorker(context.applicationContext).startJob(pageNum, taskId, params)
        }
    }

    /**
     * Always asks for page 1 and does not set LOADING itself; ApiWorker.beforeDownload sets
     * LOADING or CANCELED.
     */
    fun download(context:Context, taskId: String, params:Array<Any>? = null) {
        val state = getDataSourceState(taskId)
        if (state == SourceLife.LOADING) {//同一任务已在加载中时不重复请求
            return
        }
        if (params != null) {
            mRealParams.put(taskId, params)
        }
        ApiWorker(context.applicationContext).download(1, taskId)
    }

    fun<T> getParams(taskId: String, index:Int): T {
        val params = mRealParams.get(taskId)
        // Gives null, cast to T, when the task has no stored params or the index is outside 0
        // until size.
        return if(params != null && index >= 0 && index < params.size) (params[index]?:null) as T else null as T
    }

    fun loadNextPage(context: Context, taskId: String) {
        val state = getDataSourceState(taskId)
        if (state == SourceLife.LOADING) {//同一任务已在加载中时不重复请求
            return
        }

        // Only continues when the last onDone marked the task as having more; it then uses the
        // stored params and the single-request path.
        if(mHasMore.get(taskId)?:false) {
            loadData(context, false, taskId, mRealParams.get(taskId))
        }
    }

    open fun getMoreDataId(): String {
        // Default task id, used by the worker when its params carry no String at index 1, and used
        // by hasMoreData.
        return this.javaClass.simpleName
    }

    open fun hasMoreData(): Boolean {
        val id = getMoreDataId()
        // Reads the flag only for the default id from getMoreDataId, not for other task ids.
        return mHasMore.get(id)?:false
    }

    /**
     * 修正HasMore
     * @param moreData 原始数据
     * @param taskId 任务id
     * @param result 响应结果
     */
    protected open fun fixHasMoreData(moreData:Hashtable<String, Boolean>, taskId:String, result:T?, pageSize:Int) {

    }

    fun observeState(lifecycleOwner: LifecycleOwner, observer: Observer<DataSourceResult<T>>) {
        getTaskIds()?.let {
            for(id in it) {
                // The same observer is attached to every task id, so it gets results from all of
                // them.
                observeState(id, lifecycleOwner, observer)
            }
        }
    }

    /**
     * 任务之前的执行
     * @param pageIndex 页索引
     * @param taskId 任务ID
     * @param params 其它参数
     */
    protected open fun beforeJob(context:Context, pageIndex:Int, taskId:String, params:Array<Any>?): Boolean {
        // A false result makes the worker set the task to CANCELED instead of LOADING.
        return NetworkUtil.isNetworkConnected(context)
    }

    /**
     * 任务执行
     * @param pageIndex 页索引
     * @param taskId 任务ID
     * @param params 其它参数
     */
    protected abstract fun onDoJob(context:Context, pageIndex:Int, pageSize:Int, taskId:String, params:Array<Any>?): Call<T>?

    protected open fun onDownload(context:Context, taskId:String, params:Array<Any>?): Call<ResponseBody>? {
        // With the default null call there is no download request for the task.
        return null
    }

    /**
     * 任务执行完
     * @param pageIndex 页索引
     * @param taskId 任务ID
     * @param result 结果
     * @param params 其它参数
     */
    protected open fun onJobDone(context:Context, pageIndex:Int, taskId:String, result:T?, params:Array<Any>?) {

    }

    /**
     * 任务结果后处理
     * @param pageIndex 页索引
     * @param taskId 任务ID
     * @param result 结果
     * @param params 其它参数
     */
    protected open fun onPostJob(context:Context, pageIndex:Int, taskId:String, result:T?, params:Array<Any>?) {

    }

    /**
     * Runs before the RESULT state with the response body is published; an exception here
     * publishes RESULT without the body.
     */
    protected open fun onDownloadComplete(context:Context, taskId:String, result:Response<ResponseBody>?, params:Array<Any>?) {

    }

    protected open fun onPostDownload(context:Context, taskId:String, result:Response<ResponseBody>?, params:Array<Any>?) {

    }

    open fun getPageSize(taskId:String, params:Array<Any>?):Int {
        // Also sets the has-more threshold in onDone: a page holding at least this many items
        // counts as having more.
        return 20
    }

    /**
     * 获取测试数据
     */
    protected open fun getTestData(context: Context, taskId: String, pageIndex: Int): Response<T>? {
        // Used only when forceTestData returns true for the task.
        return null
    }

    /**
     * 获取是否使用测试数据，默认不使用
     */
    open fun forceTestData(taskId: String): Boolean {
        return false
    }

    /**
     * 失败重试次数
     */
    protected open fun getFailRetryTime(taskId:String)=1

    /**
     * 执行分页请求与下载的任务，参数依次为页索引、任务ID、可选的请求参数
     */
    inner class ApiWorker(context: Context): ServerApiJob<T>(context) {

        override fun beforeDownload(context: Context, params: Array<Any>?): Boolean {
            // Reads the params array by position: index 0 is the page, index 1 the task id, index
            // 2 an optional params array.
            val pageIndex = params?.get(0) as? Int ?:1
            val taskId = params?.get(1) as? String ?: getMoreDataId()

            // A per-call params array at index 2 takes precedence over the task's stored params.
            val t = if (params != null && params.size > 2 && params[2] is Array<*>) params[2] as? Array<Any> else null
            val ready = beforeJob(context, pageIndex, taskId, t ?:mRealParams[taskId])
            if(!ready) {
                setDataSourceState(taskId, SourceLife.CANCELED, pageIndex, t ?:mRealParams.get(taskId), null)
            } else {
                setDataSourceState(taskId, SourceLife.LOADING, pageIndex, t ?:mRealParams.get(taskId), null)
            }
            return ready
        }

        protected override fun isJobReady(context: Context, params: Array<Any>?): Boolean {
            // Reads page and task id through getParam, using the same positions as the params
            // array.
            val pageIndex = getParam(0) as Int? ?:1
            val taskId = getParam(1) as String? ?: getMoreDataId()

            val t = if (params != null && params.size > 2 && params[2] is Array<*>) params[2] as? Array<Any> else null
            val ready = beforeJob(context, pageIndex, taskId, t ?:mRealParams[taskId])
            if(!ready) {
                // Marks the task CANCELED when beforeJob refuses, so observers see the request was
                // not sent.
                setDataSourceState(taskId, SourceLife.CANCELED, pageIndex, t ?:mRealParams.get(taskId), null)
            } else {
                setDataSourceState(taskId, SourceLife.LOADING, pageIndex, t ?:mRealParams.get(taskId), null)
            }
            return ready
        }

        override fun forceTestData(): Boolean {
            // Finds the task id the same way as the other hooks, with the default id as fallback.
            val taskId = getParam(1) as String? ?: getMoreDataId()
            return this@ViewModelApiJob.forceTestData(taskId)
        }

        override fun onDownload(context: Context, params: Array<Any>?): Call<ResponseBody>? {
            val taskId = params?.get(1) as? String ?: getMoreDataId()
            val t = if (params != null && params.size > 2 && params[2] is Array<*>) params[2] as? Array<Any> else null
            // Passes the resolved task id and params to the outer onDownload, which returns null
            // unless overridden.
            return this@ViewModelApiJob.onDownload(context, taskId, t ?:mRealParams[taskId])
        }

        override fun onDoingJob(context: Context, params: Array<Any>?): Call<T>? {
            val pageIndex = getParam(0) as Int? ?:1
            val taskId = getParam(1) as String? ?: getMoreDataId()

            val t = if (params != null && params.size > 2 && params[2] is Array<*>) params[2] as? Array<Any> else null
            // The page size comes from the same resolved params that go to onDoJob.
            return onDoJob(context, pageIndex, getPageSize(taskId, t ?:mRealParams[taskId]), taskId, t ?:mRealParams[taskId])
        }

        protected override fun onPostDownload(context: Context, response: Response<ResponseBody>?, params: Array<Any>?) {
            val taskId = params?.get(1) as? String ?: getMoreDataId()
            val t = if (params != null && params.size > 2 && params[2] is Array<*>) params[2] as? Array<Any> else null
            this@ViewModelApiJob.onPostDownload(context, taskId, response, t ?:mRealParams[taskId])
        }

        override fun onPostDone(context: Context, result: T?) {
            val pageIndex = getParam(0) as Int? ?:1
            val taskId = getParam(1) as String? ?: getMoreDataId()

            // The local params shadows the worker's params property, so p keeps the property value
            // before it is narrowed to the array at index 2.
            val p = params
            val params = if (p != null && p.size > 2 && p[2] is Array<*>) p[2] as? Array<Any> else null
            try {
                super.onPostDone(context, result)
                onPostJob(context, pageIndex, taskId, result, params ?:mRealParams[taskId])
            } catch (e:Exception) {
                // If the parent hook or onPostJob throws, RESULT is published with no result.
                setDataSourceState(taskId,
                    SourceLife.RESULT, pageIndex, params ?:mRealParams.get(taskId), null)
            }
        }

        override fun onGetTestData(context: Context): Response<T>? {
            val taskId = getParam(1) as String? ?: getMoreDataId()
            val pageIndex = getParam(0) as Int? ?:1
            // Passes the page index and task id to getTestData in the order the outer method
            // expects.
            return getTestData(context, taskId, pageIndex)
        }

        override fun onDownloadComplete(context: Context, result:Response<ResponseBody>?, params: Array<Any>?) {
            // Reads page and task id straight from the params argument rather than through
            // getParam.
            val pageIndex = params?.get(0) as? Int ?:1
            val taskId = params?.get(1) as? String ?: getMoreDataId()

            val paramss = if (params != null && params.size > 2 && params[2] is Array<*>) params[2] as? Array<Any> else null
            try {
                this@ViewModelApiJob.onDownloadComplete(context, taskId, result, paramss ?:mRealParams[taskId])

                // Publishes the response body along with RESULT once the outer hook has finished
                // without an exception.
                setDataSourceState(taskId, SourceLife.RESULT, pageIndex, paramss ?:mRealParams.get(taskId), null, result?.body())
            } catch (e:Exception) {
                setDataSourceState(taskId, SourceLife.RESULT, pageIndex, paramss ?:mRealParams.get(taskId), null)
            }
        }

        override fun onDone(context: Context, result:T?) {
            val pageIndex = getParam(0) as Int? ?:1
            val taskId = getParam(1) as String? ?: getMoreDataId()

            val p = params
            val params = if (p != null && p.size > 2 && p[2] is Array<*>) p[2] as? Array<Any> else null
            try {
                // The parent's onDone runs first, before paging is updated or any state is
                // published.
                super.onDone(context, result)
                //需要修正MoreData,业务参数也可能需要修正
                val pageSize = getPageSize(taskId, params ?:mRealParams[taskId])
                // Only ApiResponse results update the page and has-more tables; other results go
                // straight to onJobDone.
                if (result is ApiResponse<*>) {
                    if (result.data != null) {
                        val jsonData = result?.data
                        when (jsonData) {
                            is ListLiveData<*> -> {
                                val hasData = jsonData?.list?.isNotEmpty()?:false
                                if(hasData) {
                                    // The page index is kept only when the list is non-empty, so
                                    // an empty page 3 leaves page 2 stored.
                                    mCurrentPage[taskId] = pageIndex
                                }
                                // Writes the requested page index into the returned list data.
                                jsonData.pageNum = pageIndex
                                // With pageSize 20, a successful page of 20 items gives true and a
                                // page of 15 gives false; a failed response or a pageSize of 0
                                // always gives false.
                                mHasMore.put(taskId, if (result.isSuccess && hasData && pageSize > 0) (jsonData?.list?.size?:0 >= pageSize) else false)
                            }
                            is List<*> -> {
                                val hasData = jsonData.isNotEmpty()
                                if(hasData) {
                                    mCurrentPage[taskId] = pageIndex
                                }
                                // Plain lists follow the same rule as ListLiveData, but there is
                                // no page number to write into them.
                                mHasMore.put(taskId, result.isSuccess && hasData && pageSize > 0 && jsonData?.size?:0 >= pageSize)
                            }
                        }
                    }

                    // This check runs after the data check, so when both data and JWT data hold
                    // lists, the JWT values overwrite the paging entries.
                    if (result.getJwtData<Any>() != null) {
                        val jsonData = result?.getJwtData<Any>()
                        when (jsonData) {
                            is ListLiveData<*> -> {
                                val hasData = jsonData?.list?.isNotEmpty()?:false
                                if(hasData) {
                                    mCurrentPage[taskId] = pageIndex
                                }
                                jsonData.pageNum = pageIndex
                                mHasMore.put(taskId, if (result.isSuccess && hasData && pageSize > 0) (jsonData?.list?.size?:0 >= pageSize) else false)
                            }
                            is List<*> -> {
                                val hasData = jsonData.isNotEmpty()
                                if(hasData) {
                                    mCurrentPage[taskId] = pageIndex
                                }
                                mHasMore.put(taskId, result.isSuccess && hasData && pageSize > 0 && jsonData?.size?:0 >= pageSize)
                            }
                        }
                    }

                    // Receives the live mHasMore table, so a subclass can change the flag after
                    // the size rule has set it.
                    fixHasMoreData(mHasMore, taskId, result, pageSize)
                }

                //对结果再加工
                onJobDone(context, pageIndex, taskId, result, params ?:mRealParams[taskId])
                // RESULT carries the result only after onJobDone finishes; if anything throws,
                // RESULT goes out with null, and mHasMore may already have changed.
                setDataSourceState(taskId, SourceLife.RESULT, pageIndex, params ?:mRealParams.get(taskId), result)
            } catch (e:Exception) {
                setDataSourceState(taskId, SourceLife.RESULT, pageIndex, params ?:mRealParams.get(taskId), null)
            }
        }

        override fun getRetryTimes(): Int {
            val taskId = getParam(1) as String? ?: getMoreDataId()
            // The retry count comes from the subclass for each task, with 1 as the default.
            return getFailRetryTime(taskId)
        }
    }
}
