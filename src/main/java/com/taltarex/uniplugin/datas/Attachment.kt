/*
 * Holds one file's plain URL, store address, original name, type string and loosely typed media
 * dimensions, and implements IAttachment. getValidUrl prefers the store address over the plain
 * URL. getMediaSize turns the dimension fields into ints. getFileIcon picks a drawable from
 * objType and needs AppProxy.appContext to be set.
 */
package com.taltarex.uniplugin.datas

import android.graphics.drawable.Drawable
import android.text.TextUtils
import com.taltarex.uniplugin.AppProxy
import com.taltarex.uniplugin.R

open class Attachment : IAttachment {
    private var store : String? = null
    private var url : String? = ""
    val filename : String = ""
    val rawUrl:String?
        get() {
            return url
        }
    val rawStore:String?
        get() {
            return store
        }
    private var originalName:String? = null
    val objType : String? = ""
    private var bucket:String? = null
    /**
     * Dimensions are typed Any? so they can hold either a String or an Int, and getMediaSize
     * normalizes both.
     */
    private var videoWidth:Any? = null
    private var videoHeight:Any? = null
    private var videoDuration:Any? = null
    private var snapshotWidth:Any? = null
    private var snapshotHeight:Any? = null
    private var snapshotImage:Attachment? = null

    open val snapshotAttachment : Attachment?
        get() = snapshotImage

    fun getOriginalName(): String = originalName ?: ""

    fun setUrl(url: String?) {
        this.url = url
    }

    override fun getUrl(): String? = url

    /**
     * Despite the parameter name, this sets the store address, not url.
     */
    fun setStore(url: String?) {
        store = url
    }

    override fun getStore(): String? = store

    override fun setMediaSize(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
    }

    override fun getMediaSize(): IntArray {
        // Strings are parsed and Ints are used as they are. Null, other types and unparseable
        // strings all become 0, so "720" gives 720 while "720px" or 720.0 gives 0.
        val width = when(videoWidth) {
            null->0
            is String->{
                try {
                    (videoWidth as String).toInt()
                } catch (e: NumberFormatException) {
                    0
                }
            }
            is Int-> videoWidth as Int
            else -> 0
        }
        val height = when(videoHeight) {
            null->0
            is String->{
                try {
                    (videoHeight as String).toInt()
                } catch (e: NumberFormatException) {
                    0
                }
            }
            is Int-> videoHeight as Int
            else -> 0
        }

        return intArrayOf(width,height)
    }

    /**
     * Returns store if it is non-empty, else url if it is non-empty, else null. Empty strings
     * count as absent, so the default url of "" yields null.
     */
    override fun getValidUrl(): String? {
        if (!TextUtils.isEmpty(getStore())) {
            return getStore()
        }
        return if (!TextUtils.isEmpty(getUrl())) {
            getUrl()
        } else {
            null
        }
    }

    fun getFileIcon() : Drawable? {
        // Returns null when the app context has not been set.
        val context = AppProxy.appContext ?: return null
        // Checks run in order and match case-insensitively anywhere in objType, so "DOCX" gets the
        // doc icon, and a type containing both "doc" and "pdf" also gets the doc icon. A null or
        // unmatched type falls through to the generic file icon.
        return when {
            objType?.contains("doc",true) == true -> {
                context.getDrawable(R.drawable.ic_doc)
            }
            objType?.contains("pdf",true) == true -> {
                context.getDrawable(R.drawable.ic_pdf)
            }
            objType?.contains("xls",true) == true -> {
                context.getDrawable(R.drawable.ic_excel)
            }
            else -> context.getDrawable(R.drawable.ic_attachment_file)
        }
    }
}
