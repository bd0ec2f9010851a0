/*
 * Keeps one socket session to the push server alive: it connects, logs in, sends heartbeats,
 * retries with growing delays and turns incoming frames into listener events. Control enters
 * through checkAndConnect, reconnect, logout and connectivity changes. doConnect opens a
 * SocketConnection, and its onConnected, onMessage and onFailure callbacks drive login, heartbeat
 * scheduling and task completion. Timed work runs as messages on one main-looper Handler, so
 * heartbeat, retry and task-timeout steps run one at a time on that thread. Pending requests wait
 * in a queue guarded by the companion-object lock, with the newest at index 0 and the oldest at
 * the end, and each one has a timeout that ends it if no reply arrives.
 */
package com.taltarex.uniplugin.push

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.text.TextUtils
import com.taltarex.uniplugin.ConnectedChangedReceiver
import com.taltarex.uniplugin.utils.BinaryUtils
import com.taltarex.uniplugin.utils.JsonUtil
import com.taltarex.uniplugin.utils.NetworkUtil
import com.taltarex.uniplugin.utils.StringUtil
import com.taltarex.uniplugin.utils.SystemUtil
import java.io.Serializable
import java.nio.ByteBuffer
import java.util.Locale
import java.util.NoSuchElementException
import java.util.UUID
import org.json.JSONObject

/**
 * Registers itself for connectivity changes in init, and receives socket callbacks from each
 * SocketConnection it creates. Results and incoming messages reach mEventListener as Intents, and
 * logout outcomes reach it through onLogoutResult.
 */
