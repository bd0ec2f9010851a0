/*
 * Contract for a serializable attachment that exposes its addresses, its media size and a
 * preferred usable URL.
 */
package com.taltarex.uniplugin.datas

import java.io.Serializable

interface IAttachment : Serializable {
    fun getUrl(): String?
    fun getStore(): String?
    fun setMediaSize(width:Int, height:Int)
    fun getMediaSize(): IntArray
    fun getValidUrl() : String?
}
