/*
 * Runs uploadCallRecordFile through the page console against a local UploadServer and checks four
 * outcomes. Without all-files access the call is refused; with it, the stored copy is
 * byte-identical to the file; an empty token gives a blank callback; and an offline network gives
 * {}.
 */
package com.taltarex.uniplugin

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import uploadserver.UploadServer

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun uploadsTheFileAndAnswersWhatTheServerStored() {
        val stored = folder.newFolder("stored")
        val server = UploadServer(0, stored, PrintStream(ByteArrayOutputStream())).start()
        // Byte values 0..255 repeat across 3000 bytes, so any lost or reordered byte breaks the
        // comparison below.
        val file = folder.newFile("call.aac").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val upload = { token: String -> """WCLModule.uploadCallRecordFile "http://127.0.0.1:${server.port}/" "$file" 7 "$token"""" }
        val session = PageSession()

        val noAccess = session.run(upload("tok"))
        // Without all-files access the call returns false at once and never calls back.
        assertTrue(noAccess, noAccess.contains("returned: false") && !noAccess.contains("callback"))

        session.run("device storage grant")
        session.run(upload("tok"))
        // The upload completes after run returns, so the callback line is awaited rather than
        // taken from run's output.
        val ok = session.awaitOutput("callback uploadCallRecordFile")
        assertTrue(ok, Regex("""callback uploadCallRecordFile: \{"code":0,.*"url":"http://127.0.0.1:\d+/files/callRecord_\d+\.aac","filename":"callRecord_\d+\.aac"""").containsMatchIn(ok))
        assertArrayEquals(file.readBytes(), stored.listFiles()!!.single().readBytes())

        session.run(upload(""))
        val refused = session.awaitOutput("callback uploadCallRecordFile")
        // Either ending means the callback got an empty string for the empty token.
        assertTrue(refused, refused.contains("callback uploadCallRecordFile: \n") || refused.endsWith("callback uploadCallRecordFile: "))

        val offline = session.run("device network off", upload("tok"))
        assertTrue(offline, offline.contains("callback uploadCallRecordFile: {}"))
        server.stop()
    }
}