class PushConnect(
    private val mContext: Context,
    private var mEventListener: OnEventListener?
) : SocketConnection.SocketConnectionListener,
    ConnectedChangedReceiver.OnConnectivityChangedListener {
    /**
     * Receives every result of this class. onEvent gets an Intent whose EXTRA_NOTIFY_TYPE says
     * what happened. onLogoutResult gets true only when the server answered a logout, and false
     * when the session was ended locally.
     */
    interface OnEventListener {
        fun onEvent(context: Context, intent: Intent)
        fun onLogoutResult(success: Boolean)
    }

    companion object {

        private const val TAG = "PushConnectService"

        /**
         * Appended to the host app's package name by getBroadcastAction to form the Intent action.
         */
        const val ACTION_CHAT_SERVICE = ".push_message"

        /**
         * Extra keys on result Intents: EXTRA_NOTIFY_TYPE holds one of the TYPE_ values below, and
         * the other keys carry the payload, the task params and a result code.
         */
        const val EXTRA_NOTIFY_TYPE = "EXTRA_TYPE"
        const val EXTRA_DATA = "EXTRA_DATA"
        const val EXTRA_PARAMS = "EXTRA_PARAMS"
        const val EXTRA_CODE = "EXTRA_CODE"

        /**
         * Values placed in EXTRA_NOTIFY_TYPE; a task's result type is chosen from these when it
         * ends.
         */
        const val TYPE_ON_LOGIN = "TYPE_ON_LOGIN"
        const val TYPE_RECEIVER_MESSAGE = "TYPE_RECEIVER_MESSAGE"
        const val TYPE_SEND_MESSAGE = "TYPE_SEND_MESSAGE"
        const val TYPE_FETCH_LATEST_MESSAGE_LIST = "TYPE_FETCH_LATEST_MESSAGE_LIST"
        const val TYPE_FETCH_CONVERSATION_LIST = "TYPE_FETCH_CONVERSATION_LIST"
        const val TYPE_FETCH_MESSAGE_HISTORY = "TYPE_FETCH_MESSAGE_HISTORY"

        /**
         * Task ids are consecutive offsets from this base; for example TASK_LOGOUT is 23549 + 3 =
         * 23552. runTask and endLastTask compare these ids.
         */
        private const val COMMAND_MAIN_JOB = 23549
        private const val TASK_SEND_MESSAGE = COMMAND_MAIN_JOB + 1
        private const val TASK_LATEST_MESSAGE_LIST = COMMAND_MAIN_JOB + 2
        private const val TASK_LOGOUT = COMMAND_MAIN_JOB + 3
        private const val TASK_FETCH_CONVERSATION_LIST = COMMAND_MAIN_JOB + 4
        private const val TASK_FETCH_MESSAGE_HISTORY = COMMAND_MAIN_JOB + 5

        /**
         * Handler message codes handled in mHandler; only heartbeat, expire and try-connect have
         * branches there.
         */
        private const val MSG_HEART_BEAT = 489
        private const val MSG_TASK_EXPIRE = 491
        private const val MSG_TRY_CONNECT = 492
        private const val MSG_LOAD_MESSAGE_FROM_CONVERSATION = 490

        private const val EXTRA_CHAT_ID = "EXTRA_CHAT_ID"
        private const val EXTRA_CHAT_TYPE = "EXTRA_CHAT_TYPE"
        private const val EXTRA_FETCH_DIRECTION = "EXTRA_FETCH_DIRECTION"
        private const val EXTRA_MESSAGE_INDEX = "EXTRA_MESSAGE_INDEX"
        private const val EXTRA_PAGE = "EXTRA_PAGE"

        /**
         * Timeout in milliseconds before a queued task is expired by its own Runnable.
         */
        private const val TASK_TIMEOUT = 30 * 1000.toLong()

        /**
         * Reconnect delays start at 2 s and double up to the 30 s cap. MAX_HEART_BEAT_INTERVAL is
         * only used as that cap, and successful heartbeats are spaced by HEART_BEAT_INTERVAL of
         * 120 s.
         */
        private const val MIN_TRY_CONNECT_INTERVAL = 2 * 1000.toLong()
        internal const val MAX_HEART_BEAT_INTERVAL = 30 * 1000.toLong()
        private const val HEART_BEAT_INTERVAL = 120 * 1000.toLong()


        /**
         * For a package "com.example.app" this returns "com.example.app.push_message".
         */
        internal fun getBroadcastAction(context: Context): String {
            return context.packageName + ACTION_CHAT_SERVICE
        }
    }

    /**
     * Built lazily on the main looper, so every heartbeat, retry and expiry below runs on the main
     * thread in posting order.
     */
    private val mHandler by lazy {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    // Sends a heartbeat only over an open, connected socket. A missing socket or a
                    // failed send falls through to a scheduled reconnect, and the early return
                    // skips that fallback.
                    MSG_HEART_BEAT -> {
                        if (mSocketConnection != null && !mSocketConnection!!.isClose && mSocketConnection!!.isConnected) {
                            if (mSocketConnection!!.send(buildHeartbeat())) {
                                ChatUtil.fileLog(mContext, "send heart beat.")
                                return
                            }
                        }
                        tryConnectLater()
                        ChatUtil.fileLog(mContext, "send heart beat fail.")
                    }
                    // Connects first and then doubles the delay that the next tryConnectLater will
                    // use. Starting from 2000 ms, the delays run 2000, 4000, 8000, 16000, then
                    // stay at 30000. onConnected and a successful login reset the delay to 2000.
                    MSG_TRY_CONNECT -> {
                        doConnect()
                        // back off exponentially, capped
                        mNextConnectInterval =
                            Math.min(MAX_HEART_BEAT_INTERVAL, 2 * mNextConnectInterval)
                    }
                    // The task's timeout fired. Removing the task under the lock decides the race
                    // with endLastTask: only the side that actually removes the task notifies the
                    // listener, so a result is not reported twice.
                    MSG_TASK_EXPIRE -> {
                        val task = msg.obj
                        if (task != null && task is TaskEntity) {
                            synchronized(Companion)
                            {
                                if (mTaskQueue.remove(task)) {
                                    task.notifyResultIfNeed(mContext)
                                    // A logout the server never answered ends locally, as a failed send does.
                                    if (task.taskId == TASK_LOGOUT) {
                                        logoutLocally()
                                    }
                                }
                            }
                        }
                        // Runs even when the expired task was already gone, so the next queued
                        // task is still started.
                        runTask()
                    }
                }
            }
        }
    }

    /**
     * Losing the network is ignored here; only a restored network triggers a check.
     */
    override fun onConnectivityChanged(available: Boolean) {
        if (available) {
            checkAndConnect()
        }
    }

    /**
     * With an open socket and a stored access token, an immediate heartbeat verifies the session.
     * Without either, a full connect is started, which doConnect skips if one is already in
     * progress.
     */
    internal fun checkAndConnect() {
        if (mSocketConnection != null && !mSocketConnection!!.isClose && mSocketConnection!!.isConnected
            && !TextUtils.isEmpty(RunningInfo.get(mContext).accessToken)
        ) {
            sendHeartBeat()
            return
        }
        doConnect()
    }

    /**
     * The logout request carries the current access token and waits in the task queue. Without a
     * token there is nothing to send, so the session ends locally and the listener gets
     * onLogoutResult(false).
     */
    fun logout() {
        val accessToken = RunningInfo.get(mContext).accessToken
        if (accessToken != null && !TextUtils.isEmpty(accessToken)) {
            val args = Bundle()
            args.putString(EXTRA_DATA, accessToken)
            enqueueTask(TASK_LOGOUT, args)
            return
        }
        logoutLocally()
    }

    /**
     * Inserting at index 0 while runTask reads last() makes the queue first-in, first-out: the
     * oldest task is at the end. runTask is called right away, so the new task starts if nothing
     * is running.
     */
    private fun enqueueTask(taskId: Int, data: Bundle?) {
        synchronized(Companion)
        {
            mTaskQueue?.add(
                0,
                TaskEntity(
                    taskId,
                    data,
                    mHandler,
                    mEventListener,
                )
            )
        }
        runTask()
    }

    /**
     * Each remaining task reports its result, if it has a result type, and has its pending timeout
     * cancelled before the queue is emptied. reset uses this so no timeout fires after a teardown.
     */
    private fun endAllTask() {
        synchronized(Companion)
        {
            mTaskQueue?.onEach {
                it.notifyResultIfNeed(mContext)
                mHandler.removeCallbacks(it)
            }
            mTaskQueue?.clear()
        }
    }

    /**
     * Returns the oldest task only while it is marked running. An empty queue makes last() throw,
     * and that case maps to null.
     */
    private fun getLastTask(): TaskEntity? {
        synchronized(Companion)
        {
            return try {
                val t = mTaskQueue?.last()
                if (t != null && t.isRunning) {
                    t
                } else {
                    null
                }
            } catch (ex: NoSuchElementException) {
                null
            }
        }
    }

    /**
     * Completes the oldest task only if it has this taskId and is running; otherwise nothing
     * changes. On a match the result fields are set before the task is removed and notified, and
     * its timeout is cancelled. The call to runTask happens outside the lock and only when
     * isAutoStartNext is true.
     */
    private fun endLastTask(
        taskId: Int,
        isAutoStartNext: Boolean,
        resultType: String,
        code: Int? = null,
        data: Serializable? = null,
    ) {
        synchronized(Companion)
        {
            try {
                val task = mTaskQueue?.last()
                val t = if (task != null && task.taskId == taskId && task.isRunning) {
                    task
                } else {
                    null
                }
                if (t != null) {
                    t.resultCode = code
                    t.setResultType(resultType)
                    t.resultData = data

                    mTaskQueue?.remove(t)

                    t.notifyResultIfNeed(mContext)
                    // Cancels the postDelayed timeout so MSG_TASK_EXPIRE is not posted for a task
                    // that already finished.
                    mHandler.removeCallbacks(t)
                }
            } catch (ex: NoSuchElementException) {

            }
        }
        if (isAutoStartNext) {
            runTask()
        }
    }

    /**
     * Starts the oldest queued task unless it is already running; an empty queue throws
     * NoSuchElementException and does nothing. A logout task sends its request with the token
     * stored under EXTRA_DATA. If that send fails, the session ends locally and no timeout is
     * armed. Otherwise the task is marked running.
     */
    @Synchronized
    private fun runTask() {
        synchronized(Companion) {
            try {
                val task = mTaskQueue.last()
                if (task == null || task.isRunning) {
                    return
                }
                when (task.taskId) {
                    TASK_LOGOUT -> {
                        task.data?.run {
                            getString(EXTRA_DATA)?.run {
                                val succ =
                                    mSocketConnection != null && mSocketConnection!!.send(
                                        buildLogoutRequest(this)
                                    )
                                if (!succ) {
                                    logoutLocally()
                                    return
                                } else {
                                    task.isRunning = true
                                }
                            }
                        }
                    }
                }
                // Arms the task's timeout; after 30 s its run() posts MSG_TASK_EXPIRE unless
                // endLastTask or endAllTask removes the callback first.
                mHandler.postDelayed(task, TASK_TIMEOUT)
            } catch (ex: NoSuchElementException) {
            }
        }
    }

    /**
     * Called once the socket is connected. It needs a uuid and an account token. With no stored
     * access token it sends a full login; with one it sends a quick login that reuses it. Any
     * missing field or failed send clears mConnecting and schedules a retry.
     */
    private fun doLogin() {
        val runningInfo = RunningInfo.get(mContext)
        if (!TextUtils.isEmpty(runningInfo.uuid)
            && !TextUtils.isEmpty(runningInfo.accountToken)
        ) {
            ChatUtil.fileLog(mContext, "send login command.")
            // A random UUID with dashes removed is used as the device id unless the platform push
            // service already supplied one.
            var deviceId = UUID.randomUUID().toString().replace("-", "")
            val t = ChatConfigs.getCurPlatformPushDeviceId(mContext)
            if (t != null && !TextUtils.isEmpty(t)) {
                deviceId = t
            }

            val accessToken = runningInfo.accessToken
            if (TextUtils.isEmpty(accessToken)) {
                if (mSocketConnection != null && mSocketConnection!!.send(
                        buildLoginRequest(
                            runningInfo,
                            deviceId
                        )
                    )
                ) {
                    return
                }
            } else {
                if (mSocketConnection != null && mSocketConnection!!.send(
                        buildQuickLoginRequest(
                            runningInfo,
                            deviceId
                        )
                    )
                ) {
                    return
                }
            }
        }
        // Clearing the flag lets the scheduled doConnect proceed, since doConnect returns early
        // while it is set.
        mConnecting = false
        ChatUtil.fileLog(mContext, "send login command fail.")
        tryConnectLater()
    }

    /** Ends the session here without the server: a logout that could not be sent or was never answered. */
    private fun logoutLocally() {
        RunningInfo.onLogout(mContext)
        reset()
        mEventListener?.onLogoutResult(false)
    }

    /**
     * Set from the start of a connect until login succeeds or fails. It keeps doConnect from
     * opening a second socket during that time.
     */
    private var mConnecting = false

    /**
     * Clearing the access token first makes the following doConnect end in a full login rather
     * than a quick login.
     */
    internal fun reconnect() {
        RunningInfo.setAccessToken(
            mContext,
            ""
        )
        reset()
        doConnect()
    }

    /**
     * Returns early while an attempt is in flight. Without network, or without host, uuid and
     * account token, it schedules a retry instead. Otherwise it cancels pending heartbeats and
     * retries, shuts the old socket down, and stores the new connection whose callbacks continue
     * the flow.
     */
    private fun doConnect() {
        if (mConnecting) {
            return
        }
        if (!NetworkUtil.isNetworkAvailable(mContext)) {
            tryConnectLater()
            return
        }
        mConnecting = true
        ChatUtil.fileLog(mContext, "Chat connecting...")

        val runningInfo = RunningInfo.get(mContext)
        val host = runningInfo.host
        val port = runningInfo.port
        ChatUtil.fileLog(mContext, "send connect command:{ host:$host, port:$port }")
        if (!TextUtils.isEmpty(host)
            && !TextUtils.isEmpty(runningInfo.uuid)
            && !TextUtils.isEmpty(runningInfo.accountToken)
        ) {
            // Removing these first keeps an old heartbeat or retry from acting on the connection
            // being replaced.
            mHandler.removeMessages(MSG_HEART_BEAT)
            mHandler.removeMessages(MSG_TRY_CONNECT)
            mSocketConnection?.shutDown()
            val connection = SocketConnection(host, port, this)
            connection.connect()
            mSocketConnection = connection
            return
        }
        mConnecting = false
        ChatUtil.fileLog(mContext, "send connect fail.")
        tryConnectLater()
    }

    override fun onFailure(code: Int, data: ByteArray?) {
        // ERROR_CODE_CONNECTION means the connect attempt failed or the server closed the
        // connection. ERROR_SEND carries the frame that could not be sent. Its first byte is the
        // frame type (1 heartbeat, 2 request), and its payload is decoded to learn which request
        // failed.
        when (code) {
            SocketConnection.ERROR_CODE_CONNECTION -> {
                ChatUtil.fileLog(mContext, "connecting fail.")
                mConnecting = false
                tryConnectLater()
            }
            SocketConnection.ERROR_SEND -> {
                if (data != null && data.isNotEmpty()) {
                    if (data[0] == 1.toByte()) {
                        ChatUtil.fileLog(mContext, "send heart beat fail.")
                    } else if (data[0] == 2.toByte()) {
                        extractMessage(data)?.run {
                            when (getMessageType()) {
                                WGMessage.MessageType.LOGIN,
                                WGMessage.MessageType.QUICK_LOGIN
                                -> {
                                    ChatUtil.fileLog(mContext, "login fail.")
                                    // Clearing the flag lets the tryConnectLater below start a new
                                    // connect.
                                    mConnecting = false
                                }
                                WGMessage.MessageType.LOGOUT -> {
                                    ChatUtil.fileLog(mContext, "logout fail.")
                                    logoutLocally()
                                    // Returns so that no reconnect is scheduled after a logout,
                                    // because logoutLocally has already torn the session down.
                                    return
                                }
                                else -> {
                                    ChatUtil.fileLog(mContext, "send message fail.")
                                    // Any other failed request is taken as a failed message send
                                    // and ends a running send task with result code 1, without
                                    // starting the next task.
                                    endLastTask(
                                        TASK_SEND_MESSAGE,
                                        false,
                                    TYPE_SEND_MESSAGE, 1
                                    )
                                }
                            }
                        }
                    }
                    // Every failed send except a logout leads to a retry after the current backoff
                    // delay.
                    tryConnectLater()
                }
            }
        }
    }

    /**
     * A successful connect resets the backoff to its minimum and cancels any pending retry before
     * login is sent.
     */
    override fun onConnected() {
        ChatUtil.fileLog(mContext, "on connected.")
        mHandler.removeMessages(MSG_TRY_CONNECT)
        mNextConnectInterval = MIN_TRY_CONNECT_INTERVAL
        doLogin()
    }

    /**
     * Replaces any scheduled heartbeat, so only one is pending at a time; a null delay means send
     * now.
     */
    private fun sendHeartBeat(delay: Long? = null) {
        mHandler.removeMessages(MSG_HEART_BEAT)
        mHandler.sendEmptyMessageDelayed(MSG_HEART_BEAT, delay ?: 0)
    }

    /**
     * Wall-clock milliseconds of the latest heartbeat reply or successful login.
     */
    private var mLatestHeartBeatTime: Long = 0

    /**
     * Delay used by the next tryConnectLater; it is doubled in MSG_TRY_CONNECT and reset by
     * onConnected, login success and reset.
     */
    private var mNextConnectInterval: Long = MIN_TRY_CONNECT_INTERVAL

    /**
     * Only one retry is ever pending, because scheduling a new one first removes the old one.
     */
    private fun tryConnectLater() {
        mHandler.removeMessages(MSG_TRY_CONNECT)
        mHandler.sendEmptyMessageDelayed(MSG_TRY_CONNECT, mNextConnectInterval)
    }

    /**
     * Frames shorter than the 5-byte header are dropped. A first byte of 1 is a heartbeat reply;
     * any other value is decoded as a message.
     */
    override fun onMessage(data: ByteArray) {
        if (data.size < 5) {
            return
        }
        if (data[0] == 1.toByte()) {
            // Bytes 1 to 4 give the payload length. The payload must be non-empty and must fit in
            // the frame; for example a 13-byte frame allows a length from 1 to 8.
            val length = BinaryUtils.byteArrayToInt(data.copyOfRange(1, 5), true)
            if (length > 0 && length <= data.size - 5) {
                val serverTime = BinaryUtils.byteArrayToLong(data.copyOfRange(5, length + 5), true)
                if (serverTime > 0) {
                    // A positive server time schedules the next heartbeat 120 s later. Without a
                    // valid reply no heartbeat is scheduled, so the connection then depends on
                    // other triggers.
                    sendHeartBeat(HEART_BEAT_INTERVAL)
                    mLatestHeartBeatTime = System.currentTimeMillis()
                    ChatUtil.fileLog(mContext, "heart beat reply.")
                }
            }
        } else {
            extractMessage(data)?.let {
                when (it.getMessageType()) {
                    WGMessage.MessageType.LOGIN,
                    WGMessage.MessageType.QUICK_LOGIN -> {
                        mConnecting = false
                        // Success needs both the success flag and a non-empty token. The token is
                        // stored, an immediate heartbeat confirms the session, the backoff is
                        // reset and the listener is told TYPE_ON_LOGIN.
                        if (it.isSuccess() && !TextUtils.isEmpty(it.getToken())) {
                            it.getToken()?.run {
                                ChatUtil.fileLog(mContext, "on login.")
                                RunningInfo.setAccessToken(
                                    mContext,
                                    this
                                )
                                sendHeartBeat(0)
                                mLatestHeartBeatTime = System.currentTimeMillis()
                                mNextConnectInterval = MIN_TRY_CONNECT_INTERVAL

                                mEventListener?.onEvent(
                                    mContext,
                                    Intent(getBroadcastAction(mContext)).apply {
                                        putExtra(EXTRA_NOTIFY_TYPE, TYPE_ON_LOGIN)
                                    }
                                )

                                // Tasks queued before login, such as a logout, start once the
                                // session is ready.
                                runTask()
                            }
                        } else {
                            RunningInfo.setAccessToken(
                                mContext,
                                ""
                            )
                            // The socket may stay open after a refusal, so the next attempt is
                            // scheduled here; it logs in in full.
                            tryConnectLater()
                        }
                    }
                    // The server confirmed the logout: the stored session is cleared, the
                    // connection is torn down, and the listener gets true.
                    WGMessage.MessageType.LOGOUT -> {
                        RunningInfo.onLogout(mContext)
                        reset()
                        mEventListener?.onLogoutResult(true)
                    }
                    // The reply is passed as the result data of the running send task, and the
                    // next queued task is started.
                    WGMessage.MessageType.SEND_REPLY -> {
                        ChatUtil.fileLog(mContext, "send message reply.")
                        endLastTask(
                            TASK_SEND_MESSAGE,
                            true,
                            TYPE_SEND_MESSAGE,
                            null,
                            it
                        )
                    }
                    else -> {
                        // Any other message is forwarded unchanged as TYPE_RECEIVER_MESSAGE, with
                        // the message object as EXTRA_DATA.
                        mEventListener?.onEvent(
                            mContext,
                            Intent(getBroadcastAction(mContext)).apply {
                                putExtra(EXTRA_NOTIFY_TYPE, TYPE_RECEIVER_MESSAGE)
                                putExtra(EXTRA_DATA, it as Serializable)
                            }
                        )
                    }
                }
                // keep the access token out of the log file
                ChatUtil.fileLog(mContext, "on receive message: ${JSONObject(JsonUtil.toJsonObjectString(it)).apply { remove("mToken") }}")
            }
        }
    }

    /**
     * Same 5-byte header check as onMessage, except that a length of 0 is accepted and passes an
     * empty payload to WGMessage.fromBinaryData. A length larger than the frame gives null.
     */
    private fun extractMessage(data: ByteArray): WGMessage? {
        if (data.size < 5) {
            return null
        }
        val length = BinaryUtils.byteArrayToInt(data.copyOfRange(1, 5), true)
        return if (length >= 0 && length <= data.size - 5) {
            WGMessage.fromBinaryData(mContext, data.copyOfRange(5, length + 5))
        } else {
            null
        }
    }

    /**
     * A request frame of type 2 whose payload is a LOGOUT PayLoad with JSON body {"token": ...}
     * and the current time in milliseconds as message id.
     */
    private fun buildLogoutRequest(token: String): ByteArray {
        val r = RequestByteEntity()
        r.setType(2)
        val j = JSONObject()
        j.put("token", token)
        val p = PayLoad()
        p.setType(WGMessage.MessageType.LOGOUT.ordinal)
        p.setMessageId(System.currentTimeMillis())
        val body = j.toString()
        p.setBody(body)
        r.setPayLoad(p)
        return r.toByteArray()
    }

    /**
     * The current connection; doConnect replaces it and reset shuts it down and sets it to null.
     */
    private var mSocketConnection: SocketConnection? = null
    /**
     * Pending tasks; every access goes through the companion-object lock, which is shared by all
     * instances of this class.
     */
    private val mTaskQueue = ArrayList<TaskEntity>()

    /**
     * Runs after the fields above are initialized, so connectivity callbacks find the queue in
     * place.
     */
    init {
        ConnectedChangedReceiver.addListener(this)
    }

    /**
     * A type-1 frame whose 8-byte payload is the current Unix time in seconds, lowest byte first.
     * For now = 0x01020304 the payload is 04 03 02 01 00 00 00 00, and the whole frame is 13
     * bytes.
     */
    private fun buildHeartbeat(): ByteArray {
        val r = RequestByteEntity()
        r.setType(1)
        val now = System.currentTimeMillis() / 1000
        val b = ByteArray(8)
        for (i in b.indices) {
            b[i] = (now shr (i * 8)).toByte()
        }
        r.setDirectPayload(b)
        return r.toByteArray()
    }

    /**
     * Full login: a type-2 frame with a LOGIN PayLoad whose JSON body identifies the app, user and
     * device and carries a signature. The body is logged in full; it contains the signature but
     * not the account token itself.
     */
    private fun buildLoginRequest(runningInfo: RunningInfo, deviceId: String): ByteArray {
        val r = RequestByteEntity()
        r.setType(2)
        val j = JSONObject()
        val appId = runningInfo.appId
        j.put("app_id", appId)
        j.put("uuid", runningInfo.uuid)
        j.put("timestamp", System.currentTimeMillis() / 1000)
        // Signature is the lowercase MD5 of appId, uuid, the same timestamp in seconds and the
        // account token joined with no separator. A null uuid or account token contributes an
        // empty string.
        val sign = StringUtil.getMD5("${appId}${runningInfo.uuid ?: ""}${j.getLong("timestamp")}${runningInfo.accountToken ?: ""}").lowercase(Locale.ROOT)
        j.put("sign", sign)
        j.put("platform_name", getPlatformName(mContext))
        j.put("device_brand", getDeviceBrand(mContext))
        j.put("device_token", deviceId)
        j.put("device_no", deviceId)
        j.put("device_name", Settings.Global.getString(mContext.contentResolver, Settings.Global.DEVICE_NAME))
        j.put("device_model", Build.MODEL)
        j.put("sdk_version", "v1.0.0")
        j.put("system_version", SystemUtil.getVersionName(mContext))
        val p = PayLoad()
        p.setType(WGMessage.MessageType.LOGIN.ordinal)
        p.setMessageId(System.currentTimeMillis())
        val body = j.toString()
        p.setBody(body)
        r.setPayLoad(p)
        ChatUtil.fileLog(mContext, "login params: $body")
        return r.toByteArray()
    }

    /**
     * Reports "HarmonyOS" when getDeviceBrand returns "huawei", otherwise "android".
     */
    private fun getPlatformName(context: Context): String
    {
        return when (getDeviceBrand(context)) {
            "huawei" -> "HarmonyOS"
            else -> "android"
        }
    }

    /**
     * Maps known manufacturers, compared in lowercase, to fixed short names, for example "Xiaomi"
     * becomes "mi". Any other manufacturer falls back to Build.BRAND exactly as the platform
     * reports it.
     */
    private fun getDeviceBrand(context: Context): String {
        return when (Build.MANUFACTURER.lowercase(Locale.ROOT)) {
            "huawei" -> "huawei"
            "xiaomi" -> "mi"
            "oppo" -> "oppo"
            "vivo" -> "vivo"
            "honor" -> "honor"
            else -> Build.BRAND
        }
    }

    /**
     * Quick login reuses the stored access token instead of resending device details; the server
     * answers it with the same LOGIN or QUICK_LOGIN reply handled in onMessage.
     */
    private fun buildQuickLoginRequest(runningInfo: RunningInfo, deviceId: String): ByteArray {
        val r = RequestByteEntity()
        r.setType(2)
        val j = JSONObject()
        val appId = runningInfo.appId
        j.put("app_id", appId)
        j.put("uuid", runningInfo.uuid)
        j.put("timestamp", System.currentTimeMillis() / 1000)
        j.put("token", runningInfo.accessToken)
        j.put("device_token", deviceId)
        // Same signature scheme as the full login, but over the access token instead of the
        // account token.
        val sign = StringUtil.getMD5("${appId}${runningInfo.uuid ?: ""}${j.getLong("timestamp")}${runningInfo.accessToken ?: ""}").lowercase(Locale.ROOT)
        j.put("sign", sign)
        val p = PayLoad()
        p.setType(WGMessage.MessageType.QUICK_LOGIN.ordinal)
        p.setMessageId(System.currentTimeMillis())
        val body = j.toString()
        p.setBody(body)
        r.setPayLoad(p)
        // keep the access token out of the log file
        j.remove("token")
        ChatUtil.fileLog(mContext, "quick login params: $j")
        return r.toByteArray()
    }

    /**
     * Returns the connection to its idle state: minimum backoff, no pending retry or heartbeat, no
     * connect in progress, every task ended and the socket closed. Stored credentials are not
     * touched here.
     */
    private fun reset() {
        mNextConnectInterval = MIN_TRY_CONNECT_INTERVAL
        mHandler.removeMessages(MSG_TRY_CONNECT)
        mHandler.removeMessages(MSG_HEART_BEAT)
        mConnecting = false
        endAllTask()
        ChatUtil.fileLog(mContext, "reset push connect.")
        mSocketConnection?.shutDown()
        mSocketConnection = null
    }

    /**
     * A queued request. As a Runnable it is posted with a delay as its own timeout, and run() only
     * forwards itself to the handler as MSG_TASK_EXPIRE, so expiry is handled on the main thread.
     */
    class TaskEntity(
        val taskId: Int,
        val data: Bundle?,
        val handler: Handler,
        val eventListener: OnEventListener?
    ) : Runnable {
        private var mRequestParams: ArrayList<Any>? = null

        fun getParams(): ArrayList<Any>? {
            return mRequestParams
        }

        /**
         * Copies the given list into a new ArrayList, so later changes to the caller's list do not
         * reach the task; null clears the params.
         */
        fun setParams(params: List<Any>?) {
            mRequestParams = null
            if (params != null) {
                mRequestParams = ArrayList()
                mRequestParams!!.addAll(params)
            }
        }

        /**
         * Set by runTask once the request is on the wire; endLastTask and getLastTask only act on
         * running tasks.
         */
        var isRunning = false
        var resultCode: Int? = null
        var resultData: Serializable? = null
        private var mResultType: String? = null

        fun getResultType(): String? {
            return mResultType
        }

        fun setResultType(type: String) {
            mResultType = type
        }

        /**
         * Does nothing until a result type has been set, so tasks that expire or are ended without
         * one stay silent. Otherwise params, data, code and type go out in one Intent.
         */
        fun notifyResultIfNeed(context: Context) {
            val resultType = getResultType()
            if (resultType != null && eventListener != null) {
                eventListener.onEvent(
                    context,
                    Intent(getBroadcastAction(context)).apply {
                        putExtra(EXTRA_PARAMS, getParams() as Serializable?)
                        putExtra(EXTRA_DATA, resultData)
                        putExtra(EXTRA_CODE, resultCode as Serializable?)
                        putExtra(EXTRA_NOTIFY_TYPE, resultType)
                    }
                )
            }
        }

        /**
         * Executed when the timeout elapses; passing the task as msg.obj lets the MSG_TASK_EXPIRE
         * branch remove exactly this task.
         */
        override fun run() {
            val msg = handler.obtainMessage(MSG_TASK_EXPIRE)
            msg.obj = this
            handler.sendMessage(msg)
        }
    }

    /**
     * Outer frame layout: 1 type byte, a 4-byte little-endian payload length, then the payload.
     * For a 16-byte payload the length bytes are 10 00 00 00 and the frame is 21 bytes.
     */
    private class RequestByteEntity {
        private var payloadLength = 0
        private var payload: ByteArray? = null
        private var type = 1.toByte()
        fun setType(type: Int) {
            // Only the low 8 bits are kept; 2 becomes 0x02 and 258 also becomes 0x02.
            this.type = (type and 0xFF).toByte()
        }

        fun setDirectPayload(data: ByteArray) {
            payload = data
            payloadLength = data.size
        }

        fun setPayLoad(pl: String) {
            val bytes = pl.toByteArray()
            payloadLength = bytes.size
            payload = bytes
        }

        fun setPayLoad(payLoad: PayLoad?) {
            if (payLoad != null) {
                val b = payLoad.toByteArray()
                payloadLength = b.size
                payload = b
            }
        }

        // frame: type byte, little-endian payload length, payload
        fun toByteArray(): ByteArray {
            // Sized for the 5-byte header plus the payload, so the three puts fill the array
            // exactly.
            val buffer = ByteBuffer.allocate(5 + payloadLength)
            try {
                buffer.put(type)
                val b = ByteArray(4)
                for (i in b.indices) {
                    b[i] = (payloadLength shr i * 8 and 0xFF).toByte()
                }
                buffer.put(b)
                if (payload != null) {
                    buffer.put(payload)
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            return buffer.array()
        }
    }

    /**
     * Inner request layout: a 2-byte message type, an 8-byte message id, a 4-byte little-endian
     * body length and the body bytes. The 14-byte header plus a body of "{}" gives 16 bytes.
     */
    private class PayLoad {
        private var type = byteArrayOf(0, 0)
        private var messageId = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0)
        fun setType(type: Int) {
            this.type = ByteArray(2)
            for (i in this.type.indices) {
                // The enum ordinal is written lowest byte first; ordinal 5 becomes 05 00.
                this.type[i] = (type shr i * 8 and 0xFF).toByte()
            }
        }

        fun setMessageId(id: Long) {
            messageId = BinaryUtils.longToBinaryArray(id, true)
        }

        private var body: String? = null

        fun setBody(body: String?) {
            if (body != null) {
                this.body = body
                this.bodyLength = body.toByteArray().size
            }
        }

        private var bodyLength = 0

        // layout: 2-byte type, 8-byte message id, little-endian body length, body
        fun toByteArray(): ByteArray {
            // 2 + 8 + 4 header bytes plus bodyLength. bodyLength is measured with the same
            // toByteArray() used for the put below, so the body fills the buffer exactly.
            val buffer = ByteBuffer.allocate(bodyLength + 14)
            try {
                buffer.put(type)
                buffer.put(messageId)
                val b = ByteArray(4)
                for (i in b.indices) {
                    b[i] = (bodyLength shr i * 8 and 0xFF).toByte()
                }
                buffer.put(b)
                if (body != null) {
                    buffer.put(body?.toByteArray())
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            return buffer.array()
        }
    }

}
