/*
 * Wraps the outcome of one data task: its id, lifecycle state, page index and call parameters,
 * plus either parsed response data or a raw download body.
 */
package com.taltarex.uniplugin.datas

import com.taltarex.uniplugin.https.SourceLife
import okhttp3.ResponseBody

class DataSourceResult<T>(
        val taskId:String,
        var state: SourceLife = SourceLife.CANCELED,
        val pageIndex: Int? = 1,
        private var params: Array<out Any?>?,
        val responseData:T? = null,
        val downloadResult:ResponseBody? = null
) {
    /**
     * Returns null when params is null or the index is out of range. The cast is unchecked because
     * q is erased.
     */
    fun<q> getParams(index:Int): q? {
        return if (params != null && index in params!!.indices) {
            (params!![index] as? q)
        }
        else{
            null
        }
    }
}
