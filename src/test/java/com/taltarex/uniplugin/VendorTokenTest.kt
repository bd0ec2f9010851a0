/*
 * Checks that tokens from the mi, vivo and huawei paths are cached under the maker's name and each
 * triggers a new LOGIN. A refused mi registration and an empty honor token must do neither.
 */
package com.taltarex.uniplugin

import com.taltarex.uniplugin.components.ObjectCache
import com.taltarex.uniplugin.push.receiver.MiPushReceiver
import com.taltarex.uniplugin.push.services.HonorMsgService
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VendorTokenTest {
    @Test
    fun vendorTokensAreCachedUnderTheirPlatformAndReconnect() {
        val app = RuntimeEnvironment.getApplication()
        val peer = PushPeer()
        val session = peer.loggedIn(PageSession())

        listOf("mi", "vivo", "huawei").forEachIndexed { i, maker ->
            session.run("device push $maker token $maker-token")
            // The logged-in session has already sent one LOGIN, so the token at index i makes i +
            // 2 in total; for example, the huawei token at index 2 makes 4.
            peer.await(session, "sent LOGIN: {\"code\":0", count = i + 2)
        }
        // A non-zero result code, unlike the 0 that the console sends for a successful
        // registration.
        MiPushReceiver().onReceiveRegisterResult(app, MiPushCommandMessage("register", 1, listOf("refused"), "no"))
        Robolectric.buildService(HonorMsgService::class.java).create().get().onNewToken("")
        session.run("wait 500")
        // Four LOGINs: the first login plus one for each of the three cached tokens; the refused
        // mi result and the empty honor token add none.
        assertEquals(peer.printed(), 4, Regex("received LOGIN").findAll(peer.printed()).count())

        assertEquals("mi-token", ObjectCache.getCache<String>(app, "mi"))
        assertEquals("vivo-token", ObjectCache.getCache<String>(app, "vivo"))
        assertEquals("huawei-token", ObjectCache.getCache<String>(app, "huawei"))
        assertNull(ObjectCache.getCache<String>(app, "honor"))
    }
}
