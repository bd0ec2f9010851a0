/*
 * Checks the push layer directly, without the page console. WGMessage.fromBinaryData is fed
 * payloads built by payload() to test decoding for each reply type and its handling of short,
 * overlong and cut data. SocketConnection is pointed at a raw ServerSocket, and its listener feeds
 * two queues. That setup checks that frames are split and reassembled correctly and that a reset
 * is reported as a connection error. The remaining tests cover the notification icon fallback, cmd
 * filtering in buildCMDMessage and the per-account offline cache.
 */
package com.taltarex.uniplugin

import com.taltarex.uniplugin.push.MessageHandle
import com.taltarex.uniplugin.push.MessagePush
import com.taltarex.uniplugin.push.SocketConnection
import com.taltarex.uniplugin.push.WGMessage
import com.taltarex.uniplugin.push.WGMessage.MessageType
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import android.app.NotificationManager
import android.content.Intent
import com.taltarex.uniplugin.push.ChatUtil
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Decodes a payload with the default id 7; declaredLength overrides its length field.
     */
    private fun decode(type: MessageType, body: String, declaredLength: Int? = null) =
        WGMessage.fromBinaryData(app, payload(type, body, declaredLength = declaredLength))

    @Test
    fun fromBinaryDataDecodesEachReplyType() {
        // A LOGIN reply with code 0 succeeds, and its token is taken from data.token.
        decode(MessageType.LOGIN, """{"code":0,"data":{"token":"tk"}}""")!!.let {
            assertEquals(MessageType.LOGIN, it.getMessageType()); assertTrue(it.isSuccess()); assertEquals("tk", it.getToken())
        }
        // Code 401 is a failure and carries no token.
        decode(MessageType.QUICK_LOGIN, """{"code":401,"msg":"no"}""")!!.let {
            assertEquals(MessageType.QUICK_LOGIN, it.getMessageType()); assertFalse(it.isSuccess()); assertNull(it.getToken())
        }
        // A reply without any code counts as a failure.
        assertFalse(decode(MessageType.LOGIN, """{"msg":"no code"}""")!!.isSuccess())
        // For LOGOUT the token sits at the top level, not under data.
        assertEquals("tk", decode(MessageType.LOGOUT, """{"token":"tk"}""")!!.getToken())
        decode(MessageType.PUSH, """{"title":"t","content":"c","ext":{"type":"cmd"}}""")!!.let {
            // The id written big-endian by payload comes back as 7, so the decoder reads it in the
            // same byte order.
            assertEquals(7L, it.getMessageId())
            assertEquals("t", it.getPushData()!!.title); assertEquals("c", it.getPushData()!!.content)
            assertTrue(it.getPushData()!!.isCmdPush())
        }
        // For SEND_REPLY, data is a JSON string nested inside the JSON, and the index is parsed
        // out of it.
        decode(MessageType.SEND_REPLY, """{"code":0,"data":"{\"index\":3}"}""")!!.let {
            assertTrue(it.isSuccess()); assertEquals(3, it.getIndex())
        }
        // A TEXT payload decodes to null.
        assertNull(decode(MessageType.TEXT, """{"x":1}"""))
    }

    @Test
    fun fromBinaryDataRejectsShortFramesAndCutsOverlongOnes() {
        // 13 bytes is one short of the 14-byte header, so decoding returns null.
        assertNull(WGMessage.fromBinaryData(app, ByteArray(13)))
        // The body {"title":"t"} is 13 bytes, yet a declared 500 still decodes: the body is cut to
        // the bytes present.
        val overlong = decode(MessageType.PUSH, """{"title":"t"}""", declaredLength = 500)!!
        assertEquals("t", overlong.getPushData()!!.title)
        // Cut to 20 bytes, the message keeps its header but only 6 body bytes, too few for valid
        // JSON, so the message exists without push data.
        val cut = WGMessage.fromBinaryData(app, payload(MessageType.PUSH, """{"title":"t","content":"c"}""").copyOf(20))!!
        assertNull(cut.getPushData())
    }

    /**
     * The listener fills these on the connection's own thread while the test polls them with
     * timeouts, hence blocking queues.
     */
    private val frames = LinkedBlockingQueue<ByteArray>()
    private val failures = LinkedBlockingQueue<Int>()

    /** A SocketConnection to the server that hands its frames and failure codes to the queues. */
    private fun connectTo(server: ServerSocket) =
        SocketConnection("127.0.0.1", server.localPort, object : SocketConnection.SocketConnectionListener {
            override fun onConnected() {}
            override fun onMessage(data: ByteArray) { frames.add(data) }
            override fun onFailure(code: Int, data: ByteArray?) { failures.add(code) }
        }).apply { connect() }

    @Test
    fun framesThatShareAReadOrArriveInPiecesAreEachDeliveredWhole() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val connection = connectTo(server)
            server.accept().use { peer ->
                val sent = listOf("a", "b", "c").map { frame(payload(MessageType.PUSH, """{"title":"$it"}""")) }
                val out = peer.getOutputStream()
                // Two whole frames in one write, so the reader must split a single read into two
                // messages.
                out.write(sent[0] + sent[1])
                out.flush()
                Thread.sleep(200)
                // Only 3 of the 5 header bytes arrive, then a pause, so the reader must wait for
                // the rest before it knows the length.
                out.write(sent[2], 0, 3) // the header in two pieces
                out.flush()
                Thread.sleep(200)
                out.write(sent[2], 3, sent[2].size - 3)
                out.flush()
                // Each delivered message must equal one whole frame, header included, in send
                // order.
                for (expected in sent) {
                    assertArrayEquals(expected, frames.poll(5, TimeUnit.SECONDS))
                }
            }
            // Shuts the client down before the ServerSocket closes.
            connection.shutDown()
        }
    }

    @Test
    fun aConnectionResetByThePeerIsReportedAsLost() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val connection = connectTo(server)
            // Linger 0 makes close send a TCP reset instead of an orderly close, which the client
            // must report as ERROR_CODE_CONNECTION.
            server.accept().apply { setSoLinger(true, 0) }.close()
            assertEquals(SocketConnection.ERROR_CODE_CONNECTION, failures.poll(5, TimeUnit.SECONDS))
            connection.shutDown()
        }
    }

    @Test
    fun aNotificationWithoutAnIconGetsTheAppIcon() {
        // No icon is supplied, so the posted notification must fall back to the application's
        // icon.
        ChatUtil.createNotification(app, 7, "t", "c", "push_channel", Intent())
        val posted = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.single { it.id == 7 }
        assertEquals(app.applicationInfo.icon, posted.notification.smallIcon!!.resId)
    }

    @Test
    fun buildCMDMessageKeepsOnlyCmdPayloads() {
        // A cmd type keeps the whole JSON as ext.
        assertEquals("""{"type":"cmd","a":1}""", MessageHandle.buildCMDMessage("""{"type":"cmd","a":1}""")!!.ext)
        assertNull(MessageHandle.buildCMDMessage("""{"type":"chat"}"""))
        // The type must be the string cmd; a number does not match.
        assertNull(MessageHandle.buildCMDMessage("""{"type":1}"""))
        // Invalid JSON and null both yield null instead of throwing.
        assertNull(MessageHandle.buildCMDMessage("not json"))
        assertNull(MessageHandle.buildCMDMessage(null))
    }

    @Test
    fun offlineCacheIsPerAccountAndClearedOnRead() {
        // The assertions below fix how account keys behave: a-b and ab share one entry, and the
        // entry saved for - is never returned.
        MessageHandle.saveOfflinePushMessage(app, "a-b", MessagePush().apply { ext = "1" })
        MessageHandle.saveOfflinePushMessage(app, "ab", MessagePush().apply { ext = "2" })
        MessageHandle.saveOfflinePushMessage(app, "other", MessagePush().apply { ext = "3" })
        MessageHandle.saveOfflinePushMessage(app, "-", MessagePush().apply { ext = "4" })
        // Both messages of the shared entry come back in save order.
        assertEquals(listOf("1", "2"), MessageHandle.getAndClearCachePushMessage(app, "ab")!!.map { it.ext })
        // Reading ab has already cleared the entry that a-b shares.
        assertNull(MessageHandle.getAndClearCachePushMessage(app, "a-b"))
        assertEquals(listOf("3"), MessageHandle.getAndClearCachePushMessage(app, "other")!!.map { it.ext })
        assertNull(MessageHandle.getAndClearCachePushMessage(app, "-"))
    }
}
