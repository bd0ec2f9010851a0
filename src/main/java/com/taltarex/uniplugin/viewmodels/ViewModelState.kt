/*
 * Keeps one MutableLiveData per task id so a page can track several tasks apart; observeState and
 * the full setDataSourceState create and store the entry on first use, while the state-only getter
 * and setter only touch an existing value.
 */
package com.taltarex.uniplugin.viewmodels

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.taltarex.uniplugin.datas.DataSourceResult
import com.taltarex.uniplugin.https.SourceLife

import java.util.Hashtable

import okhttp3.ResponseBody

open class ViewModelState<T> : ViewModel() {
    /**
     * 一个页面里可能会执行多式任务，网络请求，下载等为了兼容使用这样：
     */
    private val mState = Hashtable<String, MutableLiveData<DataSourceResult<T>>>()

    fun getDataSourceState(taskId:String):SourceLife?{
        // Null when the id is unknown or nothing was posted yet.
        return mState[taskId]?.value?.state ?: null
    }

    fun setDataSourceState(taskId:String,state:SourceLife){
        val result = mState[taskId]?.value
        // Changes the state in place without setting value, so observers are not notified.
        result?.let { it.state = state }
    }

    /**
     * 观察页面状态
     */
    protected fun observeState(
        taskId:String,lifecycleOwner: LifecycleOwner,
        observer: Observer<DataSourceResult<T>>
    ) {
        (mState[taskId] ?: MutableLiveData()).apply {
            mState[taskId]=this
            observe(lifecycleOwner, observer)
        }
    }
    /**
     * 设置页面状态
     */
    fun setDataSourceState(
        taskId:String,
        state: SourceLife, pageIndex: Int,params:Array<out Any?>?=null, responseData: T?,downloadResult: ResponseBody?=null
    ) {
        (mState[taskId] ?: MutableLiveData()).apply {
            mState[taskId]=this
            // Setting value notifies active observers, so it must run on the main thread.
            value=DataSourceResult(taskId,state, pageIndex,params, responseData,downloadResult)
        }
    }
}
