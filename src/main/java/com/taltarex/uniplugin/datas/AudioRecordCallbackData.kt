/*
 * Carries one audio-recording callback event and serializes it to a JSON string through toString.
 */
package com.taltarex.uniplugin.datas

import org.json.JSONObject

class AudioRecordCallbackData {
    var type: Int? = null
    var msg: String? = null
    var progress: String? = null
    var filePath: String? = null
    var duration: Float? = null

    /**
     * type, msg and filePath always appear, with "" when null. progress and duration appear only
     * when they are set.
     */
    override fun toString(): String {
        val json = JSONObject()
        json.put("type", type ?: "")
        json.put("msg", msg ?: "")
        if (progress != null) {
            json.put("progress", progress)
        }
        json.put("filePath", filePath ?: "")
        if (duration != null) {
            json.put("duration", duration)
        }
        return json.toString()
    }
}
