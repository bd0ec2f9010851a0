/*
 * Runs a service held in the foreground by an ongoing notification. startGuide packs a
 * notification title and channel name into an intent and starts the service as a foreground
 * service. onStartCommand builds the notification only when both extras are present, and then
 * calls startForeground. Binding is not supported, because onBind returns null.
 */
package com.taltarex.uniplugin.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.text.TextUtils
import androidx.core.app.ActivityCompat

class KeepLiveService : Service() {

    companion object {
        private const val KEEP_LIVE_SERVICE_ID = "UNI_KEEP_LIVE_SERVICE_ID"
        private const val FOREGROUND_NOTIFICATION_ID = 0x113f
        private const val EXTRA_DISCONNECT_PUSH_SOCKET = "EXTRA_DISCONNECT_PUSH_SOCKET"
        private const val EXTRA_NOTIFY_TITLE = "EXTRA_NOTIFY_TITLE"
        private const val EXTRA_NOTIFY_CHANNEL_NAME = "EXTRA_NOTIFY_SERVER_NAME"
        private const val EXTRA_NOTIFY_DELETED = "EXTRA_NOTIFY_DELETED"
        const val ACTION_SEND_HEART_BEAT = "ACTION_SEND_HEART_BEAT"

        /**
         * 开启服务
         */
        fun startGuide(
            activity: Context,
            notifyTitle: String,
            notifyChannelName: String
        ) {
            val intent = Intent(activity, KeepLiveService::class.java)
            intent.putExtra(EXTRA_NOTIFY_TITLE, notifyTitle)
            intent.putExtra(EXTRA_NOTIFY_CHANNEL_NAME, notifyChannelName)
            // From API 26, a service started this way must call startForeground soon after
            // starting, and makeForegroundNotify does that.
            ActivityCompat.startForegroundService(activity, intent)
        }
    }

    /**
     * 创建前台通知，使KeepLiveService成为前台服务
     */
    private fun makeForegroundNotify(intent: Intent) {
        val notifyTitle = intent.getStringExtra(EXTRA_NOTIFY_TITLE) ?: ""
        val notifyChannelName = intent.getStringExtra(EXTRA_NOTIFY_CHANNEL_NAME) ?: ""
        val notifyManager = applicationContext.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        // The channel is named after the channel name when one is set, and after the title
        // otherwise. For example, an empty channel name with the title "Recording" gives a channel
        // named "Recording".
        val notifyDescription =
            if (TextUtils.isEmpty(notifyChannelName)) notifyTitle else notifyChannelName
        notifyManager.createNotificationChannel(
            NotificationChannel(
                KEEP_LIVE_SERVICE_ID,
                notifyDescription,
                NotificationManager.IMPORTANCE_HIGH
            )
        )

        val notifyCompatBuilder = Notification.Builder(applicationContext, KEEP_LIVE_SERVICE_ID)
        // The visible title is the app label taken from labelRes. The passed-in title is used only
        // as ticker text.
        notifyCompatBuilder.setContentTitle(getString(applicationContext.applicationInfo.labelRes))
            .setSmallIcon(applicationContext.applicationInfo.icon)
            .setContentText(notifyChannelName)
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(false)
            .setOngoing(true)
            .setTicker(notifyTitle)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            notifyCompatBuilder.setFlag(Notification.FLAG_NO_CLEAR, true)
        }
        val notifyCompat = notifyCompatBuilder.build()
        // From API 29 the foreground service type is passed explicitly as data sync. Earlier
        // versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(FOREGROUND_NOTIFICATION_ID, notifyCompat, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(FOREGROUND_NOTIFICATION_ID, notifyCompat)
        }

    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) {
            // A null intent carries no notification extras, so only the default start result is
            // returned.
            return super.onStartCommand(intent, flags, startId)
        }
        if (intent.hasExtra(EXTRA_NOTIFY_TITLE) &&
            intent.hasExtra(EXTRA_NOTIFY_CHANNEL_NAME)
        ) {
            makeForegroundNotify(intent)
        }
        return super.onStartCommand(intent, flags, startId)
    }


    override fun onBind(intent: Intent?): IBinder? = null
}
