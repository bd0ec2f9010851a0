/*
 * One page of a list, with its page number (default 1) and an optional total count.
 */
package com.taltarex.uniplugin.datas

import java.io.Serializable

class ListLiveData<T>(var list: List<T>?, var pageNum: Int = 1): Serializable{
    private var total: Int? = null

    fun setTotalNum(num: Int?) {
        total = num
    }

    fun getTotalNum(): Int? = total
}
