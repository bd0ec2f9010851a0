/*
 * Provides the test-side push server and the binary request encoding that server uses. PushPeer
 * starts a PushServer on loopback that accepts a single uuid with its token, and it collects
 * everything the server prints. It also builds the loginSocket command that points the app at that
 * server. await advances app time through the page session until the server log holds the text
 * enough times, and otherwise fails with the full log. frame wraps a payload in a 5-byte header, a
 * type byte 2 followed by the little-endian payload length, for tests that talk to the app's
 * socket code directly.
 */
package com.taltarex.uniplugin

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import com.taltarex.uniplugin.push.WGMessage.MessageType
import pushserver.PushServer

/** The push server replacement as the peer over loopback, with what it printed. */
class PushPeer(port: Int = 0, val uuid: String = "u-1001", val token: String = "acct-secret") {
    private val log = ByteArrayOutputStream()
    /**
     * Port 0 lets the OS choose a free port; server.port then reports it, so login can embed it
     * and a reconnect test can reuse it.
     */
    val server: PushServer = PushServer(port, mapOf(uuid to token), PrintStream(log, true, "UTF-8")).start()

    fun printed(): String = synchronized(log) { log.toString("UTF-8") }

    fun login(accountToken: String = token) =
        """WCLModule.loginSocket {"access_token":"$accountToken","uuid":"$uuid","host":"127.0.0.1","port":${server.port},"app_id":"app-1"}"""

    /** Logs the page in and waits for the first heartbeat reply. */
    fun loggedIn(session: PageSession): PageSession {
        session.run(login())
        await(session, "sent heartbeat reply")
        return session
    }

    /** Waits, letting the app's time pass, until the server printed text count times. */
    fun await(session: PageSession, text: String, count: Int = 1, ms: Long = 10000) {
        var left = ms
        // The text is escaped so braces and quotes match literally, and counting matches lets a
        // caller wait for a repeated event such as a second LOGIN.
        while (left > 0 && Regex(Regex.escape(text)).findAll(printed()).count() < count) {
            session.pages.waitFor(50)
            left -= 50
        }
        // Checked again after the loop, so a timeout fails with the server log instead of
        // returning quietly.
        check(Regex(Regex.escape(text)).findAll(printed()).count() >= count) { "server never printed $text:\n${printed()}" }
    }
}

/** A request payload as the server writes it: type and length little-endian, the id high byte first. */
fun payload(type: MessageType, body: String, id: Long = 7L, declaredLength: Int? = null): ByteArray {
    val json = body.toByteArray()
    // The layout is a 2-byte type (the MessageType ordinal), an 8-byte id, a 4-byte length and
    // then the JSON, 14 header bytes in all. A body of {} gives 16 bytes. declaredLength lets a
    // test write a length other than the real one.
    return ByteBuffer.allocate(14 + json.size).order(ByteOrder.LITTLE_ENDIAN)
        .putShort(type.ordinal.toShort())
        .order(ByteOrder.BIG_ENDIAN).putLong(id).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(declaredLength ?: json.size).put(json).array()
}

/** A request frame as the server sends it: type 2, the payload's length little-endian, the payload. */
fun frame(body: ByteArray): ByteArray =
    ByteBuffer.allocate(5 + body.size).order(ByteOrder.LITTLE_ENDIAN).put(2).putInt(body.size).put(body).array()
