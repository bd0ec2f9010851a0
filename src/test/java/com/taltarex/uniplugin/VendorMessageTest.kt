/*
 * Checks that pass-through messages of type cmd from the mi, vivo, huawei and honor paths are held
 * and delivered to the loginSocket callback on the next resume, once each. A chat message and the
 * oppo message must not be delivered, and no path may post a notification.
 */
package com.taltarex.uniplugin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VendorMessageTest {
    @Test
    fun passThroughCmdMessagesAreKeptForTheNextResume() {
        val peer = PushPeer()
        val session = peer.loggedIn(PageSession())

        val shown = session.run(
            """device push mi message {"type":"cmd","from":"mi"}""",
            """device push mi message {"type":"chat","from":"mi-chat"}""",
            """device push vivo message {"type":"cmd","from":"vivo"}""",
            """device push huawei message {"type":"cmd","from":"huawei"}""",
            """device push honor message {"type":"cmd","from":"honor"}""",
            """device push oppo message {"type":"cmd","from":"oppo"}""",
        )
        assertFalse(shown, shown.contains("notification") || shown.contains("error"))
        assertTrue(shown, shown.contains("receiver oppo push message"))

        val delivered = session.run("resume")
        for (vendor in listOf("mi", "vivo", "huawei", "honor")) {
            // Counts callback lines whose from value starts with the vendor name followed by a
            // quote or backslash, so mi does not also match mi-chat.
            assertEquals(delivered, 1, Regex("callback loginSocket: .*from[^,]*\"$vendor[\\\\\"]").findAll(delivered).count())
        }
        assertFalse(delivered, delivered.contains("mi-chat") || delivered.contains("oppo"))
        // A second resume finds nothing left to deliver.
        val again = session.run("resume")
        assertFalse(again, again.contains("callback loginSocket"))
    }
}
