/*
 * Plays an HLS playlist made of two ADTS segments through the page console and checks the
 * completion callback. Each segment holds 43 frames, half of the 86 that make a 2 s file in the
 * other playback test, and is listed as 1 second. The playlist therefore totals 2 seconds, which
 * must appear as the reported duration. A second request names a missing file and must end in the
 * failure callback.
 */
package com.taltarex.uniplugin

import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayAudioSourcesTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun anHlsPlaylistPlaysThroughExoPlayerAndAMissingFileFails() {
        val dir = folder.newFolder("hls")
        writeAdts(dir.resolve("s0.aac"), 43)
        writeAdts(dir.resolve("s1.aac"), 43)
        dir.resolve("list.m3u8").writeText(
            "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\ns0.aac\n#EXTINF:1.0,\ns1.aac\n#EXT-X-ENDLIST\n")
        val session = PageSession()
        session.run("""WCLModule.playAudio {"type":1,"src":"$dir/list.m3u8"}""")
        val hls = session.awaitOutput("""{"type":4,"msg":"success"""")
        // Type 4 is the end-of-playback callback; duration 2 matches the two one-second segments.
        assertTrue(hls, hls.contains(""""duration":2"""))
        // The media3 HLS module appearing in the output shows the playlist went through the HLS
        // path.
        assertTrue(hls, hls.contains("media3.exoplayer.hls"))

        session.run("""WCLModule.playAudio {"type":1,"src":"$dir/none.aac"}""")
        // Allows 15 s of app time for the failure to be reported.
        val missing = session.awaitOutput("callback playAudio", 15000)
        // The failure reply reports zero for both duration and position.
        assertTrue(missing, missing.contains("""callback playAudio: {"type":1,"msg":"fail","duration":0,"currentTime":0}"""))
    }
}
