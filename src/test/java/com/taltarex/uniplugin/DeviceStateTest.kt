/*
 * Bluetooth reads as disconnected until the simulated device turns it on. The battery check opens
 * the system exemption request for this package only while the app is not yet exempt.
 */
package com.taltarex.uniplugin

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceStateTest {
    @Test
    fun bluetoothAndBatteryOptimisationFollowTheDevice() {
        val session = PageSession()
        assertTrue(session.run("WCLModule.isBlueToothOn").contains("""callback isBlueToothOn: {"connected":false}"""))
        assertTrue(session.run("device bluetooth on", "WCLModule.isBlueToothOn").contains("""{"connected":true}"""))

        val ask = session.run("WCLModule.checkIgnoreBatteryOptiomizations")
        assertTrue(ask, ask.contains("activity started: android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:cn.com.velvitor.aicloud"))
        val ignored = session.run("device battery ignore", "WCLModule.checkIgnoreBatteryOptiomizations")
        assertTrue(ignored, !ignored.contains("activity started"))
    }
}
