/*
 * Logs in, then logs out through logoutSocket and checks every effect. The server must receive a
 * LOGOUT carrying the token, and the guard notification must be removed. The stored account UUID
 * must be cleared, and the server must no longer hold a connection it could push to.
 */
package com.taltarex.uniplugin

import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PushLogoutTest {
    @Test
    fun logoutEndsTheSessionClearsNotificationsAndTheAccount() {
        val peer = PushPeer()
        val session = PageSession()
        session.run("""WCLModule.startLiveGuarder "工作中" "消息服务"""", peer.login())
        peer.await(session, "sent heartbeat reply")

        val out = session.run("WCLModule.logoutSocket")
        peer.await(session, "sent LOGOUT: {\"token\"")
        assertTrue(out, out.contains("notification removed: [UNI_KEEP_LIVE_SERVICE_ID]"))
        assertNull(SharedPref.getCurAccountUUID(RuntimeEnvironment.getApplication(), null))
        // push returns false here because the account no longer has a live connection.
        assertTrue(peer.server.push(peer.uuid, "{}").not())
    }
}
