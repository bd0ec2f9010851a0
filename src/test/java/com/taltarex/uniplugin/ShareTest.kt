/*
 * Checks ShareActivity in two ways. Through the page console, shareWWKLink starts it for a result;
 * directly, it is built with a Share extra and sent a finished-share result.
 */
package com.taltarex.uniplugin

import android.app.Activity
import android.content.Intent
import com.taltarex.uniplugin.datas.Share
import com.taltarex.uniplugin.ui.activitys.ShareActivity
import com.umeng.socialize.bean.SHARE_MEDIA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    @Test
    fun shareOpensShareActivityWhichFailsWithoutWeWorkAndAnswersTheCallback() {
        val session = PageSession()
        // With no WeWork app present, the expected output has ShareActivity toasting 分享失败,
        // finishing with result 0 (Activity.RESULT_CANCELED), and the callback getting null.
        val share = session.run("""WCLModule.shareWWKLink {"title":"试驾邀请","link":"https://example.com/a","desc":"d","thumbImg":"","appid":"ww1","agentId":"100","scheme":"wwauth1"}""")
        assertTrue(share, share.contains("activity started: com.taltarex.uniplugin.ui.activitys.ShareActivity for result 18991"))
        assertTrue(share, share.contains("activity opened: ShareActivity"))
        assertTrue(share, share.contains("toast: 分享失败"))
        assertTrue(share, share.contains("activity finished: ShareActivity result 0"))
        assertTrue(share, share.contains("callback shareWWKLink: null"))

        // Malformed JSON must only be logged, with no activity started.
        val bad = session.run("""WCLModule.shareWWKLink "{bad"""")
        assertTrue(bad, bad.contains("log WCLModule: shareWWKLink error") && !bad.contains("activity"))
    }

    @Test
    fun aShareThatSucceedsReturnsTheSharedItem() {
        // setMedia names the platform that onResult below then reports as finished.
        val share = Share(Share.ShareType.TYPE_MIN).shareMin("t", "c", "", "gh_1", "pages/a").apply { setMedia(SHARE_MEDIA.WXWORK) }
        val intent = Intent(RuntimeEnvironment.getApplication(), ShareActivity::class.java).putExtra(ShareActivity.EXTRA_SHARE, share)
        val activity = Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()
        // as the share SDK reports a finished share
        activity.onResult(SHARE_MEDIA.WXWORK)
        // The caller receives RESULT_OK with the same Share under EXTRA_DATA, matched here by its
        // title.
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("t", (result.getSerializableExtra(ShareActivity.EXTRA_DATA) as Share).title)
    }
}
