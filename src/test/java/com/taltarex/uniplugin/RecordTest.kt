/*
 * Drives the record command through the page console, with a simulated microphone tone and
 * permission, and checks the callbacks and the AAC slice files written. Type 1 starts, 2 pauses, 3
 * resumes and 4 stops. An unknown type is answered with a type 1 failure. Changing the simulated
 * call state gives a type 9 callback, and setting it back gives a type 10 callback. Recording runs
 * in a bound service behind a foreground notification, so the test waits for the unbinding before
 * it inspects files.
 */
package com.taltarex.uniplugin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun recordWritesAacSlicesAndAnswersEachCommand() {
        val dir = folder.newFolder("rec")
        val start = """WCLModule.record {"type":1,"time":0,"path":"$dir","prefix":"call"}"""
        val session = PageSession()
        session.run("device mic tone 440")

        // Without RECORD_AUDIO the app requests the permission and binds no service.
        val denied = session.run(start)
        assertTrue(denied, denied.contains("activity started: android.content.pm.action.REQUEST_PERMISSIONS"))
        assertFalse(denied, denied.contains("service bound"))

        session.run("device permission RECORD_AUDIO")
        val started = session.run(start)
        // The start reply has progress 0.0 and no file path yet.
        assertTrue(started, started.contains("""callback record: {"type":1,"msg":"success","progress":"0.0","filePath":""}"""))
        assertTrue(started, started.contains("[FOREGROUND_SERVICE_ID] AI云助手 | 正在录音"))
        // An unsupported command type is answered with a type 1 failure.
        val bad = session.run("""WCLModule.record {"type":9}""")
        assertTrue(bad, bad.contains("""callback record: {"type":1,"msg":"fail","progress":"0.0","filePath":""}"""))

        val slice = session.awaitOutput(""""filePath":"$dir/call_""")
        // Progress 1.0 is reported with an empty path, so progress callbacks and slice callbacks
        // are different lines.
        assertTrue(slice, slice.contains(""""progress":"1.0","filePath":"""""))
        // Pause, wait, resume and wait run in one go, and the waits let recording continue so
        // further slices are cut.
        session.run("""WCLModule.record {"type":2}""", "wait 300", """WCLModule.record {"type":3}""", "wait 500")
        // Joins the immediate stop reply with the output up to the unbinding, since the stop
        // callback may land in either.
        val stopped = session.run("""WCLModule.record {"type":4}""") + session.awaitOutput("service unbound")
        // The stop reply names the final slice as the prefix, an underscore, two numbers and .aac,
        // and it also carries a duration.
        assertTrue(stopped, Regex(""""type":4,"msg":"success","progress":"[0-9.]+","filePath":"$dir/call_\d+_\d+\.aac","duration":""").containsMatchIn(stopped))
        assertTrue(stopped, stopped.contains("service unbound"))

        val files = dir.listFiles()!!.sortedBy { it.name }
        // Expects at least three slices, all named by that same pattern.
        assertTrue(files.map { it.name }.toString(), files.size >= 3 && files.all { Regex("""call_\d+_\d+\.aac""").matches(it.name) })
        // Every file begins with 0xFF, the first byte of an ADTS sync word, so each slice starts
        // on a frame boundary.
        files.forEach { assertEquals(0xFF, it.readBytes()[0].toInt() and 0xFF) }
        // a slice is cut once 147456 bytes are written: within one frame past that
        assertTrue(files.any { it.length() in 147456 until 147456 + 2055 })
    }

    @Test
    fun aPhoneCallPausesTheRecordingUntilItEnds() {
        val dir = folder.newFolder("call")
        val session = PageSession()
        session.run("device mic tone 440", "device permission RECORD_AUDIO", """WCLModule.record {"type":1,"time":0,"path":"$dir","prefix":"call"}""")
        session.awaitOutput(""""progress":"1.0"""")
        // Call state 2 is answered with type 9 and state 0 with type 10, and recording can still
        // be stopped afterwards.
        session.run("device call 2")
        assertTrue(session.awaitOutput(""""type":9"""), session.printed().contains("""callback record: {"type":9,"msg":"success""""))
        session.run("wait 300", "device call 0")
        assertTrue(session.awaitOutput(""""type":10"""), session.printed().contains("""callback record: {"type":10,"msg":"success""""))
        val stopped = session.run("""WCLModule.record {"type":4}""") + session.awaitOutput("service unbound")
        assertTrue(stopped, Regex(""""type":4,"msg":"success","progress":"[0-9.]+","filePath":"$dir/call_\d+_\d+\.aac"""").containsMatchIn(stopped))
    }
}
