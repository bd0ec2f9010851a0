/*
 * Saves push payloads carried by the launching or re-delivered Intent as offline messages for the
 * current account. Both onCreate and onNewIntent pass their Intent through
 * handleOfflinePushMessage before calling the base class, so the message is stored before the base
 * entry activity handles that Intent.
 */
package cn.com.velvitor.aicloud

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import com.taltarex.uniplugin.SharedPref
import com.taltarex.uniplugin.push.ChatUtil
import com.taltarex.uniplugin.push.MessageHandle
import com.taltarex.uniplugin.push.MessagePush
import com.xiaomi.mipush.sdk.MiPushMessage
import io.dcloud.PandoraEntry
import org.json.JSONObject

class MainActivity : PandoraEntry() {

    override fun onCreate(savedInstanceState: Bundle?) {
        handleOfflinePushMessage(intent)
        super.onCreate(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent?) {
        intent?.let { newIntent ->
            handleOfflinePushMessage(newIntent)
        }
        super.onNewIntent(intent)
    }

    /**
     * 保存启动 Intent 中携带的离线推送消息
     */
    private fun handleOfflinePushMessage(intent: Intent) {
        val context: Context = this
        ChatUtil.fileLog(context, "check offline push message.")
        // From API 33 the typed getSerializableExtra overload is used; older releases use the
        // untyped call with a safe cast, which yields null for any other type.
        val message = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("key_message", MiPushMessage::class.java)
        } else {
            intent.getSerializableExtra("key_message") as? MiPushMessage
        }
        if (message != null) {
            val content = message.content
            if (content != null && !TextUtils.isEmpty(content)) {
                SharedPref.getCurAccountUUID(context, null)?.let { uuid ->
                    MessageHandle.saveOfflinePushMessage(context, uuid, MessagePush().apply {
                        ext = content
                    })
                }
            }
            // Returns whenever a MiPushMessage was found, even if its content was empty or no
            // account UUID exists, so the extras path never runs for it.
            return
        }
        intent.extras?.let { extras ->
            val json = JSONObject()
            extras.keySet().forEach { key ->
                json.put(key, extras.getString(key))
            }
            ChatUtil.fileLog(context, "intent extra: $json")
            if (json.has("messageType")) {
                SharedPref.getCurAccountUUID(context, null)?.let { uuid ->
                    MessageHandle.saveOfflinePushMessage(context, uuid, MessagePush().apply {
                        ext = json.toString()
                    })
                }
            }
        }
    }

}
