package com.taltarex.uniplugin

import android.os.Looper
import com.taltarex.uniplugin.datas.Attachment
import com.taltarex.uniplugin.https.ApiResponse
import com.taltarex.uniplugin.https.ApiRetrofit
import com.taltarex.uniplugin.https.ServerApiJob
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Call
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import uploadserver.UploadServer

@RunWith(RobolectricTestRunner::class)
class ServerApiJobTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    private fun part() = MultipartBody.Part.createFormData("file", "a.aac", "abc".toRequestBody("audio/*".toMediaType()))

    private fun runUntil(done: () -> Boolean) {
        repeat(500) {
            if (done()) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        }
    }

    @Test
    fun aFailedCallIsRetriedOnceThenDoneWithNoResult() {
        AppProxy.appContext = app
        val closedPort = ServerSocket(0).use { it.localPort }
        var attempts = 0
        var done = false
        var result: ApiResponse<Attachment>? = ApiResponse()
        object : ServerApiJob<ApiResponse<Attachment>>(app) {
            override fun onDoingJob(context: android.content.Context, params: Array<Any>?): Call<ApiResponse<Attachment>>? {
                attempts++
                return ApiRetrofit("http://127.0.0.1:$closedPort/").apiService.uploadCallRecordFile(part(), 1, "t", "bearer t")
            }

            override fun onDone(context: android.content.Context, answer: ApiResponse<Attachment>?) {
                result = answer
                done = true
            }
        }.startJob()
        runUntil { done }
        assertEquals(2, attempts)
        assertNull(result)
    }

    @Test
    fun theLogInterceptorLeavesTheJsonBodyForTheCaller() {
        AppProxy.appContext = app
        val server = UploadServer(0, folder.newFolder("s"), PrintStream(ByteArrayOutputStream())).start()
        val response = ApiRetrofit("http://127.0.0.1:${server.port}/").apiService
            .uploadCallRecordFile(part(), 1, "t", "bearer t")!!.execute()
        server.stop()
        assertEquals(0, response.body()!!.code)
        assertEquals("a.aac", response.body()!!.data!!.getOriginalName())
    }
}
