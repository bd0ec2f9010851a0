/*
 * Holds IM settings: a debug switch, the 60-second voice recording limit, vendor platform keys and
 * notification channel identifiers. getCurPlatformPushDeviceId picks one vendor push platform for
 * the current device and returns the device identifier cached under that platform's key.
 */
package com.taltarex.uniplugin.push

import android.content.Context
import android.os.Build
import com.heytap.msp.push.HeytapPushManager
import com.hihonor.push.sdk.HonorPushClient
import com.huawei.hms.utils.Util
import com.vivo.push.PushClient
import com.taltarex.uniplugin.components.ObjectCache
import com.xiaomi.mipush.sdk.MiPushClient
import java.util.Locale

/**
 * IM配置信息
 */
object ChatConfigs {

    /**
     * 是否Debug模式
     */
    var DEBUG = false

    /**
     * 录音最长60s
     */
    const val VOICE_DURATION_LIMIT = 60 * 1000

    const val chatPushVersion = "1.0.0"

    //华为推送
    const val PLATFORM_HUAWEI = "huawei"

    //小米推送
    const val PLATFORM_MI = "mi"

    //vivo推送
    const val PLATFORM_VIVO = "vivo"

    //荣耀推送
    const val PLATFORM_HONOR = "honor"

    //oppo推送
    const val PLATFORM_OPPO = "oppo"

    //IM聊天通知
    const val NOTIFY_CONVERSATION_CHANNEL_ID = "wanguo_conversation_channel"
    const val NOTIFY_CONVERSATION_CHANNEL_NAME = "消息通知"
    const val NOTIFY_CONVERSATION_NOTIFY_ID = 8888

    //默认普通消息通知
    const val NOTIFY_DEFAULT_CHANNEL_ID = "push_channel"
    const val NOTIFY_DEFAULT_CHANNEL_NAME = "消息通知"

    /**
     * 获取当前推送平台缓存的设备标识
     */
    fun getCurPlatformPushDeviceId(context: Context): String? {
        // Vendors are tried in a fixed order, Huawei, Xiaomi, vivo, Honor, then OPPO, and the
        // first match wins, so a device passing several checks always reads the earliest key; the
        // Huawei test also accepts any device whose manufacturer lowercases to huawei. Returns
        // null when no vendor matches.
        if (Util.isEMUI() || "huawei" == Build.MANUFACTURER.lowercase(Locale.ROOT)) return ObjectCache.getCache(context, PLATFORM_HUAWEI) as String?
        if (MiPushClient.shouldUseMIUIPush(context)) return ObjectCache.getCache(context, PLATFORM_MI) as String?
        if (PushClient.getInstance(context).isSupport) return ObjectCache.getCache(context, PLATFORM_VIVO) as String?
        if (HonorPushClient.getInstance().checkSupportHonorPush(context)) return ObjectCache.getCache(context, PLATFORM_HONOR) as String?
        if (HeytapPushManager.isSupportPush(context)) return ObjectCache.getCache(context, PLATFORM_OPPO) as String?
        return null
    }

}
