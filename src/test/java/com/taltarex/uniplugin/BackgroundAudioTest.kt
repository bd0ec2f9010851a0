/*
 * Checks that setBackgroundAudio with status 1 takes the CPU wake lock, and that any other
 * payload, even one without status, releases it.
 */
package com.taltarex.uniplugin

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class BackgroundAudioTest {
    @Test
    fun statusOneHoldsTheLocksAndAnythingElseReleasesThem() {
        val session = PageSession()
        session.run("""WCLModule.setBackgroundAudio {"status":1}""")
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        session.run("""WCLModule.setBackgroundAudio {}""")
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }
}
