/*
 * Logs in with a wrong token. The server answers code 401, and the app must send LOGIN again,
 * giving a second received LOGIN. It must never report a login, and the server must hold no
 * connection it could push to.
 */
package com.taltarex.uniplugin

import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushRefusedTest {
    @Test
    fun aWrongAccountTokenIsRefusedAndRetriedLater() {
        val peer = PushPeer()
        val session = PageSession()
        session.run(peer.login(accountToken = "wrong"))
        peer.await(session, "sent LOGIN: {\"code\":401")
        peer.await(session, "received LOGIN", count = 2)
        assertFalse(session.printed(), session.printed().contains("on login."))
        assertFalse(peer.server.push(peer.uuid, "{}"))
    }
}
