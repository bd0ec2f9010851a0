/*
 * Closes the push server under a logged-in page and starts a new one on the same port. The app
 * must reconnect on its own, log in again with a code 0 reply and resume heartbeats. It must also
 * still deliver a push to the loginSocket callback.
 */
package com.taltarex.uniplugin

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushReconnectTest {
    @Test
    fun aLostConnectionIsReconnectedAndLoggedInAgain() {
        val first = PushPeer()
        val session = first.loggedIn(PageSession())

        first.server.close()
        val second = PushPeer(port = first.server.port)
        second.await(session, "sent LOGIN: {\"code\":0")
        second.await(session, "sent heartbeat reply")
        assertTrue(second.server.push(second.uuid, """{"title":"t","content":"c","ext":{"type":"chat"}}"""))
        session.awaitOutput("callback loginSocket")
    }
}
