/*
 * Receives Honor push callbacks. A new non-empty token is stored through ChatMessageHelper under
 * "honor" and logged, and when ChatConfigs.DEBUG is set it is also written to honor_token.txt. A
 * data message's payload is parsed by MessageHandle.buildCMDMessage and passed to
 * handlePushMessage.
 */
package com.taltarex.uniplugin.push.services

import android.text.TextUtils
import com.hihonor.push.sdk.HonorMessageService
import com.hihonor.push.sdk.HonorPushDataMsg
import com.taltarex.uniplugin.push.ChatConfigs
import com.taltarex.uniplugin.push.ChatMessageHelper
import com.taltarex.uniplugin.push.ChatUtil
import com.taltarex.uniplugin.push.MessageHandle
import com.taltarex.uniplugin.utils.FileUtil
import java.io.File

/**
 * @Description: 荣耀推送服务
 */
class HonorMsgService : HonorMessageService() {

    override fun onNewToken(pushToken: String?) {
        super.onNewToken(pushToken)
        if (pushToken != null && !TextUtils.isEmpty(pushToken)) {
            ChatMessageHelper.setPlatformPushDeviceId(this, "honor", pushToken)
            ChatUtil.fileLog(this, "honor push token: $pushToken")
            if (ChatConfigs.DEBUG) {
                val file = File(getExternalFilesDir(null), "honor_token.txt")
                FileUtil.saveToFile("token:$pushToken", file)
            }
        }
    }

    override fun onMessageReceived(msg: HonorPushDataMsg?) {
        if (msg != null) {
            ChatUtil.fileLog(this, "on receive honorPushMessage:", true)
            ChatUtil.fileLog(this,ChatUtil.gson.toJson(msg), true)
            // 透传消息字段
            val transMsgContent = msg.data
            if (transMsgContent != null) {
                val socketMsg = MessageHandle.buildCMDMessage(transMsgContent)
                if (socketMsg != null) {
                    MessageHandle.handlePushMessage(this, socketMsg, null, true)
                }
            }
        }
    }
}
