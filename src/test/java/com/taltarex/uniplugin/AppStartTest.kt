package com.taltarex.uniplugin

import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import cn.com.velvitor.aicloud.MainActivity
import cn.com.velvitor.aicloud.WGApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartRunsTheHookAndCreatesTheModule() {
        val app = RuntimeEnvironment.getApplication() as WGApp
        assertEquals("cn.com.velvitor.aicloud", app.packageName)
        val configs = AppProxy.getModuleConfig(app)!!
        assertEquals("wcl_umeng_app_key", configs.umengAppKey)
        assertEquals("wcl_mi_app_key", configs.miAppKey)
        val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels
        assertTrue(channels.any { it.id == "push_channel" })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val module = activity.modules.single() as WCLModule
        assertTrue(module.mUniSDKInstance.context === activity)
    }
}
