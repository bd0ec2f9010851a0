/*
 * Receives Xiaomi push SDK callbacks. When a notification arrives, its pass-through content is
 * turned into a command message by MessageHandle.buildCMDMessage and passed to
 * MessageHandle.handlePushMessage. A successful registration stores the returned token through
 * ChatMessageHelper under the "mi" platform key. Both paths do nothing without a context, and each
 * one writes a trace line through ChatUtil.fileLog.
 */
package com.taltarex.uniplugin.push.receiver

import android.content.Context
import android.util.Log
import com.taltarex.uniplugin.push.ChatConfigs
import com.taltarex.uniplugin.push.ChatMessageHelper
import com.taltarex.uniplugin.push.ChatUtil
import com.taltarex.uniplugin.push.MessageHandle
import com.taltarex.uniplugin.utils.FileUtil
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import java.io.File

/**
 * @Description: 小米推送接收器
 */
class MiPushReceiver : PushMessageReceiver() {

    /**
     * 通知栏消息到达回调
     */
    override fun onNotificationMessageArrived(context: Context?, message: MiPushMessage) {
        if (context != null) {
            ChatUtil.fileLog(context, message.toString())
            Log.e("MiPushReceiver", message.toString())
            // 透传消息内容字段
            val transMsgContent = message.content
            // Empty or missing content is skipped, and content that buildCMDMessage cannot turn
            // into a message yields null and is dropped as well.
            if (transMsgContent != null && transMsgContent.isNotEmpty()) {
                val socketMsg = MessageHandle.buildCMDMessage(transMsgContent)
                if (socketMsg != null) {
                    MessageHandle.handlePushMessage(context, socketMsg, null, true)
                }
            }
        }
    }

    /**
     * 监听小米推送 token 注册回调
     */
    override fun onReceiveRegisterResult(context: Context?, message: MiPushCommandMessage) {
        val command = message.command
        // Only the register command is handled: a result code of 0 means success, and any other
        // code is logged together with its reason.
        if ("register" == command) {
            if (message.resultCode == 0L) {
                var regToken: String? = null
                val arguments = message.commandArguments
                // The token is the first command argument; with no arguments it stays null, is not
                // stored, and is logged as "null".
                if (arguments.isNotEmpty()) {
                    regToken = arguments[0]
                }
                if (context != null) {
                    if (regToken != null) {
                        ChatMessageHelper.setPlatformPushDeviceId(context, "mi", regToken)
                    }
                    ChatUtil.fileLog(context, "mipush token: $regToken")
                }
                if (ChatConfigs.DEBUG && context != null) {
                    val file = File(context.getExternalFilesDir(null), "mi_token.txt")
                    FileUtil.saveToFile("token:$regToken", file)
                }
            } else {
                // 注册失败
                if (context != null) {
                    ChatUtil.fileLog(context, "mipush register fail: ${message.reason ?: ""}")
                }
            }
        }
    }
}
