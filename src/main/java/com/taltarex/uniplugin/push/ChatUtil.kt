/*
 * Shared helpers for the push module: a lazily built Gson, a file logger that writes only in debug
 * mode, and a one-call notification poster.
 */
package com.taltarex.uniplugin.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.taltarex.uniplugin.utils.DateUtil
import com.taltarex.uniplugin.utils.FileUtil
import com.taltarex.uniplugin.utils.Logger
import java.io.File

object ChatUtil {

    private const val FILE_TAG = "PushConnectService"

    private var mGson: Gson? = null
    val gson: Gson
        @Synchronized
        get() {
            if (mGson != null) {
                return mGson as Gson
            }
            mGson = GsonBuilder()
                .disableHtmlEscaping()
                .create()
            return mGson as Gson
        }

    fun fileLog(context: Context, content: String, forceLog: Boolean = false) {
        // Logs only in debug mode or when forceLog is set. If the external files directory is
        // unavailable, the message still goes to Logger but the file write is skipped.
        if (ChatConfigs.DEBUG || forceLog) {
            Logger.e(FILE_TAG, content)
            val file = File(
                (context.getExternalFilesDir(null) ?: return),
                "chat_push.txt"
            )
            FileUtil.saveToFile(
                "[${DateUtil.nowDate("yyyy-MM-dd HH:mm:ss")}] $FILE_TAG： ${content}",
                file,
                true,
                2097152L,
                true,
                false
            )
        }
    }

    fun createNotification(
        context: Context,
        notifyId: Int,
        title: String,
        content: String,
        channelId: String,
        contentIntent: Intent? = null,
        icon: Int? = null
    ) {
        // Returns without posting when the service is not a NotificationManager.
        val systemService = context.getSystemService(Context.NOTIFICATION_SERVICE)
        val notificationManager =
            if (systemService is NotificationManager) systemService else null
        if (notificationManager == null) {
            return
        }
        // The channel-id constructor needs API 26 or newer, and channelId must name an existing
        // channel for the notification to appear.
        val builder = Notification.Builder(context, channelId)
        builder.setContentTitle(title)
        builder.setContentText(content).setWhen(System.currentTimeMillis())
            .setTicker(content)
            .setAutoCancel(true)
        // A null or 0 icon falls back to the app's icon: the system posts no notification without one.
        when (icon) {
            null, 0 -> builder.setSmallIcon(context.applicationInfo.icon)
            else -> builder.setSmallIcon(icon)
        }
        if (contentIntent != null) {
            // Every call uses request code 0, so PendingIntents whose intents compare equal are
            // shared. FLAG_UPDATE_CURRENT replaces their extras with the latest ones, and
            // FLAG_IMMUTABLE is required when targeting API 31.
            builder.setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    contentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }
        // Posting again with the same notifyId replaces the notification already shown.
        notificationManager.notify(notifyId, builder.build())
    }

}
