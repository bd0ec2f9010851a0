/*
 * Turns incoming push data into visible effects: an optional notification, a notification sound,
 * an offline cache entry and a listener callback. Pushes arrive two ways: onEvent takes
 * PushConnect broadcasts and forwards push-type WGMessage payloads, while onReceive takes the
 * package-scoped pass-through action carrying a MessagePush. Both routes end in handlePushMessage,
 * where isPlatform separates them. False, the PushConnect route, may post a notification for cmd
 * pushes. True, the pass-through route, stores the message in ObjectCache under the current
 * account so getAndClearCachePushMessage can hand it over later. Sound is chosen in order: a raw
 * resource named by soundAndroid, then an http URL, then the channel's sound.
 */
package com.taltarex.uniplugin.push

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import androidx.core.os.bundleOf
import com.taltarex.uniplugin.SharedPref
import com.taltarex.uniplugin.components.ObjectCache
import com.taltarex.uniplugin.utils.SystemUtil
import kotlin.random.Random
import org.json.JSONObject

/**
 * The constructor listener gets push and logout callbacks only on the PushConnect route; the
 * broadcast-receiver route passes no listener to handlePushMessage.
 */
class MessageHandle(private val listener: MessageHandleListener? = null): BroadcastReceiver(),
    PushConnect.OnEventListener {

    companion object {

        const val EXTRA_DATA = "EXTRA_DATA"
        const val ACTION_PUSH_MESSAGE = ".ACTION_PUSH_MESSAGE"
        private const val ACTION_HANDLE_PASS_THROUGH_NOTIFY = ".ACTION_HANDLE_PASS_THROUGH_NOTIFY"
        private const val CACHE_OFFLINE_PUSH_MESSAGE = "PUSHM"

        /**
         * Prepending the package name, e.g. "com.example" + ".ACTION_HANDLE_PASS_THROUGH_NOTIFY",
         * gives the exact action string that onReceive matches.
         */
        fun getActionHandlePassThroughNotify(context: Context) : String {
            return context.packageName + ACTION_HANDLE_PASS_THROUGH_NOTIFY
        }

        /**
         * Returns a MessagePush holding the raw string as ext only when the JSON has a top-level
         * "type" whose value is the String "cmd". A null string, invalid JSON, a missing type or a
         * non-String type all return null, e.g. {"type":"cmd"} gives a message and {"type":1}
         * gives null.
         */
        fun buildCMDMessage(jsonStr: String? = null) : MessagePush? {
            // 构造一个透传消息
            if (jsonStr != null) {
                var isCMDType = false
                try {
                    val json = JSONObject(jsonStr)
                    var type: Any = ""
                    // When no "type" key exists, type stays "", which then fails the "cmd"
                    // comparison.
                    for (key in json.keys()) {
                        if (key != "type") {
                            continue
                        }
                        json.get(key)?.let {
                            if (it is String) {
                                type = it
                            }
                        }
                    }
                    if (type == "cmd") {
                        isCMDType = true
                    }
                } catch (_: Exception) {
                }
                if (isCMDType) {
                    val pushMessage = MessagePush()
                    pushMessage.ext = jsonStr
                    return pushMessage
                }
                return null
            }
            return null
        }

        /**
         * Read, append, write: the account's existing list is loaded, the new message is added at
         * the end and the whole list is stored back, so cached messages keep arrival order.
         */
        fun saveOfflinePushMessage(context: Context, uuid: String, message: MessagePush) {
            ChatUtil.fileLog(context, "save offline message to local: ${ChatUtil.gson.toJson(message)}")
            // Dashes are stripped, so "ab-12" and "ab12" share one cache key; a uuid made only of
            // dashes becomes empty and nothing is saved.
            val key = uuid.replace("-", "")
            if (key.isEmpty()) {
                return
            }
            val cacheList = arrayListOf<MessagePush>()
            ObjectCache.getCache<List<MessagePush>>(context, CACHE_OFFLINE_PUSH_MESSAGE + key)?.let {
                cacheList.addAll(it)
            }
            cacheList.add(message)
            ObjectCache.addListCache(context, CACHE_OFFLINE_PUSH_MESSAGE + key, cacheList)
        }

        /**
         * The entry is removed right after it is read, so each cached message is handed out once.
         * A null or dash-only uuid returns null without touching the cache.
         */
        fun getAndClearCachePushMessage(context: Context, uuid: String?) : List<MessagePush>? {
            uuid?.let { id ->
                val key = id.replace("-", "")
                if (key.isNotEmpty()) {
                    val list = ObjectCache.getCache<List<MessagePush>>(context, CACHE_OFFLINE_PUSH_MESSAGE + key)
                    ObjectCache.removeCache(context, CACHE_OFFLINE_PUSH_MESSAGE + key)
                    return list
                }
            }
            return null
        }

        /**
         * isPlatform is nullable and tested with == false and == true, so null skips both the
         * notification and the offline save while still playing the sound and calling the
         * listener.
         */
        fun handlePushMessage(context: Context, pushData: MessagePush?, listener: MessageHandleListener? = null, isPlatform: Boolean? = false) {
            ChatUtil.fileLog(context, "handle push message.")
            if (pushData == null) {
                return
            }

            val mainIntent = SystemUtil.getMainLaunchIntent(context)
            var ext = Bundle()
            var channelId: String? = null
            var soundAndroid: String? = null
            pushData.ext?.let {
                val params = arrayListOf<Pair<String, String>>()
                // Every top-level JSON value is converted with toString, so numbers and nested
                // objects reach the launch intent as strings; channelId is kept only when its
                // value is already a String.
                try {
                    val json = JSONObject(it)
                    for (key in json.keys()) {
                        params.add(Pair(key, json.get(key).toString()))
                        if (key == "channelId") {
                            (json.get(key) as? String)?.let { did ->
                                channelId = did
                            }
                        }
                    }
                    // optString gives "" when the key is absent, and the TextUtils.isEmpty checks
                    // below treat that as no sound.
                    soundAndroid = json.optString("soundAndroid")
                    ext = bundleOf(*params.toTypedArray())
                } catch (_: Exception) {
                }
            }
            // replaceExtras drops any extras the launch intent already had; when ext is null or
            // not valid JSON, the intent ends up with an empty Bundle.
            mainIntent.replaceExtras(ext)

            var sound: Uri? = null
            if (!TextUtils.isEmpty(soundAndroid)) {
                // Only the last path segment is used as the raw resource name, e.g. "sounds/ding"
                // looks up a raw resource named "ding". getIdentifier returns 0 when no such
                // resource exists, which leaves sound null for the fallbacks below.
                val paths = soundAndroid?.split("/")
                if (paths != null && paths.isNotEmpty()) {
                    val soundName = paths.last()
                    val soundId = context.resources.getIdentifier(
                        soundName,
                        "raw",
                        context.packageName
                    )
                    if (soundId != 0) {
                        sound =
                            Uri.parse("android.resource://" + context.packageName + "/" + soundId)
                    }
                }
            }
            // Notifications are posted only for cmd pushes on the non-platform route. Title and
            // content come from the MessagePush first, and each falls back to the ext JSON's
            // "title" or "content" key when empty.
            if (pushData.isCmdPush()) {
                ChatUtil.fileLog(context, "is cmd push.")
                if (isPlatform == false) {
                    var title = pushData.title
                    if (title.isNullOrEmpty()) {
                        pushData.ext?.let {
                            try {
                                title = JSONObject(it).optString("title", "")
                            } catch (_: Exception) {
                            }
                        }
                    }
                    var content = pushData.content
                    if (content.isNullOrEmpty()) {
                        pushData.ext?.let {
                            try {
                                content = JSONObject(it).optString("content", "")
                            } catch (_: Exception) {
                            }
                        }
                    }
                    // Both values must be non-empty or nothing is posted; a fresh random id per
                    // push normally gives each push its own notification instead of replacing the
                    // last one.
                    if (!title.isNullOrEmpty() && !content.isNullOrEmpty()) {
                        val notificationId = Random.nextInt()
                        ChatUtil.fileLog(context, "create notification.")
                        ChatUtil.createNotification(
                            context,
                            notificationId,
                            title!!,
                            content!!,
                            "push_channel",
                            mainIntent,
                            context.applicationInfo.icon
                        )
                    }
                }
            }

            // Fall back to a remote sound URL or the channel's configured sound
            if (sound == null) {
                if (!TextUtils.isEmpty(soundAndroid) && soundAndroid!!.startsWith("http")) {
                    sound = Uri.parse(soundAndroid)
                } else {
                    val manager =
                        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // When the payload named no channelId, "push_channel" is used, which is the
                    // same channel the notification above posts to.
                    val channel = manager.getNotificationChannel(channelId ?: "push_channel")
                    channel?.sound?.let {
                        sound = it
                    }
                }
            }
            sound?.let {
                // getRingtone returns null for a URI it cannot use, and then nothing plays, but
                // the log line still records the URI.
                RingtoneManager.getRingtone(context, it)?.play()
                ChatUtil.fileLog(context, "play notify sound: ${it}")
            }

            // Platform pushes are cached only when a current account UUID exists; without one the
            // message is not stored.
            if (isPlatform == true) {
                SharedPref.getCurAccountUUID(
                    context,
                    null
                )?.let { uuid ->
                    saveOfflinePushMessage(
                        context,
                        uuid,
                        pushData
                    )
                }
            }

            // The listener runs last, after the notification, the sound and the caching.
            if (listener != null) {
                listener.onReceivePushMessage(context, pushData)
            }
        }

    }
    /**
     * Only broadcasts whose action equals PushConnect's broadcast action are handled; all others
     * are ignored.
     */
    override fun onEvent(context: Context, intent: Intent) {
        if (intent.action == PushConnect.getBroadcastAction(context)) {
            handleChatServerAction(context, intent)
        }
    }

    /**
     * A null intent or context is ignored. Android 13 and later use the typed getSerializableExtra
     * overload while older versions cast, and a missing or wrongly typed extra becomes null and is
     * dropped.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) {
            return
        }
        context?.let {
            when (intent.action) {
                getActionHandlePassThroughNotify(it) -> {
                    val data: MessagePush? =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent.getSerializableExtra(EXTRA_DATA, MessagePush::class.java)
                        } else {
                            intent.getSerializableExtra(EXTRA_DATA) as? MessagePush
                        }
                    if (data != null) {
                        // With isPlatform true and no listener, this path plays the sound and
                        // caches the message but posts no notification.
                        handlePushMessage(it, data, null, true)
                    }
                }
            }
        }
    }

    /**
     * Only TYPE_RECEIVER_MESSAGE extras carrying a PUSH-type WGMessage reach handlePushMessage,
     * with isPlatform left at its default of false; all other types are ignored.
     */
    private fun handleChatServerAction(context: Context, intent: Intent) {
        when (intent.getStringExtra("EXTRA_TYPE")) {
            "TYPE_RECEIVER_MESSAGE" -> {
                val wgMessage: WGMessage? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getSerializableExtra(EXTRA_DATA, WGMessage::class.java)
                    } else {
                        intent.getSerializableExtra(EXTRA_DATA) as? WGMessage
                    }
                if (wgMessage == null) {
                    return
                }
                when (wgMessage.getMessageType()) {
                    WGMessage.MessageType.PUSH -> {
                        handlePushMessage(context, wgMessage.getPushData(), listener)
                    }
                    else -> {}
                }
            }
            else -> {}
        }
    }

    /**
     * Forwards PushConnect's logout result to the listener, if one was given.
     */
    override fun onLogoutResult(success: Boolean) {
        listener?.onLogoutResult(success)
    }

    interface MessageHandleListener {
        fun onLogoutResult(success: Boolean)
        fun onReceivePushMessage(context: Context, message: MessagePush)
    }

}
