/*
 * Runs a foreground service that shows the test drive notification. testDriveNotify puts a
 * TestDriveData into the intent and starts the service; each onStartCommand reads it back, has the
 * manager build and post the notification, and passes it to startForeground. A Wi-Fi and power
 * lock is taken in onCreate and released in onDestroy, so it is held for the service's whole life.
 */
package com.taltarex.uniplugin.services

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.ActivityCompat

import com.taltarex.uniplugin.datas.TestDriveData
import com.taltarex.uniplugin.utils.SystemUtil

/**
 * 试车的前台服务
 */
class TestDriveNotificationServer : Service() {
    /**
     * Lazy, because applicationContext is usable only once the service is attached.
     */
    private val mTestNotify: TestDriveNotificationManager by lazy { TestDriveNotificationManager(applicationContext) }
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            // The typed getSerializableExtra exists only from Android 13; on older versions the
            // safe cast yields null for anything that is not TestDriveData.
            val data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) it.getSerializableExtra(EXTRA_DATA, TestDriveData::class.java) else (it.getSerializableExtra(EXTRA_DATA) as? TestDriveData)
            // Started with startForegroundService, the service takes the notification it posts
            // as its foreground notification.
            if (null != data) startForeground(NOTIFY_ID_TEST_DRIVE, mTestNotify.scheduleNotify(data))
        }
        // If the service is killed it is restarted with a null intent, which the let block skips.
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        SystemUtil.requireWifiAndPowerLocker(this, "TestDrive")
    }

    override fun onDestroy() {
        super.onDestroy()
        SystemUtil.releaseWifiAndPowerLocker()
    }

    companion object {
        fun testDriveNotify(activity: Activity, data: TestDriveData) {
            val intent = Intent(activity, TestDriveNotificationServer::class.java)
            intent.putExtra(EXTRA_DATA, data)
            intent.setPackage(activity.packageName)
            ActivityCompat.startForegroundService(activity, intent)
        }

        private const val CHANNEL_ID = "BusinessTestDrive"
        private const val EXTRA_DATA = "EXTRA_DATA"
        private const val NOTIFY_ID_TEST_DRIVE = 100
    }
}
