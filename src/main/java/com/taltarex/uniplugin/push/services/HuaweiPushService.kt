/*
 * Receives HMS push callbacks. A new non-empty token is stored through ChatMessageHelper under
 * "huawei" and logged. A data message's key-value map is serialized to JSON, parsed by
 * MessageHandle.buildCMDMessage and passed to handlePushMessage, and a null at any step drops the
 * message.
 */
package com.taltarex.uniplugin.push.services

import android.content.Context
import android.text.TextUtils
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.common.ApiException
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage
import com.huawei.hms.utils.Util
import com.taltarex.uniplugin.push.ChatConfigs
import com.taltarex.uniplugin.push.ChatMessageHelper
import com.taltarex.uniplugin.push.ChatUtil
import com.taltarex.uniplugin.push.MessageHandle
import com.taltarex.uniplugin.utils.FileUtil
import java.io.File

/**
 * @Description: 华为推送服务
 */
class HuaweiPushService : HmsMessageService() {

    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        if (token != null && !TextUtils.isEmpty(token)) {
            ChatMessageHelper.setPlatformPushDeviceId(this, "huawei", token)
            ChatUtil.fileLog(this, "huawei push token: $token")
            // The debug copy of the token goes to huawei_token.txt in the app-specific external
            // files directory.
            if (ChatConfigs.DEBUG) {
                val file = File(getExternalFilesDir(null), "huawei_token.txt")
                FileUtil.saveToFile("token:$token", file)
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage?) {
        if (message != null) {
            ChatUtil.fileLog(this, "on receive hwPushMessage:", true)
            // The whole RemoteMessage is serialized with Gson for the log before its payload is
            // checked.
            ChatUtil.fileLog(this, ChatUtil.gson.toJson(message), true)
            // 拿到key-value
            // 透传消息字段
            val data = message.dataOfMap
            if (data != null) {
                // The map is re-encoded as a JSON object string, so it reaches buildCMDMessage in
                // the same form as the vivo params; a message without a data map is ignored.
                val transMsgContent = ChatUtil.gson.toJson(data)
                if (transMsgContent != null) {
                    val socketMsg = MessageHandle.buildCMDMessage(transMsgContent)
                    if (socketMsg != null) {
                        MessageHandle.handlePushMessage(this, socketMsg, null, true)
                    }
                }
            }
        }
    }

    companion object {

        private fun deleteToken(context: Context, appId: String) {
            if (!Util.isEMUI()) {
                return
            }
            object : Thread() {
                override fun run() {
                    try {
                        HmsInstanceId.getInstance(context).deleteToken(appId, "HCM")
                    } catch (e: ApiException) {
                        // 删除失败时忽略
                    }
                }
            }.start()
        }
    }
}
