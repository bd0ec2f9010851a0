package com.taltarex.uniplugin

import com.hihonor.push.sdk.HonorPushDataMsg
import com.huawei.hms.push.RemoteMessage
import com.taltarex.uniplugin.push.receiver.MiPushReceiver
import com.taltarex.uniplugin.push.receiver.VivoPushReceiver
import com.taltarex.uniplugin.push.services.HonorMsgService
import com.taltarex.uniplugin.push.services.HuaweiPushService
import com.vivo.push.model.UPSNotificationMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VendorMessageTest {
    @Test
    fun passThroughCmdMessagesAreCachedForTheNextLogin() {
        val app = RuntimeEnvironment.getApplication()
        val peer = PushPeer()
        val session = peer.loggedIn(PageSession())

        MiPushReceiver().onNotificationMessageArrived(app, MiPushMessage().apply { content = """{"type":"cmd","from":"mi"}""" })
        MiPushReceiver().onNotificationMessageArrived(app, MiPushMessage().apply { content = """{"type":"chat","from":"mi-chat"}""" })
        VivoPushReceiver().onForegroundMessageArrived(UPSNotificationMessage(mapOf("type" to "cmd", "from" to "vivo")))
        Robolectric.buildService(HuaweiPushService::class.java).create().get()
            .onMessageReceived(RemoteMessage(mapOf("type" to "cmd", "from" to "huawei")))
        Robolectric.buildService(HonorMsgService::class.java).create().get()
            .onMessageReceived(HonorPushDataMsg("""{"type":"cmd","from":"honor"}"""))
        val shown = session.run("wait 100")
        assertFalse(shown, shown.contains("notification"))

        val delivered = session.run(peer.login())
        for (vendor in listOf("mi", "vivo", "huawei", "honor")) {
            assertEquals(delivered, 1, Regex("callback loginSocket: .*from[^,]*\"$vendor[\\\\\"]").findAll(delivered).count())
        }
        assertFalse(delivered, delivered.contains("mi-chat"))
    }
}
