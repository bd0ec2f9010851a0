/*
 * Works like the compatibility variant but is built on DataMessageCallbackService. The base class
 * processes each data message first, and then the message is logged as JSON without being
 * forwarded any further.
 */
package com.taltarex.uniplugin.push.services

import android.content.Context
import com.heytap.msp.push.mode.DataMessage
import com.heytap.msp.push.service.DataMessageCallbackService
import com.taltarex.uniplugin.push.ChatUtil

/**
 * @Description: oppo推送接收服务：Android10及以上
 */

class OppoPushQService : DataMessageCallbackService() {

    override fun processMessage(context: Context?, message: DataMessage?) {
        super.processMessage(context, message)
        if (message != null && context != null) {
            ChatUtil.fileLog(context, "receiver oppo push message: ${ChatUtil.gson.toJson(message)}")
        }
    }
}
