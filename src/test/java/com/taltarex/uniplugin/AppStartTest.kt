/*
 * Checks app start-up and crash handling under Robolectric. The first test verifies the module
 * config keys, the push notification channel and that the main activity's single module is bound
 * to that activity. The second verifies that an uncaught exception is written to a file named
 * AppProxy in the external files directory and then passed on to the default handler that was set
 * before.
 */
package com.taltarex.uniplugin

import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import cn.com.velvitor.aicloud.MainActivity
import cn.com.velvitor.aicloud.WGApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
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

    @Test
    fun anUncaughtExceptionIsLoggedAndHandedToTheHandlerBefore() {
        val app = RuntimeEnvironment.getApplication()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val handed = mutableListOf<Throwable>()
        // This recording handler is set first, so the handler created next finds it as the current
        // default and must forward the crash here.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handed += e }
        // as AppProxy.onCreate installs it
        Thread.setDefaultUncaughtExceptionHandler(AppProxy().UnHandleException(app))
        val crash = IllegalStateException("boom")
        Thread { throw crash }.apply { start(); join() }
        // The original default handler is restored before the assertions, so a failing check
        // cannot leave the test handlers installed.
        Thread.setDefaultUncaughtExceptionHandler(before)
        assertEquals(listOf<Throwable>(crash), handed)
        assertTrue(File(app.getExternalFilesDir(null), "AppProxy").readText().contains("boom"))
    }
}
