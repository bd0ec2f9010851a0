/*
 * Checks fileFilter against a temporary folder. The key matches anywhere in a file name, and
 * createTime drops files last modified before it. A missing path returns an empty list rather than
 * an error.
 */
package com.taltarex.uniplugin

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class FileFilterTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun filtersByNameKeyAndCreateTime() {
        val dir = folder.newFolder("records")
        dir.resolve("call ab 1.aac").writeText("x")
        dir.resolve("other.aac").writeText("y")
        // ab_old.aac is backdated to 2020, so its name still matches the key and only createTime
        // can drop it.
        dir.resolve("ab_old.aac").apply { writeText("z") }
            .setLastModified(SimpleDateFormat("yyyy-MM-dd").parse("2020-01-01")!!.time)
        val session = PageSession()

        // Each call also waits for the fileFilter callback line, and both outputs are searched.
        fun filter(json: String) = session.run("WCLModule.fileFilter $json") + session.awaitOutput("callback fileFilter")
        val byKey = filter("""{"path":"$dir","key":"ab"}""")
        assertTrue(byKey, byKey.contains("call ab 1.aac") && byKey.contains("ab_old.aac"))
        assertFalse(byKey, byKey.contains("other.aac"))

        val byTime = filter("""{"path":"$dir","key":"ab","createTime":"2021-01-01 00:00:00"}""")
        assertTrue(byTime, byTime.contains("call ab 1.aac"))
        assertFalse(byTime, byTime.contains("ab_old.aac"))

        val missing = filter("""{"path":"$dir/none"}""")
        assertTrue(missing, missing.contains("callback fileFilter: []"))
    }
}
