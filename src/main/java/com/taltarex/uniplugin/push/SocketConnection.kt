/*
 * A TCP client for push messages. connect opens the socket on a background thread and starts a
 * ReadThread, which splits the byte stream into frames of a 5-byte header plus body and hands each
 * whole frame to onMessage. send queues writes on a single writer thread. Failures from
 * connecting, reading or writing reach onFailure with the codes in the companion. mIsConnecting
 * blocks both send and a second connect until the running attempt ends. mSocket and mReadThread
 * are set only after a successful connect.
 */
package com.taltarex.uniplugin.push

import com.taltarex.uniplugin.utils.BinaryUtils

import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.math.min

import org.json.JSONException

class SocketConnection internal constructor(private val host: String, private val hostPort: Int, private val listener: SocketConnectionListener? = null) {
    /**
     * shutDown closes this socket but keeps the reference, so isClose reports true and send
     * refuses it afterwards.
     */
    private var mSocket: Socket? = null

    private var mReadThread: ReadThread? = null
    /**
     * Written on the connect thread and read by callers of send and connect, so it must be
     * volatile.
     */
    @Volatile
    private var mIsConnecting = false
    // At most one writer thread, so frames reach the server in the order send was called; it ends
    // when idle.
    private val mWriter = ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, LinkedBlockingQueue())

    @Synchronized
    fun connect() {
        // A second call while an attempt is running is ignored rather than queued.
        if (mIsConnecting) {
            return;
        }
        mIsConnecting = true;
        // Stops the old reader and socket before opening a new one, so at most one ReadThread
        // reads at a time.
        shutDown()
        object : Thread() {
            override fun run() {
                val socket = Socket()
                // Reads wake every 30 s with SocketTimeoutException, which ReadThread ignores so
                // it can recheck mStop.
                socket.setSoTimeout(socketSoTimeout)
                socket.setKeepAlive(true)
                try {
                    //连接
                    socket.connect(InetSocketAddress(host, hostPort))

                    val readThread = ReadThread(socket, listener)
                    readThread.start()
                    mReadThread = readThread
                    mSocket = socket

                    // Cleared before onConnected so the callback can already call send.
                    mIsConnecting = false;
                    listener?.onConnected();
                } catch (ex: Exception) {
                    // Cleared on failure too, so a later connect can retry.
                    mIsConnecting = false;
                    listener?.onFailure(ERROR_CODE_CONNECTION, null)
                    ex.printStackTrace()
                }
            }
        }.start()
    }

    /**
     *
     * @return true 已执行算了发送, false 忽略算了, 还在连接
     */
    @Synchronized
    fun send(data: ByteArray): Boolean {
        // False means nothing was written. True only means the write was queued; a later write
        // error arrives through onFailure with ERROR_SEND and the same bytes.
        if (mIsConnecting) {
            return false
        }
        val socket = mSocket
        // Refuses a socket that shutDown has already closed or half-closed.
        if (socket == null || socket.isClosed || !socket.isConnected || socket.isOutputShutdown) {
            return false
        }
        // The write uses the socket captured above, even if a reconnect replaces mSocket before
        // the task runs.
        mWriter.execute(object : Runnable {
            override fun run() {
                try {
                    val outputStream = socket.getOutputStream()
                    outputStream.write(data)
                    outputStream.flush()
                } catch (e: Exception) { //IOException
                    // The unsent bytes are handed back so the listener can retry them.
                    listener?.onFailure(ERROR_SEND, data)
                }

            }
        })
        return true
    }

    fun shutDown() {
        // Stopping the reader first sets mStop, so the read error caused by closing the socket is
        // not reported as a lost connection.
        mReadThread?.stopThread()
        mReadThread = null
        val mySocket = mSocket
        if (mySocket != null) {
            // Each step swallows its own exception, so close still runs when an earlier shutdown
            // call fails.
            try {
                mySocket.shutdownInput()
            } catch (ex: Exception) {
            }
            try {
                mySocket.shutdownOutput()
            } catch (ex: Exception) {
            }
            try {
                mySocket.close()
            } catch (ex: Exception) {
            }
        }
    }

    val isConnected: Boolean
        get() {
            // Socket.isConnected stays true after close, so this reports whether a connect ever
            // succeeded; use isClose to see whether the socket is still usable.
            val mySocket = mSocket
            return (mySocket != null && mySocket.isConnected)
        }
    val isClose: Boolean
        get() {
            return (mSocket == null
                    || mSocket?.isClosed == true
                    || mSocket?.isInputShutdown == true
                    || mSocket?.isOutputShutdown == true)
        }

    /**
     * onConnected runs on the connect thread, onMessage on the reader thread, and onFailure on the
     * connect, writer or reader thread.
     */
    interface SocketConnectionListener {
        @Throws(JSONException::class)
        fun onConnected()
        fun onMessage(data: ByteArray)
        fun onFailure(code: Int, data: ByteArray?)
    }

    private class ReadThread internal constructor(private val socket: Socket, private val listener: SocketConnectionListener?) : Thread() {

        // 使用这个停止
        @Volatile
        private var mStop = false
        /**
         * Interrupting does not unblock a plain socket read; the loop ends at its next check or
         * when shutDown closes the socket and the read throws.
         */
        fun stopThread() {
            mStop = true
            try {
                this@ReadThread.interrupt()
            } catch (ex: Exception) {
            }

        }

        /**
         * Example: a read returns 12 bytes and the header gives length 3, so bufferLength is 8.
         * copyLen is min(12, 8), the 8-byte frame is delivered, the remaining 4 bytes move to the
         * front, and len is 4. Because 4 is under 5, more is read until the next header is
         * complete.
         */
        override fun run() {
            val buffer = ByteArray(4096)
            var len: Int
            // A read timeout is caught and ignored, so the loop comes back here about every 30 s
            // to recheck mStop and the socket.
            while (!mStop && !socket.isClosed && socket.isConnected && !socket.isInputShutdown) {
                try {
                    len = socket.getInputStream().read(buffer)
                    var cacheBuffer: ByteArrayOutputStream? = null
                    var bufferLength = 0
                    var dataPosition = 0
                    while (len > 0) {
                        // 前 5 个字节为包头，第 2~5 字节为包体长度；包头分几次到达时先读齐再取长度
                        if (bufferLength <= 0 && len < 5) {
                            // Appends after the bytes already held, keeping the partial header at
                            // the front of the buffer.
                            val more = socket.getInputStream().read(buffer, len, buffer.size - len)
                            // End of stream leaves len at -1, so the check after the loop reports
                            // the lost connection.
                            if (more < 0) {
                                len = more
                                break
                            }
                            len += more
                            continue
                        }
                        if (bufferLength <= 0 && len >= 5) {
                            val unpackLength = BinaryUtils.byteArrayToInt(buffer.copyOfRange(1, 5), true)
                            bufferLength = 5 + unpackLength
                        }

                        if (cacheBuffer == null && bufferLength > 0 && bufferLength < Runtime.getRuntime().maxMemory()) {
                            // The initial capacity is capped at the 4096-byte buffer; the stream
                            // grows as more of a long frame arrives.
                            cacheBuffer = ByteArrayOutputStream(min(bufferLength, buffer.size))
                        }

                        // With no frame buffer, the whole chunk counts as consumed.
                        var copyLen = len
                        if (cacheBuffer != null) {
                            // The copy stops at the frame end; the bytes after it start the next frame.
                            copyLen = min(len, bufferLength - dataPosition)
                            cacheBuffer.write(buffer, 0, copyLen)
                            dataPosition += copyLen
                        }

                        // Once the frame is complete it is delivered, and the state resets so the
                        // next bytes start with a header.
                        if (bufferLength == dataPosition) {
                            if (cacheBuffer != null) {
                                // The delivered frame includes its 5-byte header.
                                listener?.onMessage(cacheBuffer.toByteArray())
                            }

                            cacheBuffer = null
                            bufferLength = 0
                            dataPosition = 0
                        }
                        if (copyLen < len) {
                            // Moves the next frame's bytes to index 0, where the header parse
                            // expects them.
                            buffer.copyInto(buffer, 0, copyLen, len)
                            len -= copyLen
                        } else {
                            // Blocks for the next chunk; a timeout here ends this pass through the
                            // outer catch.
                            len = socket.getInputStream().read(buffer)
                        }
                    }
                    // -1: the server closed the connection, which is lost unless we closed it ourselves
                    if (len < 0 && !mStop) {
                        listener?.onFailure(ERROR_CODE_CONNECTION, null)
                        break
                    }
                } catch (ex: SocketTimeoutException) {
                } catch (ex: Exception) { // SocketException
                    // A reset connection is lost as well, unless we shut it down ourselves
                    if (!mStop) {
                        listener?.onFailure(ERROR_CODE_CONNECTION, null)
                    }
                    break
                }
            }
        }
    }

    companion object {
        /**
         * Codes for onFailure: 1 for a failed connect or a connection the server closed, 2 for a
         * failed write.
         */
        const val ERROR_CODE_CONNECTION = 1
        const val ERROR_SEND = 2

        /**
         * Read timeout in milliseconds, applied to each socket in connect.
         */
        private const val socketSoTimeout = 30 * 1000
    }
}
