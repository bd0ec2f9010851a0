/*
 * Plays the push server by hand over a raw loopback socket. The first login is refused with the
 * socket left open, and the later logout is never answered. awaitRequest reads the app's frames
 * until it meets one of the wanted type. accept waits for the app's next connection while
 * advancing app time. The test finally steps the main looper past the 30 s task timeout and checks
 * that the app closed the connection itself.
 */
package com.taltarex.uniplugin

import android.os.Looper
import com.taltarex.uniplugin.push.WGMessage.MessageType
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.DataInputStream
import java.io.EOFException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit

/** A push server that refuses without disconnecting and leaves a logout unanswered, played over a raw socket. */
@RunWith(RobolectricTestRunner::class)
class PushUnansweredTest {
    /** Reads the client's frames until a request of that type; null once the client closed. */
    private fun awaitRequest(input: DataInputStream, type: MessageType): ByteArray? {
        while (true) {
            // Each frame starts with 5 bytes: a type byte, then the little-endian payload length.
            val head = ByteArray(5)
            try {
                input.readFully(head)
            } catch (e: EOFException) {
                // End of stream means the app closed the socket.
                return null
            }
            // Reads exactly the declared payload; readFully blocks until it arrives or the 10 s
            // read timeout fires.
            val body = ByteArray(ByteBuffer.wrap(head, 1, 4).order(ByteOrder.LITTLE_ENDIAN).int).also { input.readFully(it) }
            // Returns only request frames, type byte 2, whose little-endian message type equals
            // the wanted ordinal, and skips every other frame.
            if (head[0] == 2.toByte() && ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).short.toInt() == type.ordinal) return body
        }
    }

    /** Accepts the page's next connection, letting the app's time pass meanwhile. */
    private fun accept(server: ServerSocket, session: PageSession): Socket {
        // A 50 ms accept timeout turns the blocking accept into a poll, so app time can advance
        // between tries; 200 tries allow about 10 s.
        server.soTimeout = 50
        repeat(200) {
            try {
                // Reads on the accepted socket time out after 10 s, so a silent app fails the test
                // instead of hanging it.
                return server.accept().apply { soTimeout = 10000 }
            } catch (e: SocketTimeoutException) {
                session.pages.waitFor(50)
            }
        }
        throw AssertionError("the app never connected:\n${session.printed()}")
    }

    @Test
    fun aRefusedLoginIsRetriedAndAnUnansweredLogoutEndsTheSessionAtTheTimeout() {
        // A backlog of 5 lets the reconnect queue up while the first socket is still open.
        ServerSocket(0, 5, InetAddress.getLoopbackAddress()).use { server ->
            val session = PageSession()
            session.run("""WCLModule.loginSocket {"access_token":"t","uuid":"u-9","host":"127.0.0.1","port":${server.localPort},"app_id":"a"}""")
            // refused, and the socket left open: the app connects and logs in again
            accept(server, session).use { first ->
                assertTrue(awaitRequest(DataInputStream(first.getInputStream()), MessageType.LOGIN) != null)
                // Code 401 refuses the login without closing the socket, so the second accept
                // shows the app opened a new connection itself.
                first.getOutputStream().write(frame(payload(MessageType.LOGIN, """{"code":401,"msg":"no"}""")))
                accept(server, session).use { second ->
                    val input = DataInputStream(second.getInputStream())
                    assertTrue(awaitRequest(input, MessageType.LOGIN) != null)
                    second.getOutputStream().write(frame(payload(MessageType.LOGIN, """{"code":0,"data":{"token":"tk"}}""")))
                    // Waits for the app to report the successful login.
                    session.awaitOutput("on login.")
                    // the logout is never answered: after the 30 s task timeout the app ends the session itself
                    session.run("WCLModule.logoutSocket")
                    // The LOGOUT request is read and then left unanswered.
                    assertTrue(awaitRequest(input, MessageType.LOGOUT) != null)
                    // Advancing the main looper 31 s takes it past the 30 s task timeout.
                    shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.SECONDS)
                    // null means the stream ended with no further LOGOUT, so the app closed the
                    // connection.
                    assertNull(awaitRequest(input, MessageType.LOGOUT))
                }
            }
        }
    }
}
