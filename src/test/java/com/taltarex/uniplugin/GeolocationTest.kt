/*
 * Walks getGeolocation through start, updates, stop and a screen-on restart. Without screenOn,
 * starting posts a background notification and holds a wake lock tagged Location. Only fixes that
 * arrive after the interval and are within the requested accuracy reach the page, and stop removes
 * the notification and releases the lock.
 */
package com.taltarex.uniplugin

import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeolocationTest {
    @Test
    fun startDeliversAccurateFixesUntilStop() {
        val session = PageSession()
        val start = session.run("""WCLModule.getGeolocation {"action":"start","interval":1,"requestAccuracy":30,"screenOn":0}""")
        assertTrue(start, start.contains("""callback getGeolocation: {"action":"start","result":"success"}"""))
        assertTrue(start, start.contains("[LocationServer] 定位服务 | 正在后台定位") && start.contains("wake lock held (wcl:Location)"))

        // The three fixes are about 1.1 s apart and give two updates. 31.23 at accuracy 30 passes,
        // 31.24 at 30.5 is dropped as worse than the requested 30, and 31.25 at 5 passes.
        val fixes = session.run("device location 31.23 121.47 30", "wait 1100", "device location 31.24 121.48 30.5",
            "wait 1100", "device location 31.25 121.49 5")
        assertEquals(fixes, 2, Regex("\"action\":\"update\"").findAll(fixes).count())
        assertTrue(fixes, fixes.contains(""""locationInfo":{"latitude":31.23,"longitude":121.47}"""))
        assertTrue(fixes, !fixes.contains("\"latitude\":31.24"))

        // After stop, even a precise fix arriving past the interval must produce no update.
        val stop = session.run("""WCLModule.getGeolocation {"action":"stop"}""", "wait 1100", "device location 31.26 121.5 5")
        assertTrue(stop, stop.contains("""callback getGeolocation: {"action":"stop","result":"success"}"""))
        assertTrue(stop, stop.contains("notification removed: [LocationServer]") && stop.contains("wake lock released"))
        assertTrue(stop, !stop.contains("update"))

        // screenOn keeps the screen on instead of taking the locks; a negative accuracy takes every fix
        session.run("""WCLModule.getGeolocation {"action":"start","interval":1,"requestAccuracy":-1,"screenOn":1}""")
        val flags = session.pages.page().window.attributes.flags
        assertTrue(flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val any = session.run("wait 1100", "device location 31.27 121.5 900")
        assertTrue(any, any.contains("\"latitude\":31.27"))
        session.run("""WCLModule.getGeolocation {"action":"stop"}""")
        assertEquals(0, session.pages.page().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
