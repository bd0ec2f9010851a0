/*
 * Drives appToNav through a PageSession. With no map app, it only shows a toast. With one
 * installed, it starts a VIEW intent on a geo: URI whose coordinates are converted to WGS-84.
 * Malformed JSON yields no activity, toast or error.
 */
package com.taltarex.uniplugin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppToNavTest {
    @Test
    fun navigatesInWgs84OrTipsWithoutAMapApp() {
        val nav = """WCLModule.appToNav {"shopName":"4S店","lat":39.915,"lon":116.404}"""
        val session = PageSession()
        val none = session.run(nav)
        assertTrue(none, none.contains("toast: 未安装地图导航应用"))
        assertTrue(none, !none.contains("activity started"))

        // The input 39.915, 116.404 must come out shifted, to 39.9135957… and 116.3977555….
        val started = session.run("device app com.autonavi.minimap", nav)
        assertTrue(started, started.contains("activity started: android.intent.action.VIEW geo:39.9135957184983"))
        assertTrue(started, started.contains(",116.3977555008306"))

        val bad = session.run("""WCLModule.appToNav "{bad"""")
        assertEquals(bad, 0, Regex("activity started|toast|error").findAll(bad).count())
    }
}
