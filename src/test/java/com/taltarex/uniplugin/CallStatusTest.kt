/*
 * While listenCallStatus is on, each simulated phone state reaches the page as a callback carrying
 * that status. After listen 0, further state changes produce no callback.
 */
package com.taltarex.uniplugin

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallStatusTest {
    @Test
    fun callStateChangesReachTheCallbackWhileListening() {
        val session = PageSession()
        session.run("""WCLModule.listenCallStatus {"listen":1}""")
        val ringing = session.run("device call 1", "device call 2")
        assertTrue(ringing, ringing.contains("""callback listenCallStatus: {"status":1}""") && ringing.contains("""{"status":2}"""))
        val stopped = session.run("""WCLModule.listenCallStatus {"listen":0}""", "device call 0")
        assertTrue(stopped, !stopped.contains("callback"))
    }
}
