/*
 * Logs a page into a local push server over loopback and checks that server pushes reach the app.
 * The keep-alive guard service starts first. Login is confirmed by the server's code 0 reply and a
 * heartbeat exchange, and the app's log must not contain the session token. A cmd push is shown as
 * a notification on push_channel and also passed to the loginSocket callback. A chat push with an
 * empty title and content reaches the callback without any notification.
 */
package com.taltarex.uniplugin

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushLoginTest {
    @Test
    fun loginThenLivePushesReachTheNotificationAndTheCallback() {
        val peer = PushPeer()
        val session = PageSession()
        val guard = session.run("""WCLModule.startLiveGuarder "工作中" "消息服务"""")
        assertTrue(guard, guard.contains("[UNI_KEEP_LIVE_SERVICE_ID] AI云助手 | 消息服务"))

        session.run(peer.login())
        peer.await(session, "sent heartbeat reply")
        assertTrue(peer.printed().contains("sent LOGIN: {\"code\":0"))
        // the session token stays out of the app's log
        assertTrue(session.printed(), session.printed().contains("on receive message") && !session.printed().contains("mToken"))

        peer.server.push(peer.uuid, """{"title":"新线索","content":"客户到店","ext":{"type":"cmd","messageType":"clue"}}""")
        val cmd = session.awaitOutput("callback loginSocket")
        assertTrue(cmd, cmd.contains("[push_channel] 新线索 | 客户到店"))
        assertTrue(cmd, cmd.contains("callback loginSocket: {\"title\":\"新线索\""))

        peer.server.push(peer.uuid, """{"title":"","content":"","ext":{"type":"chat"}}""")
        val chat = session.awaitOutput("callback loginSocket")
        assertTrue(chat, chat.contains("callback loginSocket: {\"title\":\"\""))
        assertTrue(chat, !chat.contains("notification"))
    }
}
