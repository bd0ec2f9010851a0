/*
 * Tests how AudioRecorderManager, AudioRecordBinder and the upload job service work together.
 * Binder command codes below 10 reach the record callbacks unchanged, and codes from 10 up reach
 * the play callbacks with 10 subtracted. The manager refuses playback while a recording runs,
 * until command 17 fails and clears the recording state. Other tests check that destroy copes with
 * unbind quirks, that each recording file gets its own upload job, and that fields parse back from
 * file names.
 */
package com.taltarex.uniplugin

import android.app.Activity
import android.app.job.JobScheduler
import com.taltarex.uniplugin.audios.AudioRecorderManager
import com.taltarex.uniplugin.services.AudioRecordBinder
import com.taltarex.uniplugin.services.AudioRecordService
import com.taltarex.uniplugin.services.UploadAudioRecordFileJobService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioRulesTest {
    /**
     * Every callback is flattened into a string, so a whole call sequence can be compared with one
     * assertEquals.
     */
    private val calls = mutableListOf<String>()
    private val callback = object : AudioRecorderManager.Callback {
        override fun updateRecordProgress(type: Int, status: Boolean, progress: Float?, filePath: String?) {
            calls += "recordProgress $type $progress"
        }
        override fun onRecordResult(type: Int, status: Boolean, progress: Float?, filePath: String?, duration: Float?) {
            calls += "recordResult $type $status"
        }
        override fun onPlayResult(type: Int, status: Boolean, progress: Float, total: Float) {
            calls += "playResult $type $status"
        }
        override fun updatePlayProgress(type: Int, progress: Float, total: Float) {
            calls += "playProgress $type $progress $total"
        }
    }

    @Test
    fun commandsAreRoutedAndPlayCommandsShiftedBy10() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = AudioRecorderManager(activity, callback)
        val binder = AudioRecordBinder(Robolectric.buildService(AudioRecordService::class.java).get())
        // The binder is wired straight to the manager's callback, so binder calls reach the
        // manager without a real service connection.
        binder.setCallback(manager.mBinderCallback)

        assertTrue(manager.launchRecorder(1, 3f, "/tmp", "p"))
        // The expected progress 5.5 below equals the launch value 3 plus 2500 divided by 1000.
        binder.onUpdateAudioRecordDuration(1, 2500)
        binder.onCommandResult(2, true)
        binder.onCommandResult(12, true)
        binder.onUpdateAudioPlayProgress(13, 1f, 2f)
        assertEquals(listOf("recordProgress 1 5.5", "recordResult 2 true", "playResult 2 true", "playProgress 3 1.0 2.0"), calls)
        // playback is refused while a recording holds the service
        assertFalse(manager.playAudio(1, "/tmp/a.aac"))

        // A failing command 17 adds no callback. Afterwards the accumulated record time is 0 and
        // playback is accepted again.
        binder.onCommandResult(17, false)
        assertEquals(4, calls.size)
        assertEquals(0f, manager.mRecordAcceTime)
        assertTrue(manager.playAudio(1, "/tmp/a.aac"))
    }

    @Test
    fun destroyUnbindsAndResetsWhatARecordingHeld() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // as a device does for a connection that was never bound
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true)
        // Destroying a manager that never launched anything must not throw, even though unbind
        // throws IllegalArgumentException.
        AudioRecorderManager(activity, callback).destroy()
        // The flag is reset at once, so the second manager runs with normal unbind behaviour.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(false)

        val manager = AudioRecorderManager(activity, callback)
        assertTrue(manager.launchRecorder(1, 3f, "/tmp", "p"))
        // a client's own unbind does not call onServiceDisconnected on a device
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false)
        // No onServiceDisconnected follows this unbind, so destroy itself must clear the recording
        // state checked below.
        manager.destroy()
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(true)
        assertEquals(0f, manager.mRecordAcceTime)
        assertTrue(manager.playAudio(1, "/tmp/a.aac"))
    }

    @Test
    fun eachRecordingOfAnOrderKeepsItsOwnUploadJob() {
        val app = RuntimeEnvironment.getApplication()
        // The same order 42 with different files and times must leave two pending jobs, not one
        // replacing the other.
        UploadAudioRecordFileJobService.startUploadAudioRecordFile(app, 42, "/tmp/call_42_1.aac", 1700000000)
        UploadAudioRecordFileJobService.startUploadAudioRecordFile(app, 42, "/tmp/call_42_2.aac", 1700000060)
        assertEquals(2, app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.size)
    }

    @Test
    fun fileNameFieldsParseBack() {
        // After the prefix, the underscore-separated fields are user id, order id and creation
        // time.
        assertEquals(7L, AudioRecordService.extractUserIdFromFile("call_7_42_1700000000"))
        assertEquals(42L, AudioRecordService.extractOrderIdFromFile("call_7_42_1700000000"))
        assertEquals("1700000000", AudioRecordService.extractCreateTimeFromFile("call_7_42_1700000000"))
        // Missing or non-numeric fields give 0 for the ids and "" for the time, instead of
        // throwing.
        assertEquals(0L, AudioRecordService.extractOrderIdFromFile("call_7"))
        assertEquals(0L, AudioRecordService.extractUserIdFromFile("call_x_1"))
        assertEquals("", AudioRecordService.extractCreateTimeFromFile("call"))
        assertTrue(AudioRecordService.isAudioRecord(9) && !AudioRecordService.isAudioRecord(11))
    }
}
