/*
 * Keeps resource ids from drifting away from their names. The first test scans the app's source
 * for every R.type.name reference and reads each id from the generated R class by reflection. It
 * then checks that the resource system maps that id back to the same type and name. The second
 * test inflates each layout the code uses and checks that every view id looked up in it is
 * present.
 */
package com.taltarex.uniplugin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResourcePinTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Every R.<type>.<name> that the code uses resolves, by its R.java id, to that resource. */
    @Test
    fun everyUsedIdIsPinned() {
        // The relative path means the test must run with the module directory as its working
        // directory.
        val used = File("src/main/java").walk()
            .filter { it.isFile && it.name != "R.java" && (it.name.endsWith(".kt") || it.name.endsWith(".java")) }
            .flatMap { Regex("""\bR\.(\w+)\.(\w+)""").findAll(it.readText()).map { m -> m.groupValues[1] to m.groupValues[2] } }
            .toSet()
        // Fails if the scan finds too few references, for example from a wrong working directory.
        assertTrue(used.size > 50)
        for ((type, name) in used) {
            // Nested R classes are named R$type, so reflection reads the id from that class's
            // static field.
            val id = Class.forName("com.taltarex.uniplugin.R$$type").getField(name).getInt(null)
            // Resource names written with dots appear with underscores in R, so both sides map _
            // to . before comparing.
            assertEquals("R.$type.$name", "$type/${name.replace('_', '.')}",
                "${app.resources.getResourceTypeName(id)}/${app.resources.getResourceEntryName(id).replace('_', '.')}")
        }
    }

    /** The layouts hold every view that the code looks up in them. */
    @Test
    fun layoutsHoldTheirViews() {
        val ids = mapOf(
            R.layout.test_drive_notification to listOf(R.id.background, R.id.app_icon, R.id.title, R.id.content_text,
                R.id.big_bg, R.id.big_test_lay, R.id.big_test_done, R.id.bg_progressbar, R.id.bg_progressbar_drive,
                R.id.progress_bar_car_lay, R.id.progress_bar_car_indicator, R.id.end_icon_jia, R.id.end_icon_location,
                R.id.middle_icon),
            R.layout.dialog_ios_frame to listOf(R.id.dialog_root, R.id.dialog_ios_title_lay, R.id.title, R.id.view_stub,
                R.id.confirm_btn, R.id.btn_cancel, R.id.btn_close, R.id.ios_frame_stub),
            R.layout.dialog_gallery_capture to listOf(R.id.dialog_camera_btn, R.id.dialog_capture_video_btn,
                R.id.dialog_pick_video_btn, R.id.dialog_gallery_btn, R.id.cancel_btn),
            R.layout.dialog_face_record_fail to listOf(R.id.btn_retry),
        )
        for ((layout, views) in ids) {
            // Inflated with no parent, so the root's layout params are dropped while every child
            // view still exists.
            val root: View = LayoutInflater.from(app).inflate(layout, null as ViewGroup?)
            // The failure message names the missing view's id.
            views.forEach { assertTrue(app.resources.getResourceEntryName(it), root.findViewById<View>(it) != null) }
        }
    }
}
