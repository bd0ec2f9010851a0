/*
 * Receives vivo push SDK callbacks and routes each payload by how it arrived. A message reaching a
 * foreground app is handled at once through MessageHandle.handlePushMessage. A tapped notification
 * is only cached with MessageHandle.saveOfflinePushMessage for the current account. A new
 * registration id is stored through ChatMessageHelper under "vivo". In both message paths the
 * params map is serialized to JSON with ChatUtil.gson and parsed by buildCMDMessage, and a null at
 * any step drops the message silently.
 */
package com.taltarex.uniplugin.push.receiver

import android.content.Context
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver
import com.taltarex.uniplugin.AppProxy
import com.taltarex.uniplugin.SharedPref
import com.taltarex.uniplugin.push.ChatConfigs
import com.taltarex.uniplugin.push.ChatMessageHelper
import com.taltarex.uniplugin.push.ChatUtil
import com.taltarex.uniplugin.push.MessageHandle
import com.taltarex.uniplugin.utils.FileUtil
import java.io.File

/**
 * @Description: vivo推送接收器
 */
class VivoPushReceiver : OpenClientPushMessageReceiver() {

    /**
     * 应用在前台时消息到达回调
     */
    override fun onForegroundMessageArrived(msg: UPSNotificationMessage?) {
        super.onForegroundMessageArrived(msg)
        if (msg != null) {
            // This callback carries no context, so the application context from AppProxy is used;
            // if that is not set yet, the message is ignored.
            val context = AppProxy.appContext ?: return
            ChatUtil.fileLog(context, "on receive vivo PushMessage:")
            ChatUtil.fileLog(context, ChatUtil.gson.toJson(msg))
            val params = msg.params
            if (params != null) {
                val transMsgContent = ChatUtil.gson.toJson(params)
                if (transMsgContent != null) {
                    val socketMsg = MessageHandle.buildCMDMessage(transMsgContent)
                    if (socketMsg != null) {
                        MessageHandle.handlePushMessage(context, socketMsg, null, true)
                    }
                }
            }
        }
    }

    /**
     * 通知栏消息点击回调
     */
    override fun onNotificationMessageClicked(context: Context?, msg: UPSNotificationMessage?) {
        if (context != null) {
            ChatUtil.fileLog(context, "on vivo message clicked.")
            if (msg != null) {
                val params = msg.params
                if (params != null) {
                    val transMsgContent = ChatUtil.gson.toJson(params)
                    if (transMsgContent != null) {
                        val socketMsg = MessageHandle.buildCMDMessage(transMsgContent)
                        if (socketMsg != null) {
                            // 离线消息暂时缓存起来
                            val curAccountId = SharedPref.getCurAccountUUID(context, null)
                            if (curAccountId != null) {
                                MessageHandle.saveOfflinePushMessage(context, curAccountId, socketMsg)
                            }
                        }
                    }
                }
            }
        }
        // The base handler runs after caching, even when context or msg is null.
        super.onNotificationMessageClicked(context, msg)
    }

    /**
     * 监听推送 token 注册回调
     */
    override fun onReceiveRegId(context: Context?, regId: String?) {
        super.onReceiveRegId(context, regId)
        if (regId != null) {
            context?.let {
                ChatMessageHelper.setPlatformPushDeviceId(context, "vivo", regId)
                // Unlike the Xiaomi receiver, this one logs the token only when ChatConfigs.DEBUG
                // is set, and then also writes a copy to vivo_token.txt in the app's external
                // files directory.
                if (ChatConfigs.DEBUG) {
                    ChatUtil.fileLog(context, "vivo onReceiveRegId: $regId")
                    val file = File(context.getExternalFilesDir(null), "vivo_token.txt")
                    FileUtil.saveToFile("token:$regId", file)
                }
            }
        }
    }
}
