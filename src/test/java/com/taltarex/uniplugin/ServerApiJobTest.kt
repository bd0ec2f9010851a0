/*
 * Exercises the HTTP layer under Robolectric against local sockets only: a ServerApiJob whose call
 * goes to a port with no listener, one-shot replies written by hand in answerOnce, and a running
 * UploadServer. Job callbacks arrive through the paused main looper, so runUntil advances it while
 * background threads get real time. Each test sets AppProxy.appContext before building
 * ApiRetrofit.
 */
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
import java.net.InetAddress
import java.net.ServerSocket
import java.util.zip.GZIPOutputStream
import java.util.concurrent.TimeUnit
import uploadserver.UploadServer

@RunWith(RobolectricTestRunner::class)
class ServerApiJobTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    private fun part() = MultipartBody.Part.createFormData("file", "a.aac", "abc".toRequestBody("audio/*".toMediaType()))

    /**
     * Polls up to 500 rounds. Each round sleeps 10 ms of real time for worker threads and advances
     * the main looper clock by 100 ms, so posted and delayed callbacks run. If the budget runs out
     * it just returns, and the assertions after it fail.
     */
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
        // Port 0 gets a free port, and closing the socket at once leaves it with no listener, so
        // each attempt fails quickly with a refused connection.
        val closedPort = ServerSocket(0).use { it.localPort }
        var attempts = 0
        var done = false
        // Starts non-null so that assertNull below shows onDone really passed null.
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
        // the job's worker thread ends with it
        runUntil { Thread.getAllStackTraces().keys.none { it.name.startsWith("ApiRunnable") } }
        assertEquals(listOf<String>(), Thread.getAllStackTraces().keys.map { it.name }.filter { it.startsWith("ApiRunnable") })
    }

    /** Answers one request as an HTTP server does: compressed when the request accepts it. */
    private fun answerOnce(status: String, json: String?): Int {
        // The socket is bound before the port is returned, with a backlog of 1 on loopback. So the
        // client's connect queues even if accept has not yet run on the server thread.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        Thread {
            server.use { it.accept().use { client ->
                val input = client.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                // ISO_8859_1 maps every byte to one char, so the header lines read cleanly and the
                // read() calls below skip exactly Content-Length body bytes.
                val head = generateSequence { input.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                fun header(name: String) = head.firstOrNull { it.startsWith("$name:", true) }?.substringAfter(":")?.trim()
                repeat(header("Content-Length")?.toInt() ?: 0) { input.read() }
                // OkHttp asks for gzip on its own, so this path checks that the caller gets the
                // JSON already decompressed.
                val gzip = header("Accept-Encoding").orEmpty().let { it.contains("gzip") || it.contains("*") }
                val body = when {
                    json == null -> ByteArray(0)
                    gzip -> ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { z -> z.write(json.toByteArray()) } }.toByteArray()
                    else -> json.toByteArray()
                }
                // A null json gives the shape of a 204 reply: no Content-Type and a zero
                // Content-Length.
                val type = if (json == null) "" else "Content-Type: application/json\r\n" + (if (gzip) "Content-Encoding: gzip\r\n" else "")
                client.getOutputStream().apply {
                    write("HTTP/1.1 $status\r\n${type}Content-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray() + body)
                    flush()
                }
            } }
        }.start()
        return server.localPort
    }

    private fun upload(port: Int) = ApiRetrofit("http://127.0.0.1:$port/").apiService.uploadCallRecordFile(part(), 1, "t", "bearer t")!!.execute()

    @Test
    fun anEmptyReplyAndAJsonReplyTheServerMayCompressBothReachTheCaller() {
        AppProxy.appContext = app
        // Retrofit gives a 204 reply a null body without trying to parse it.
        val empty = upload(answerOnce("204 No Content", null))
        assertEquals(204, empty.code())
        assertNull(empty.body())
        val json = upload(answerOnce("200 OK", """{"code":0,"msg":"ok","data":{"originalName":"a.aac"}}"""))
        assertEquals("a.aac", json.body()!!.data!!.getOriginalName())
    }

    @Test
    fun theLogInterceptorLeavesTheJsonBodyForTheCaller() {
        AppProxy.appContext = app
        val server = UploadServer(0, folder.newFolder("s"), PrintStream(ByteArrayOutputStream())).start()
        val response = upload(server.port)
        server.stop()
        // Reading the parsed body proves that logging the response left it readable for the
        // caller.
        assertEquals(0, response.body()!!.code)
        assertEquals("a.aac", response.body()!!.data!!.getOriginalName())
    }
}
