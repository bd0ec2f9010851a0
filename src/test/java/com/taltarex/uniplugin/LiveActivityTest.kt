/*
 * Checks the test-drive live notification. Through the page, request posts notification 100 with a
 * custom layout and holds a TestDrive wake lock. Update rewrites the title and text for the
 * finished state, and end removes the notification and releases the lock. The second test starts
 * TestDriveNotificationServer directly and expects it to run in the foreground with notification
 * 100.
 */
package com.taltarex.uniplugin

import android.app.NotificationManager
import android.content.Intent
import com.taltarex.uniplugin.datas.TestDriveData
import com.taltarex.uniplugin.services.TestDriveNotificationServer
import com.taltarex.uniplugin.utils.JsonUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveActivityTest {
    @Test
    fun requestAndUpdatePostTheTestDriveNotificationAndEndRemovesIt() {
        val session = PageSession()
        val request = session.run("""WCLModule.liveActivity {"activityType":"request","incident":1,"incidentType":1,"experienceTime":10,"remainingTime":20,"totalTime":30}""")
        assertTrue(request, request.contains("notification 100: [BusinessTestDrive] 试乘中 | 已试乘10分钟 (custom layout)"))
        assertTrue(request, request.contains("wake lock held (wcl:TestDrive)"))
        val update = session.run("""WCLModule.liveActivity {"activityType":"update","incident":4,"incidentType":2,"experienceTime":40,"remainingTime":0,"totalTime":30}""")
        assertTrue(update, update.contains("notification 100: [BusinessTestDrive] 试乘试驾已完成 | 试乘试驾已完成，客户已评价"))
        val end = session.run("""WCLModule.liveActivity {"activityType":"end"}""")
        assertTrue(end, end.contains("notification removed: [BusinessTestDrive]") && end.contains("wake lock released"))
    }

    @Test
    fun theTestDriveServiceStartedForItsNotificationGoesToTheForeground() {
        val app = RuntimeEnvironment.getApplication()
        // The JSON carries the same fields as the request payload above. It is parsed into
        // TestDriveData so it can travel in the intent as EXTRA_DATA.
        val data = JsonUtil.fromJsonObjectString("""{"incident":1,"incidentType":1,"experienceTime":10,"remainingTime":20,"totalTime":30}""", TestDriveData::class.java)!!
        // as TestDriveNotificationServer.testDriveNotify starts it
        val intent = Intent(app, TestDriveNotificationServer::class.java).putExtra("EXTRA_DATA", data)
        // create and startCommand run the service's own start path. The last foreground
        // notification id shows whether it moved to the foreground with id 100.
        val service = Robolectric.buildService(TestDriveNotificationServer::class.java, intent).create().startCommand(0, 1)
        assertEquals(100, shadowOf(service.get()).lastForegroundNotificationId)
        val shown = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.single { it.id == 100 }.notification
        assertEquals("试乘中", shown.extras.getCharSequence("android.title").toString())
        // Destroying the service stops it from carrying its foreground state into later tests.
        service.destroy()
    }
}
