/*
 * Receives OPPO data messages through CompatibleDataMessageCallbackService. The base class
 * processes each message first, and then it is only logged as JSON; nothing is forwarded to
 * MessageHandle.
 */
package com.taltarex.uniplugin.push.services

import android.content.Context
import com.heytap.msp.push.mode.DataMessage
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService
import com.taltarex.uniplugin.push.ChatUtil

/**
 * @Description: oppo推送接收服务
 */
class OppoPushBelowQService : CompatibleDataMessageCallbackService() {

    override fun processMessage(context: Context?, message: DataMessage?) {
        super.processMessage(context, message)
        if (message != null && context != null) {
            ChatUtil.fileLog(context, "receiver oppo push message: ${ChatUtil.gson.toJson(message)}")
        }
    }
}
