/*
 * Checks the app's helpers and its test-drive notification under Robolectric, without the page
 * console. It covers coordinate conversion, the date, JSON and asset helpers, the numeric input
 * filter, and the notification's title, text and progress bars. The notification cases post a real
 * notification through TestDriveNotificationManager and read it back from the system
 * NotificationManager. They then inflate its big content view so the bars and layouts can be
 * inspected. Each case builds its payload from five numbers, so every expected string follows from
 * those numbers alone.
 */
package com.taltarex.uniplugin

import android.app.NotificationManager
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.taltarex.uniplugin.datas.TestDriveData
import com.taltarex.uniplugin.services.TestDriveNotificationManager
import com.taltarex.uniplugin.utils.DateUtil
import com.taltarex.uniplugin.utils.JsonUtil
import com.taltarex.uniplugin.utils.LocationUtils
import com.taltarex.uniplugin.utils.StringUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PageRulesTest {
    /**
     * The Robolectric application, used as the Context for views, assets and system services.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun gcj02ToWgs84OnKnownPoints() {
        // The 1e-9 tolerance pins every shown digit of the converted point, so any change in the
        // conversion's arithmetic fails here.
        assertArrayEquals(doubleArrayOf(39.91359571849836, 116.39775550083061), LocationUtils.gcj02ToWGS84(39.915, 116.404), 1e-9)
        // outside China the coordinates stay
        assertArrayEquals(doubleArrayOf(48.8566, 2.3522), LocationUtils.gcj02ToWGS84(48.8566, 2.3522), 0.0)
    }

    @Test
    fun dateJsonAndAssetHelpersAnswerBadInputWithoutThrowing() {
        // An unparsable end date yields false instead of throwing.
        assertFalse(DateUtil.isWholeMonth("2024-02-01", "not a date", "yyyy-MM-dd"))
        // The 29th closes February in the leap year 2024, so this range counts as the whole month.
        assertTrue(DateUtil.isWholeMonth("2024-02-01", "2024-02-29", "yyyy-MM-dd"))
        assertFalse(DateUtil.afterNow("not a date", "yyyy-MM-dd"))
        // An empty JSON string yields an empty array, not null.
        assertEquals(0, JsonUtil.fromJsonArrayString("", Array<String>::class.java).size)
        // Reads the plugin manifest from the assets; the !! makes a missing asset fail the test.
        assertTrue(StringUtil.getStringFromAssets(app, "dcloud_uniplugins.json")!!.contains("WCLModule"))
    }

    @Test
    fun theNumberFilterChecksTheTextTheFieldWouldHold() {
        // With a minimum of 10, typing a lone 5 must still be accepted as a step toward a valid
        // value; the second digit then makes 50, inside 10..99.
        val atLeastTen = EditText(app).apply { StringUtil.setMaxMinValueFilter(this, 10, 99) }
        atLeastTen.text.append("5")
        atLeastTen.text.append("0")
        assertEquals("50", atLeastTen.text.toString())
        val upToTwenty = EditText(app).apply { StringUtil.setMaxMinValueFilter(this, null, 20); setText("5") }
        // With no lower bound and a maximum of 20, inserting 1 before 5 gives 15, which is
        // allowed.
        upToTwenty.text.insert(0, "1")
        assertEquals("15", upToTwenty.text.toString())
        // Inserting 0 at the end would make 150, above 20, so the edit is refused. The filter
        // judges the whole resulting text, not the inserted digit on its own.
        upToTwenty.text.insert(2, "0")
        assertEquals("15", upToTwenty.text.toString())
    }

    /**
     * Posts the notification for the given JSON and returns its title, its text and its inflated
     * big view. The notification is found by id 100, and single() fails if none or several carry
     * that id.
     */
    private fun notify(json: String): Triple<String, String, View> {
        TestDriveNotificationManager(app).scheduleNotify(JsonUtil.fromJsonObjectString(json, TestDriveData::class.java)!!)
        val n = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.single { it.id == 100 }.notification
        // bigContentView is a RemoteViews; applying it into a throwaway FrameLayout builds real
        // views whose visibility and progress can be read.
        val view = n.bigContentView.apply(app, FrameLayout(app))
        // Title and text come from the standard android.title and android.text extras.
        return Triple(n.extras.getCharSequence("android.title").toString(), n.extras.getCharSequence("android.text").toString(), view)
    }

    /**
     * Renders a ProgressBar as progress/max when visible and as gone otherwise, so one assertion
     * checks both visibility and fill.
     */
    private fun View.bar(id: Int) = findViewById<ProgressBar>(id)!!.let { if (it.visibility == View.VISIBLE) "${it.progress}/${it.max}" else "gone" }

    @Test
    fun testDriveTitlesTextsAndProgress() {
        // Argument to field: type to incident, state to incidentType, used to experienceTime, left
        // to remainingTime, total to totalTime.
        fun t(type: Int, state: Int, used: Int, left: Int, total: Int) =
            notify("""{"incident":$type,"incidentType":$state,"experienceTime":$used,"remainingTime":$left,"totalTime":$total}""")

        // Incident 2 with state 1 fills the 20-step first bar and hides the drive bar; its text
        // shows both the used and the remaining minutes.
        t(2, 1, 10, 20, 30).let { (title, text, v) ->
            assertEquals("试乘中", title); assertEquals("已用时10分钟，剩余20分钟", text)
            assertEquals("3/20", v.bar(R.id.bg_progressbar)); assertEquals("gone", v.bar(R.id.bg_progressbar_drive))
        }
        // 90 used minutes are split into 1 hour 30 minutes in the text, and zero minutes left
        // selects the overtime wording.
        t(2, 1, 90, 0, 60).let { (title, text, v) ->
            assertEquals("试乘中", title); assertEquals("已试乘1小时30分钟，已超时", text); assertEquals("17/20", v.bar(R.id.bg_progressbar))
        }
        // Under incident 1, three minutes left selects the about-to-end wording instead of the
        // remaining-time wording.
        t(1, 1, 20, 3, 30).let { (title, text, v) ->
            assertEquals("试乘中", title); assertEquals("已试乘20分钟，即将结束", text); assertEquals("10/20", v.bar(R.id.bg_progressbar))
        }
        // Zero minutes left under incident 1 adds the prompt to switch over to the drive.
        t(1, 1, 30, 0, 30).let { (_, text, _) -> assertEquals("已试乘30分钟，已超时，请切换试驾", text) }
        // With plenty of time left, only the elapsed minutes are shown.
        t(1, 1, 5, 25, 30).let { (_, text, _) -> assertEquals("已试乘5分钟", text) }
        // State 3 has its own title and text, and the first bar still shows a fill.
        t(1, 3, 5, 25, 30).let { (title, text, v) ->
            assertEquals("待切换试驾", title); assertEquals("试乘已结束，等待切换试驾", text); assertEquals("18/20", v.bar(R.id.bg_progressbar))
        }
        // State 2 switches to the drive bar, whose maximum follows the total of 40, hides the
        // first bar and shows the middle icon.
        t(1, 2, 20, 10, 40).let { (title, text, v) ->
            assertEquals("试驾中", title); assertEquals("已用时20分钟，剩余10分钟", text)
            assertEquals("32/40", v.bar(R.id.bg_progressbar_drive)); assertEquals("gone", v.bar(R.id.bg_progressbar))
            assertEquals(View.VISIBLE, v.findViewById<View>(R.id.middle_icon)!!.visibility)
        }
        // Overtime in state 2 still leaves the drive bar short of full, at 36 of 40.
        t(1, 2, 45, 0, 40).let { (_, text, v) ->
            assertEquals("已试驾45分钟，已超时", text); assertEquals("36/40", v.bar(R.id.bg_progressbar_drive))
        }
        // Incident 3 swaps layouts: the progress layout is gone and the completed layout is
        // visible.
        t(3, 2, 45, 0, 40).let { (title, text, v) ->
            assertEquals("试乘试驾已完成", title); assertEquals("试乘试驾已完成，待客户评价", text)
            assertEquals(View.GONE, v.findViewById<View>(R.id.big_test_lay)!!.visibility)
            assertEquals(View.VISIBLE, v.findViewById<View>(R.id.big_test_done)!!.visibility)
        }
    }
}
