/*
 * Walks one 2 s audio file through the playAudio commands. Type 1 starts, 2 pauses, 3 resumes, 5
 * seeks, 6 sets the rate, and a type 4 callback arrives when playback reaches the end. Every
 * command is answered by a callback line carrying the same type, which the test finds in the
 * session output. The foreground-service notification opens the session and the service unbinding
 * closes it. After the end, pause and rate both fail because nothing is playing.
 */
package com.taltarex.uniplugin

import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayAudioTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun playPauseResumeSeekRateAndStopAtTheEnd() {
        val file = writeAdts(folder.newFile("a.aac"), 86) // 2 s
        val session = PageSession()
        val first = session.run("""WCLModule.playAudio {"type":1,"src":"$file"}""")
        assertTrue(first, first.contains("[FOREGROUND_SERVICE_ID] AI云助手 | 正在播放音频"))
        // Waits for the first progress callback, which carries currentTime along with the
        // duration.
        val progress = session.awaitOutput("\"currentTime\":")
        assertTrue(progress, progress.contains("""callback playAudio: {"type":1,"msg":"success","duration":"""))

        // The pause reply is already in run's own output, so it is printed while the line is
        // handled, with no wait needed.
        val paused = session.run("""WCLModule.playAudio {"type":2}""")
        assertTrue(paused, paused.contains("""callback playAudio: {"type":2,"msg":"success""""))
        session.run("""WCLModule.playAudio {"type":3}""")
        val resumed = session.awaitOutput("""callback playAudio: {"type":3,"msg":"success"""")
        assertTrue(resumed, resumed.contains("""callback playAudio: {"type":3,"msg":"success""""))
        session.run("""WCLModule.playAudio {"type":5,"currentTime":1.5}""")
        val seeked = session.awaitOutput("""callback playAudio: {"type":5,"msg":"success"""")
        // Seeks to 1.5 s of 2 s; playback may move on before the reply, so any position from 1.5
        // to 1.9 is accepted.
        assertTrue(seeked, Regex("""\{"type":5,"msg":"success","duration":[\d.]+,"currentTime":1\.[5-9]""").containsMatchIn(seeked))
        val rate = session.run("""WCLModule.playAudio {"type":6,"rate":2}""")
        assertTrue(rate, rate.contains("""callback playAudio: {"type":6,"msg":"success""""))

        // At rate 2 the last half second ends quickly, and the end callback reports both duration
        // and final position just under 2.
        val end = session.awaitOutput("""{"type":4,"msg":"success"""")
        assertTrue(end, Regex(""""duration":1\.9\d*,"currentTime":1\.9""").containsMatchIn(end))
        assertTrue(end, end.contains("service unbound"))
        // Both commands run after the service unbound, and each answers fail with no duration or
        // position.
        val idle = session.run("""WCLModule.playAudio {"type":2}""", """WCLModule.playAudio {"type":6}""")
        assertTrue(idle, idle.contains("""callback playAudio: {"type":2,"msg":"fail"}"""))
        assertTrue(idle, idle.contains("""callback playAudio: {"type":6,"msg":"fail"}"""))
    }
}
