/*
 * Holds a push message's title, content and a JSON string in ext. Each ext accessor parses ext
 * anew and falls back to null, 0 or false when ext is null or cannot be parsed.
 */
package com.taltarex.uniplugin.push

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.HashMap

import org.json.JSONObject

class MessagePush : Serializable{
    var title: String? = null
        get() = field ?: ""

    var content: String? = null
        get() = field ?: ""

    var ext: String? = null
    /**
     * Gson maps the JSON key sub_title to this field.
     */
    @SerializedName("sub_title")
    private var subTitle: String? = null
    fun getFromUUId(): String? {
        return null
    }

    fun getMessageType(): String? {
        if (ext != null) {
            try {
                val mJsonExt = JSONObject(ext)
                // getString throws when the key is absent; the catch turns that into a null
                // result.
                return mJsonExt.getString("messageType")
            } catch (e: Exception) {
            }
        }
        return null
    }

    fun getMessageTime(): Long {
        if (ext != null) {
            try {
                val mJsonExt = JSONObject(ext)
                // A missing or non-numeric time yields 0, the same value as a null or unparsable
                // ext.
                return mJsonExt.optLong("time", 0L)
            } catch (e: Exception) {
            }
        }
        return 0L
    }

    fun isCmdPush(): Boolean {
        if (ext != null) {
            try {
                val mJsonExt = JSONObject(ext)
                // For example, {"type":"cmd"} gives true, while an absent type compares an empty
                // string and gives false.
                return mJsonExt.optString("type", "") == "cmd"
            } catch (e: Exception) {
            }
        }
        return false
    }

    fun getExtMap(): Map<String, Any>? {
        if (ext != null) {
            try {
                val mJsonExt = JSONObject(ext)
                val map: MutableMap<String, Any> = HashMap()
                val iterator = mJsonExt.keys()
                while (iterator.hasNext()) {
                    val next = iterator.next()
                    // Values are stored as org.json holds them, so nested objects and arrays stay
                    // JSONObject and JSONArray, and only top-level keys are copied.
                    map[next] = mJsonExt[next]
                }
                return map
            } catch (e: Exception) {
            }
        }
        return null
    }

    companion object {
        private const val serialVersionUID = 8338150395390096505L
    }
}
