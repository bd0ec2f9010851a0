package com.taltarex.uniplugin

import com.taltarex.uniplugin.components.ObjectCache
import com.taltarex.uniplugin.push.receiver.MiPushReceiver
import com.taltarex.uniplugin.push.receiver.VivoPushReceiver
import com.taltarex.uniplugin.push.services.HonorMsgService
import com.taltarex.uniplugin.push.services.HuaweiPushService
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

        val tokens = listOf(
            { MiPushReceiver().onReceiveRegisterResult(app, MiPushCommandMessage("register", 0, listOf("mi-token"), null)) },
            { VivoPushReceiver().onReceiveRegId(app, "vivo-token") },
            { Robolectric.buildService(HuaweiPushService::class.java).create().get().onNewToken("hw-token") },
        )
        tokens.forEachIndexed { i, token ->
            token()
            peer.await(session, "sent LOGIN: {\"code\":0", count = i + 2)
        }
        MiPushReceiver().onReceiveRegisterResult(app, MiPushCommandMessage("register", 1, listOf("refused"), "no"))
        Robolectric.buildService(HonorMsgService::class.java).create().get().onNewToken("")
        session.run("wait 500")
        assertEquals(peer.printed(), 4, Regex("received LOGIN").findAll(peer.printed()).count())

        assertEquals("mi-token", ObjectCache.getCache<String>(app, "mi"))
        assertEquals("vivo-token", ObjectCache.getCache<String>(app, "vivo"))
        assertEquals("hw-token", ObjectCache.getCache<String>(app, "huawei"))
        assertNull(ObjectCache.getCache<String>(app, "honor"))
    }
}
