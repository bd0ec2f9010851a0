package com.taltarex.uniplugin

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    @Test
    fun shareOpensShareActivityWhichFailsWithoutWeWorkAndAnswersTheCallback() {
        val session = PageSession()
        val share = session.run("""WCLModule.shareWWKLink {"title":"试驾邀请","link":"https://example.com/a","desc":"d","thumbImg":"","appid":"ww1","agentId":"100","scheme":"wwauth1"}""")
        assertTrue(share, share.contains("activity started: com.taltarex.uniplugin.ui.activitys.ShareActivity for result 18991"))
        assertTrue(share, share.contains("activity opened: ShareActivity"))
        assertTrue(share, share.contains("toast: 分享失败"))
        assertTrue(share, share.contains("activity finished: ShareActivity result 0"))
        assertTrue(share, share.contains("callback shareWWKLink: null"))

        val bad = session.run("""WCLModule.shareWWKLink "{bad"""")
        assertTrue(bad, bad.contains("log WCLModule: shareWWKLink error") && !bad.contains("activity"))
    }
}
