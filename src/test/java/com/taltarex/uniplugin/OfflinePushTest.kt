/*
 * Checks three things: extras from a push-opened launch reach the logged-in page exactly once as a
 * loginSocket callback, a mipush launch is delivered as well, and a later resume followed by a
 * fresh login does not deliver them again.
 */
package com.taltarex.uniplugin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflinePushTest {
    @Test
    fun launchExtrasAreKeptForTheAccountAndDeliveredOnceOnResume() {
        val peer = PushPeer()
        val session = peer.loggedIn(PageSession())

        val extras = session.run("""launch {"messageType":"order","orderId":"42"}""")
        assertEquals(extras, 1, Regex("callback loginSocket: .*order").findAll(extras).count())
        val mi = session.run("""launch mipush {"type":"cmd","messageType":"mi_offline"}""")
        assertTrue(mi, mi.contains("mi_offline"))

        val again = session.run("resume", peer.login())
        assertFalse(again, again.contains("callback loginSocket"))
    }
}
