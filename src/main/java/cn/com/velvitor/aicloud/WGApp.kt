/*
 * Registers the app's notification channels once at application start, in the main process only.
 * createNotificationChannel builds one silent general channel plus ten channels whose sound is a
 * raw resource of this package, then hands the whole list to NotificationManager in a single call.
 * isMainProcess compares the current process name with the package name, so other processes of the
 * app skip channel setup.
 */
package cn.com.velvitor.aicloud

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Build
import io.dcloud.application.DCloudApplication

class WGApp : DCloudApplication() {

    /**
     * These are the channel IDs that posted notifications must name to get the matching sound; the
     * display names set below are what users see in the system settings.
     */
    companion object {
        // 消息通道
        private const val CHANNEL_ID_PUSH_COMMON = "push_channel"
        // 接待未完成提醒 单次
        private const val CHANNEL_ID_RECEPTION_SINGLE = "130001"
        // 接待未完成提醒 多次
        private const val CHANNEL_ID_RECEPTION_MULTIPLE = "130000"
        // 救援消息
        private const val CHANNEL_ID_SOS_CLUE = "129462"
        // 下定消息
        private const val CHANNEL_ID_BOOKING_CAR = "125865"
        // 到店消息
        private const val CHANNEL_ID_COME_STORE_FIRST = "126069"
        // 线索消息
        private const val CHANNEL_ID_ORDER_TAKING_CLUE = "126071"
        // 高意向消息
        private const val CHANNEL_ID_HIGH_INTENTION_CREATE = "126072"
        // 高意向增转派通知
        private const val CHANNEL_ID_HIGH_INTENTION_TRANSFER = "126073"
        // 评论消息
        private const val CHANNEL_ID_COMMENT_TIP = "126074"
        // 企微消息
        private const val CHANNEL_ID_WECOM_LOGIN = "126075"
    }

    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs in every process of the app, and this guard keeps the extra
        // processes from repeating the registration.
        if(isMainProcess()) {
            createNotificationChannel(applicationContext)
        }
    }

    /**
     * 创建推送通道
     */
    private fun createNotificationChannel(context: Context) {
        // The channels are collected here and submitted together, so the manager receives them in
        // one createNotificationChannels call.
        val channels = mutableListOf<NotificationChannel>()
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Passing a null sound makes this general channel silent, while IMPORTANCE_HIGH still lets
        // it show as a heads-up notification.
        NotificationChannel(
            CHANNEL_ID_PUSH_COMMON, "消息通知", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT)
            enableLights(false)
            channels.add(this)
        }

        // The single and multiple reception channels share a display name but differ in ID and
        // sound file, so notifications choose between them by ID alone.
        NotificationChannel(
            CHANNEL_ID_RECEPTION_SINGLE, "接待未完成提醒", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            val voiceRid = "reception_unfinished_single"
            val voicePhoneName = "android.resource://${context.packageName}/raw/$voiceRid"
            // Android fixes a channel's sound and importance once the channel exists, so changing
            // a URI here only takes effect on a fresh install or under a new channel ID;
            // re-creating an existing ID updates only its name and description.
            setSound(Uri.parse(voicePhoneName), Notification.AUDIO_ATTRIBUTES_DEFAULT)
            enableLights(false)
            channels.add(this)
        }

        NotificationChannel(
            CHANNEL_ID_RECEPTION_MULTIPLE, "接待未完成提醒", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            val voiceRid = "reception_unfinished_multiple"
            val voicePhoneName = "android.resource://${context.packageName}/raw/$voiceRid"
            setSound(Uri.parse(voicePhoneName), Notification.AUDIO_ATTRIBUTES_DEFAULT)
            enableLights(false)
            channels.add(this)
        }

        NotificationChannel(
            CHANNEL_ID_SOS_CLUE, "救援消息", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            val voiceRid = "sos_clue"
            val voicePhoneName = "android.resource://${context.packageName}/raw/$voiceRid"
            setSound(Uri.parse(voicePhoneName), Notification.AUDIO_ATTRIBUTES_DEFAULT)
            enableLights(false)
            channels.add(this)
        }

        NotificationChannel(
            CHANNEL_ID_BOOKING_CAR, "下定消息", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            val voiceRid = "booking_car"
            val voicePhoneName = "android.resource://${context.packageName}/raw/$voiceRid"
            setSound(Uri.parse(voicePhoneName), Notification.AUDIO_ATTRIBUTES_DEFAULT)
            enableLights(false)
            channels.add(this)
        }

        NotificationChannel(
            CHANNEL_ID_COME_STORE_FIRST, "到店消息", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            val voiceRid = "come_store_first"
            val voicePhoneName = "android.resource://${context.packageName}/raw/$voiceRid"
            setSound(Uri.parse(voicePhoneName), Notification.AUDIO_ATTRIBUTES_DEFAULT)
            enableLights(false)
            channels.add(this)
        }

        NotificationChannel(
            CHANNEL_ID_ORDER_TAKING_CLUE, "线索消息", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            val voiceRid = "order_taking_clue"
            val voicePhoneName = "android.resource://${context.packageName}/raw/$voiceRid"
            setSound(Uri.parse(voicePhoneName), Notification.AUDIO_ATTRIBUTES_DEFAULT)
            enableLights(false)
            channels.add(this)
        }

        NotificationChannel(
            CHANNEL_ID_HIGH_INTENTION_CREATE, "高意向消息", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            val voiceRid = "high_intention_create"
            val voicePhoneName = "android.resource://${context.packageName}/raw/$voiceRid"
            setSound(Uri.parse(voicePhoneName), Notification.AUDIO_ATTRIBUTES_DEFAULT)
            enableLights(false)
            channels.add(this)
        }

        NotificationChannel(
            CHANNEL_ID_HIGH_INTENTION_TRANSFER, "高意向增转派通知", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            val voiceRid = "high_intention_transfer"
            val voicePhoneName = "android.resource://${context.packageName}/raw/$voiceRid"
            setSound(Uri.parse(voicePhoneName), Notification.AUDIO_ATTRIBUTES_DEFAULT)
            enableLights(false)
            channels.add(this)
        }

        NotificationChannel(
            CHANNEL_ID_COMMENT_TIP, "评论消息", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            val voiceRid = "comment_tip"
            val voicePhoneName = "android.resource://${context.packageName}/raw/$voiceRid"
            setSound(Uri.parse(voicePhoneName), Notification.AUDIO_ATTRIBUTES_DEFAULT)
            enableLights(false)
            channels.add(this)
        }

        NotificationChannel(
            CHANNEL_ID_WECOM_LOGIN, "企微消息", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            val voiceRid = "wecom_login"
            val voicePhoneName = "android.resource://${context.packageName}/raw/$voiceRid"
            setSound(Uri.parse(voicePhoneName), Notification.AUDIO_ATTRIBUTES_DEFAULT)
            enableLights(false)
            channels.add(this)
        }

        // Creating a channel whose ID already exists does not duplicate it, so this call can run
        // on every launch without piling up channels.
        notificationManager.createNotificationChannels(channels.toList())
    }

    private fun isMainProcess(): Boolean {
        // 9.0及以上版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and later, getProcessName gives the current process name directly, and the
            // main process is named after the package.
            return packageName == getProcessName()
        } else {
            val pid = android.os.Process.myPid()
            // Before API 28, the name comes from the running-process list matched by pid. If no
            // entry matches, the empty fallback makes the check return false, so no channels are
            // created.
            val processName = (applicationContext
                .getSystemService(ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses
                .find { it.pid == pid }
                ?.processName ?: ""
            return applicationContext.packageName == processName
        }
    }

}
