/*
 * Wraps the page console so tests can type command lines and read back what the app printed,
 * captured in memory as UTF-8 text. run feeds lines in and returns only the output they produced.
 * awaitOutput advances app time until the expected text appears. Both move a shared mark, so each
 * wait searches only the output that came after the last run or wait.
 */
package com.taltarex.uniplugin

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import pageconsole.Pages

/** Drives the app as its pages do, through the page console, and gives back what each line printed. */
class PageSession {
    private val buffer = ByteArrayOutputStream()
    val pages = Pages(PrintStream(buffer, true, "UTF-8"))
    /** Where the last run started or the last wait ended: awaitOutput looks from there on. */
    private var mark = 0

    @Synchronized
    fun printed(): String = buffer.toString("UTF-8")

    fun run(vararg lines: String): String {
        val start = printed().length
        mark = start
        lines.forEach { pages.line(it) }
        return printed().substring(start)
    }

    /** Waits until the output holds text, letting time pass on the main looper meanwhile. */
    fun awaitOutput(text: String, ms: Long = 5000): String {
        val start = mark
        var left = ms
        while (left > 0 && !printed().substring(start).contains(text)) {
            pages.waitFor(50)
            left -= 50
        }
        // Output printed during this extra 100 ms lands in this result, because the mark then
        // moves past it.
        pages.waitFor(100)
        mark = printed().length
        return printed().substring(start)
    }
}
