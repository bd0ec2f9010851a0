/*
 * Bridges uni-app JavaScript calls to Android features: chat socket login and push delivery,
 * location updates, call-state listening, audio recording and playback, directory filtering,
 * enterprise link sharing, test-drive notifications and call-record upload. Most exposed methods
 * parse a JSON string, call a helper and answer through a UniJSCallback. Callbacks that must
 * report more than once, such as location, pushes, call state and audio progress, are kept in
 * fields and fired with invokeAndKeepAlive. LocationHelper, AudioRecorderManager and
 * TestDriveNotificationManager are created on first use, then reused by later calls. Push delivery
 * depends on call order: loginSocket stores the account uuid and push callback, startLiveGuarder
 * registers the push receiver, onActivityResume flushes cached messages, and onActivityDestroy
 * unregisters the receiver and stops location and call listening.
 */
package com.taltarex.uniplugin

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.amap.api.location.AMapLocationListener
import com.amap.api.location.DPoint
import com.umeng.commonsdk.UMConfigure
import com.umeng.socialize.bean.SHARE_MEDIA
import com.taltarex.uniplugin.audios.AudioRecorderManager
import com.taltarex.uniplugin.components.PermissionChecker
import com.taltarex.uniplugin.datas.AudioRecordCallbackData
import com.taltarex.uniplugin.datas.Attachment
import com.taltarex.uniplugin.datas.BluetoothConnectionState
import com.taltarex.uniplugin.datas.FileInfo
import com.taltarex.uniplugin.datas.LocationData
import com.taltarex.uniplugin.datas.LocationInfo
import com.taltarex.uniplugin.datas.ModuleConfigs
import com.taltarex.uniplugin.datas.PermissionCheckCallbackData
import com.taltarex.uniplugin.datas.PhoneStatusData
import com.taltarex.uniplugin.datas.Share
import com.taltarex.uniplugin.datas.TestDriveData
import com.taltarex.uniplugin.https.ApiResponse
import com.taltarex.uniplugin.https.ApiRetrofit
import com.taltarex.uniplugin.https.ServerApiJob
import com.taltarex.uniplugin.locations.LocationHelper
import com.taltarex.uniplugin.push.ChatMessageHelper
import com.taltarex.uniplugin.push.ChatUtil
import com.taltarex.uniplugin.push.MessageHandle
import com.taltarex.uniplugin.push.MessagePush
import com.taltarex.uniplugin.push.RunningInfo
import com.taltarex.uniplugin.services.KeepLiveService
import com.taltarex.uniplugin.services.TestDriveNotificationManager
import com.taltarex.uniplugin.ui.activitys.ShareActivity
import com.taltarex.uniplugin.utils.DateUtil
import com.taltarex.uniplugin.utils.FileUtil
import com.taltarex.uniplugin.utils.JsonUtil
import com.taltarex.uniplugin.utils.LocationUtils
import com.taltarex.uniplugin.utils.Logger
import com.taltarex.uniplugin.utils.SystemUtil
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import java.io.File
import java.io.FileFilter
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call

/**
 * Implementing AudioRecorderManager.Callback lets the recorder report back into
 * updateRecordProgress, onRecordResult, updatePlayProgress and onPlayResult, which forward to the
 * JS callbacks stored by record and playAudio.
 */
class WCLModule : UniModule(), AudioRecorderManager.Callback {
    /**
     * Becomes true only when a module config was found, so a call made while
     * AppProxy.getModuleConfig returns null leaves initialisation to be retried on the next call.
     */
    private var mIsUmengInited = false
    /**
     * Set before the registration attempt, so registration is tried at most once, even when the
     * context is not a ComponentActivity or registering throws.
     */
    private var mHasRegisterLauncher = false
    /**
     * Keyed by request code so each launcher's result can be routed back through
     * onHandleActivityResult with the code it was registered under.
     */
    private val mActivityResultLauncher: HashMap<Int, ActivityResultLauncher<Intent>> = HashMap()

    companion object {
        private const val TAG = "WCLModule"
        // Writes to Logger at once and appends a timestamped line to WCLModule.txt in the
        // app-specific external files directory; the append runs on a new thread so the caller
        // does not wait on disk I/O, and when that directory is unavailable only the Logger entry
        // remains.
        fun fileLog(context: Context, content: String) {
            Logger.e(TAG, content)
            Thread { context.getExternalFilesDir(null)?.let {
                FileUtil.appendToFile("[${DateUtil.nowDate("yyyy-MM-dd HH:mm:ss")}] $TAG： $content",
                    File(it, "$TAG.txt").absolutePath, 8388608L, true, false)
            } }.start()
        }
    }

    /**
     * Initialises the UMeng SDK at most once; shareWWKLink calls it before building a share.
     */
    private fun initUmeng() {
        if (!mIsUmengInited) {
            Log.i(TAG, "init umeng")
            mUniSDKInstance.context.let {
                AppProxy.getModuleConfig(it)
            }?.let { config: ModuleConfigs ->
                mIsUmengInited = true
                // When the config has no umengAppKey the flag is still set, so later calls skip
                // initialisation for good.
                config.umengAppKey?.let {
                    Log.i(TAG, "umeng key: $it")
                    // Passes the application context rather than the activity, the fixed channel
                    // "officer", the phone device type and null as the final argument.
                    UMConfigure.init(mUniSDKInstance.context.applicationContext,
                        it, "officer",
                        UMConfigure.DEVICE_TYPE_PHONE, null)
                }
            }
            Log.i(TAG, "init umeng completed")
        }
    }

    /**
     * Registers one StartActivityForResult launcher for the share flow; androidx throws if
     * registerForActivityResult runs after the activity has reached STARTED, which the catch
     * absorbs and the flag keeps from being retried.
     */
    private fun registerLauncher() {
        if (!mHasRegisterLauncher) {
            mHasRegisterLauncher = true
            val activity: ComponentActivity? = mUniSDKInstance.context as? ComponentActivity
            if (null != activity) {
                Log.i(TAG, "register launcher")
                try {
                    // ShareActivity.REQUEST_CODE ties this launcher to the share branch in
                    // onHandleActivityResult.
                    mActivityResultLauncher[ShareActivity.REQUEST_CODE] = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()
                    ) {
                        // The launcher result carries no request code, so this adapter supplies
                        // the fixed share code.
                        ActivityResultForRequestCode(ShareActivity.REQUEST_CODE).onActivityResult(it)
                    }
                    Log.i(TAG, "register launcher complete.")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private inner class ActivityResultForRequestCode(private val requestCode: Int) :
        ActivityResultCallback<ActivityResult> {
        /**
         * A null result is passed on as result code 0 with null data, so onHandleActivityResult
         * always receives a code.
         */
        override fun onActivityResult(result: ActivityResult?) {
            this@WCLModule.onHandleActivityResult(requestCode,
                result?.resultCode ?: 0,
                result?.data
            )
        }
    }

    private var mTestDriveManager: TestDriveNotificationManager? = null
    /**
     * Returns the cached manager or creates and caches one from the given context; every later
     * call reuses the first instance whatever context it passes.
     */
    private fun getTestDriveManager(appContext: Context): TestDriveNotificationManager {
        return mTestDriveManager ?: TestDriveNotificationManager(appContext).apply {
            mTestDriveManager = this
        }
    }

    /**
     * Last channel name and notification title handed to startLiveGuarder; both start empty.
     */
    private var mChannelName: String = ""
    private var mNotifyTitle: String = ""

    /**
     * Uses the earliest of last-modified, creation and last-access time, each missing value
     * counting as Long.MAX_VALUE; for modified 5000, created 1000 and accessed 3000 the result is
     * 1000, and null comes back only when all three are missing.
     */
    private fun getFileCreateTime(file: File) : Long? {
        // An exception while reading the attributes, e.g. for a file deleted meanwhile, also gives null.
        try {
            val attr = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
            attr?.let {
                val createTime = minOf(
                    it.lastModifiedTime()?.toMillis() ?: Long.MAX_VALUE,
                    it.creationTime()?.toMillis() ?: Long.MAX_VALUE,
                    it.lastAccessTime()?.toMillis() ?: Long.MAX_VALUE
                )
                if (createTime != Long.MAX_VALUE) {
                    return createTime
                }
            }
        } catch (e: Exception) {
        }
        return null
    }

    @UniJSMethod(uiThread = true)
    fun logoutSocket() {
        Logger.e(TAG, "logoutSocket")
        // Logs out of chat, cancels this app's notifications, then clears the account uuid that
        // loginSocket stored and onActivityResume reads; nothing happens when the context is not
        // an Activity.
        val activity = mUniSDKInstance.context as? Activity
        activity?.let {
            ChatMessageHelper.logout(it)
            (it.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancelAll()
            SharedPref.clearCurAccountUUID(it)
        }
    }

    @UniJSMethod(uiThread = true)
    fun appToNav(data: String?) {
        Logger.e(TAG, "appToNav")
        val activity = mUniSDKInstance.context as? Activity
        activity?.let {
            // The raw argument is logged, with "{}" standing in for null.
            fileLog(it, "appToNav:${data ?: "{}"}")
            data?.let { jsonStr ->
                try {
                    JSONObject(jsonStr).let { json ->
                        val name = json.optString("shopName", "")
                        // Missing lat or lon default to 0.0; the converted pair is read as
                        // latitude at index 0 and longitude at index 1.
                        val gcj02LatLng = LocationUtils.gcj02ToWGS84(
                            json.optDouble("lat", 0.0),
                            json.optDouble("lon", 0.0))
                        DPoint(gcj02LatLng[0], gcj02LatLng[1]).apply {
                            // The start point is passed as 0.0, 0.0 and the destination is the
                            // converted point; a malformed JSON string ends the call without
                            // navigating or answering.
                            LocationUtils.naviTo(it,
                                0.0,     // 起点经纬度
                                0.0,
                                latitude,
                                longitude,
                                name,
                                R.string.tip_without_navi)
                        }
                    }
                } catch (_: JSONException) { }
            }
        }
    }

    /**
     * Stores the chat account, checks the heartbeat and keeps the callback for pushes; when the
     * JSON carries a non-empty uuid it saves it as the current account and immediately delivers
     * that account's cached push messages. Nothing happens when data is null or the context is not
     * an Activity.
     */
    @UniJSMethod(uiThread = true)
    fun loginSocket(data: String?, callback: UniJSCallback?) {
        Logger.e(TAG, "loginSocket")
        data?.let {
            val activity = mUniSDKInstance.context as? Activity
            activity?.let {
                // access_token is masked before it reaches the log file
                val logData = data.replace(Regex("\"access_token\"\\s*:\\s*\"[^\"]*\""), "\"access_token\":\"***\"")
                // For example {"access_token" : "abc","uuid":"u1"} is logged as
                // {"access_token":"***","uuid":"u1"}.
                ChatUtil.fileLog(it, "called by loginSocket:$logData")
                try {
                    JSONObject(data).let { json ->
                        RunningInfo.setAccountInfo(it,
                            json.optString("access_token",""),
                            json.optString("uuid",""),
                            json.optString("host",""),
                            json.optInt("port", 0),
                            json.optString("app_id","")
                        )
                        ChatMessageHelper.checkChatHeatbeat()
                        mPushMessageCallback = callback
                        // An empty uuid skips both saving the account and flushing the cache;
                        // account info and callback are still updated.
                        json.optString("uuid","").let { accountUUID ->
                            if (!TextUtils.isEmpty(accountUUID)) {
                                SharedPref.setCurAccountUUID(it, accountUUID)
                                MessageHandle.getAndClearCachePushMessage(it, accountUUID)?.let { msgs ->
                                    msgs.forEach { message ->
                                        ChatUtil.fileLog(it, "delivery push message: ${JsonUtil.toJsonObjectString(message)}")
                                        // invokeAndKeepAlive keeps the JS callback usable, so the
                                        // same callback also receives later pushes from
                                        // mPushReceiver and onActivityResume.
                                        callback?.invokeAndKeepAlive(message)
                                    }
                                }
                            }
                        }
                    }
                } catch (_: JSONException) {
                }
                // Repeated outside the try so that the heartbeat check runs and the callback is
                // kept even when the JSON fails to parse.
                ChatMessageHelper.checkChatHeatbeat()
                mPushMessageCallback = callback
            }
        }
    }

    @UniJSMethod(uiThread = true)
    fun setAppConfig(data: String?) {
        data?.let {
            // The whole config string is written to the log as given.
            Logger.e(TAG, "setAppConfig: $data")
            try {
                JSONObject(it).let { json ->
                    TextUtils.isEmpty(json.optString("amapKey", ""))
                }
            } catch (_: JSONException) { }
        }
    }

    @UniJSMethod(uiThread = true)
    fun isBlueToothOn(callback: UniJSCallback?) {
        val activity = mUniSDKInstance.context as? Activity
        activity?.let {
            // Answers once with the connected flag from SystemUtil.isBluetoothConnected; no answer
            // is sent when the context is not an Activity.
            callback?.invoke(BluetoothConnectionState().apply {
                connected = SystemUtil.isBluetoothConnected(it)
            })
        }
    }

    private var mLocationHelper: LocationHelper? = null
    /**
     * Largest accepted accuracy value of a fix; a negative or null value disables the filter.
     * getGeolocation resets it to 30 on every path except "start".
     */
    private var mAccuracy: Int? = 30
    /**
     * Set by a "start" request and cleared by every other getGeolocation call, so updates stop
     * reaching JS once location is stopped.
     */
    private var mLocationCallback: UniJSCallback? = null
    /**
     * Built once so the same listener instance is handed to every startLocation call.
     */
    private val mLocationListener: AMapLocationListener by lazy {
        AMapLocationListener { location ->
            location?.let {
                // With mAccuracy 30, a fix whose accuracy is 45 is dropped and one of 20 is
                // delivered; an accuracy equal to the limit is kept.
                mAccuracy?.takeIf {
                    it >= 0 && location.accuracy > it
                }?.let {
                    return@AMapLocationListener
                }
                // Each accepted fix is sent as an "update" carrying latitude and longitude;
                // invokeAndKeepAlive lets the same callback receive the next one.
                mLocationCallback?.invokeAndKeepAlive(LocationData("update", "success").also { data->
                    data.locationInfo = LocationInfo(it.latitude, it.longitude)
                }) }
        } }

    /**
     * Starts or stops continuous location according to the "action" field; "start" answers with a
     * kept-alive callback and returns early, while every other case falls through to one final
     * answer.
     */
    @UniJSMethod(uiThread = true)
    fun getGeolocation(data: String?, callback: UniJSCallback?) {
        var cbRet: LocationData?  = LocationData()
        data?.let {
            val activity = mUniSDKInstance.context as? Activity
            activity?.let { acti ->
                mLocationHelper ?: run {
                    acti.applicationContext?.let {
                        mLocationHelper = LocationHelper(it)
                    }
                }
                mLocationHelper?.let { helper->
                    try {
                        JSONObject(data).let { json ->
                            json.optString("action").let {
                                when (it) {
                                    "start" -> {
                                        // requestAccuracy defaults to 30, matching the field's
                                        // initial value.
                                        mAccuracy = json.optInt("requestAccuracy", 30)
                                        mLocationCallback = callback
                                        // interval is in seconds: 5 becomes 5000 ms, and 0 or a
                                        // negative value falls back to 2, giving 2000 ms.
                                        json.optInt("interval", 2).let { i ->
                                            json.optInt("screenOn", 0).let { n ->
                                                if (n != 0) {
                                                    acti.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                                                } else {
                                                    SystemUtil.requireWifiAndPowerLocker(acti, "Location")
                                                }
                                                helper.startLocation(true, (if (i>0)i else 2)*1000L, mLocationListener)
                                            }
                                        }
                                        callback?.invokeAndKeepAlive(LocationData("start", "success"))
                                        // Returning here skips the reset at the end of the method,
                                        // which keeps mAccuracy and mLocationCallback in place
                                        // while updates run.
                                        return
                                    }
                                    "stop" -> {
                                        // The screen flag is cleared and the locker released
                                        // whichever one "start" applied.
                                        helper.stopLocation()
                                        acti.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                                        SystemUtil.releaseWifiAndPowerLocker()
                                        cbRet = LocationData("stop", "success")
                                    }
                                }
                            }
                        }
                    } catch (_: JSONException) { }
                }
            } }
        // Reached on "stop", an unknown action, null data, a missing Activity or bad JSON; the
        // stored callback is dropped and this call's callback gets cbRet, a default LocationData
        // when nothing else was set.
        mAccuracy = 30
        mLocationCallback = null
        callback?.invoke(cbRet ?: LocationData())
    }

    @UniJSMethod(uiThread = true)
    fun callFaceID(data: String?, callback: UniJSCallback?) {
    }

    /**
     * Drives test-drive notifications by the command field: "request" calls
     * requireWifiAndPowerLocker with tag "TestDrive" before scheduling, "update" only reschedules,
     * and "end" releases the locker and calls removeAllNotify.
     */
    @UniJSMethod(uiThread = true)
    fun liveActivity(data: String?) {
        Logger.e(TAG, "on liveActivity()")
        data?.let {
            val activity = mUniSDKInstance.context as? Activity
            activity?.let {
                try {
                    JsonUtil.fromJsonObjectString(data, TestDriveData::class.java)?.let {
                        when (it.command) {
                            "request" -> {
                                SystemUtil.requireWifiAndPowerLocker(activity, "TestDrive")
                                getTestDriveManager(activity.applicationContext).scheduleNotify(it)
                            }
                            "update" -> {
                                getTestDriveManager(activity.applicationContext).scheduleNotify(it)
                            }
                            "end" -> {
                                SystemUtil.releaseWifiAndPowerLocker()
                                getTestDriveManager(activity.applicationContext).removeAllNotify()
                            }
                        }
                        // Any parsed TestDriveData returns here, including one with an unknown
                        // command, so the error log below is reached only for null data, a missing
                        // Activity, a null parse result or an exception.
                        return
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } }
        }
        Logger.e(TAG, "试乘试驾通知启动错误")
    }

    /**
     * Lists the regular files directly inside "path" that match an optional name key and an
     * optional earliest time, answering with an array of FileInfo; subdirectories are not entered.
     */
    @UniJSMethod(uiThread = true)
    fun fileFilter(data: String?, callback: UniJSCallback?) {
        Logger.e(TAG, "fileFilter")
        var resultDatas = arrayOf<FileInfo>()
        data?.let {
            (mUniSDKInstance.context as? Activity)?.let {
                Logger.e(TAG, "params:$data")
                try {
                    JSONObject(data).let { json ->
                        json.optString("path").let { path ->
                            if (!TextUtils.isEmpty(path)) {
                                // An empty key becomes null, which turns the name test off.
                                val key = json.optString("key")?.let {
                                    if (TextUtils.isEmpty(it)) null else it
                                }
                                // createTime uses the "yyyy-MM-dd HH:mm:ss" pattern; a result of 0
                                // or below turns the date test off.
                                val afterDate = DateUtil.toMillisecond(json.optString("createTime"), "yyyy-MM-dd HH:mm:ss").let { time ->
                                    if (time > 0) time else null
                                }
                                // The scan runs off the UI thread, and the callback is invoked
                                // from that worker thread.
                                Thread {
                                    File(path).let { filePath ->
                                        if (filePath.isDirectory) {
                                            // The filter is used as a visitor: matches are
                                            // collected into resultDatas and accept always answers
                                            // false, so listFiles itself returns no entries.
                                            filePath.listFiles(object : FileFilter {
                                                override fun accept(f: File?): Boolean {
                                                    f?.let { file ->
                                                        var yes = file.isFile
                                                        afterDate?.let {
                                                            if (yes) {
                                                                // The earliest attribute time is used, falling back
                                                                // to lastModified when none can be read; a file
                                                                // passes when that time is at or after afterDate.
                                                                val time = getFileCreateTime(file) ?: file.lastModified()
                                                                yes = time >= it
                                                            }
                                                        }
                                                        key?.let {
                                                            if (yes) {
                                                                // Spaces are removed from the file name before the
                                                                // substring test, so key "ab" matches "a b.txt"; the
                                                                // key itself is used as given.
                                                                val fileName = file.name.replace(" ", "")
                                                                yes = fileName.contains(it)
                                                            }
                                                        }
                                                        if (yes) {
                                                            resultDatas = resultDatas.plus(
                                                                FileInfo(file.name, file.length(), file.absolutePath)
                                                            )
                                                        }
                                                    }
                                                    return false
                                                }
                                            })
                                        }
                                        // A path that is not a directory answers with an empty
                                        // array.
                                        callback?.invoke(resultDatas)
                                    }
                                }.start()
                                // Returns so the empty fallback answer below is not sent as well.
                                return
                            }
                        }
                    }
                } catch (_: Exception) { }
            }
        }
        // Reached for null data, a missing Activity, an empty path or bad JSON; answers with an
        // empty array.
        callback?.invoke(resultDatas)
    }

    /**
     * Logs the state and wraps it; state is a TelephonyManager call state such as CALL_STATE_IDLE,
     * CALL_STATE_RINGING or CALL_STATE_OFFHOOK.
     */
    internal fun buildPhoneStateCallbackParams(status: Int): PhoneStatusData {
        mUniSDKInstance?.context?.applicationContext?.let {
            fileLog(it, "buildPhoneStatusChangedCallback:{status:$status}")
        }
        return PhoneStatusData().also { it.status = status }
    }

    /**
     * Replaced only by a listen request that carries a callback; a stop request leaves it set,
     * which is what onActivityDestroy checks.
     */
    internal var mPhoneStateCallback: UniJSCallback? = null
    /**
     * Used below API 31; kept in a lazy field because listen with LISTEN_NONE must receive the
     * same instance that was registered.
     */
    private val mPhoneStateListener: PhoneStateListener by lazy {
        object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                mPhoneStateCallback?.invokeAndKeepAlive(buildPhoneStateCallbackParams(state))
            }
        }
    }
    /**
     * The API 31 counterpart; unregisterTelephonyCallback likewise needs the instance passed to
     * registerTelephonyCallback.
     */
    private val mPhoneStateListener31: TelephonyCallback by lazy {
        @RequiresApi(Build.VERSION_CODES.S)
        object : TelephonyCallback(), TelephonyCallback.CallStateListener {
            override fun onCallStateChanged(state: Int) {
                mPhoneStateCallback?.invokeAndKeepAlive(buildPhoneStateCallbackParams(state))
            }
        }
    }
    /**
     *    监听电话状态的变化（挂断，接听，拒接）
     *    listen 0：关闭; 1: 监听
     */
    @UniJSMethod(uiThread = true)
    fun listenCallStatus(data: String?, callback: UniJSCallback?) {
        // "listen":1 registers for call-state changes and any other value unregisters; the stored
        // callback receives every change. Exceptions from parsing or the telephony calls are
        // swallowed, and no answer is sent either way.
        mUniSDKInstance.context.applicationContext?.let { app_ctx->
            fileLog(app_ctx, "listenerCallStatus: ${data ?: ""}")
            data?.let {
                try {
                    JSONObject(data).let { json ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // Registering with the main executor delivers call-state changes on
                            // the main thread.
                            if (1 == json.optInt("listen", 0)) {
                                callback?.let {
                                    mPhoneStateCallback = it
                                }
                                (app_ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.let { phoneCtrl->
                                    phoneCtrl.registerTelephonyCallback(app_ctx.mainExecutor, mPhoneStateListener31)
                                }
                            } else {
                                (app_ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.let { phoneCtrl->
                                    phoneCtrl.unregisterTelephonyCallback(mPhoneStateListener31)
                                }
                            }
                        } else {
                            if (1 == json.optInt("listen", 0)) {
                                callback?.let {
                                    mPhoneStateCallback = it
                                }
                                (app_ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.let { phoneCtrl->
                                    phoneCtrl.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
                                }
                            } else {
                                (app_ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.let { phoneCtrl->
                                    phoneCtrl.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE)
                                }
                            }
                        }
                    }
                } catch (_: Exception) { }
            }
        }
    }

    /**
     * Shared by record, playAudio and setBackgroundAudio and created by whichever runs first;
     * creation casts the context to Activity without a check, so the module must run in an
     * Activity.
     */
    private var mAudioRecordManager: AudioRecorderManager? = null
    /**
     * Stored by a permitted type-1 record request and cleared when a type-4 result arrives.
     */
    private var mAudioRecordCallback: UniJSCallback? = null
    /**
     * Stored by play type 1 and by type 5 with a source, and cleared when a type-4 result arrives.
     */
    private var mAudioPlayCallback: UniJSCallback? = null

    /**
     * 录音
     * @params type 1 开始录音  2 暂停 3 继续录音 4 停止录音
     *          time	    录音时长，单位为 s，可不传。
     *          path	    录音保存路径。
     *          prefix	    录音名文件前缀。
     */
    @UniJSMethod(uiThread = true)
    fun record(data: String?, callback: UniJSCallback?) {
        if (null == mAudioRecordManager) {
            mAudioRecordManager = (mUniSDKInstance.context as Activity).let {
                AudioRecorderManager(it, this)
            }
        }
        data?.let {
            mUniSDKInstance.context.let { ctx ->
                (ctx as? Activity)?.let {
                    fileLog(it, "record: $data")
                } }
            try {
                JSONObject(it).let {
                    // Each branch returns when launchRecorder reports success; a failure, unknown
                    // type or exception falls through to the failure report at the end.
                    when (it.optInt("type")) {
                        1 -> {  //开始录音
                            // Without RECORD_AUDIO the call only requests the permission, with
                            // request code 0, and does not record; JS has to call again once it is
                            // granted.
                            if (ContextCompat.checkSelfPermission(
                                    mUniSDKInstance.context,
                                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                                ActivityCompat.requestPermissions(mUniSDKInstance.context as Activity,
                                    arrayOf(Manifest.permission.RECORD_AUDIO), 0)
                            else {
                                mAudioRecordCallback = callback
                                // time is in seconds; leaving it out gives 0.
                                val duration = it.optDouble("time", 0.0).toFloat()
                                val path = it.optString("path") ?: ""
                                val prefix = it.optString("prefix", "")
                                mAudioRecordManager?.let {
                                    if (it.launchRecorder(1, duration, path, prefix)) return
                                }
                            }
                        }
                        2 -> {  //暂停录音
                            mAudioRecordManager?.let {
                                if (it.launchRecorder(2)) return
                            }
                        }
                        3 -> {  // 继续录音
                            mAudioRecordManager?.let {
                                if (it.launchRecorder(3)) return
                            }
                        }
                        4 -> {  // 结束录音
                            mAudioRecordManager?.let {
                                if (it.launchRecorder(4)) return
                            }
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
        // The failure is always reported as type 1 and goes through onRecordResult, so it reaches
        // mAudioRecordCallback, the callback stored by an earlier start; a call that never stored
        // one gets no answer.
        onRecordResult(1, false, 0f, "", null)
    }

    /**
     * Null arguments are left out of the JSON; for type 2 and isSuccess false the result holds
     * type 2 and msg "fail".
     */
    private fun buildPlayAudioCallbackData(
        type: Int? = null,     //1 播放  2暂停 3继续播放 4停止播放
        isSuccess: Boolean? = null,
        currentTime: Float? = null,
        duration: Float? = null): String {
        return JSONObject().also {
            try {
                type?.let { v -> it.put("type", v) }
                isSuccess?.let { v -> it.put("msg", if (v) "success" else "fail") }
                duration?.let { v -> it.put("duration", v) }
                currentTime?.let { v -> it.put("currentTime", v) }
            } catch (_: JSONException) { }
        }.toString()
    }

    /**
     * 播放录音
     * @params type	    播放状态 1 播放本地音频文件 2 暂停播放 3 继续播放 4 停止播放 5 播放网络/本地音频  6 设置播放速率
     *          src	        音频路径
     *          rate	    播放速率
     *          currentTime	播放进度
     *ret
     *          type	    播放状态
     *          msg	        success / fail
     *          duration	当前播放长度
     *          currentTime	当前播放进度
     */

    @UniJSMethod(uiThread = true)
    fun playAudio(data: String?, callback: UniJSCallback?) {
        if (null == mAudioRecordManager) {
            mAudioRecordManager = (mUniSDKInstance.context as Activity).let {
                AudioRecorderManager(it, this)
            }
        }
        // With null data the failure answer reports type 1; with a JSON lacking "type", optInt
        // gives 0 and that is reported.
        var retType = 1 //1 播放  2暂停 3继续播放 4停止播放
        data?.let {
            mUniSDKInstance.context.let { ctx ->
                (ctx as? Activity)?.let {
                    fileLog(it, "playAudio: $data")
                } }
            try {
                JSONObject(it).let {
                    retType = it.optInt("type")
                    when (retType) {
                        1 -> { //播放本地音频
                            // The callback is stored before the src check, so it is replaced even
                            // when the request then fails.
                            mAudioPlayCallback = callback
                            val src = it.optString("src", "")
                            if (!TextUtils.isEmpty(src)) {
                                mAudioRecordManager?.let { mam ->
                                    if (mam.playAudio(1, src)) return
                                }
                            }
                        }
                        2 -> { // 暂停播放
                            mAudioRecordManager?.let {
                                if (it.playAudio(2)) return
                            }
                        }
                        3 -> { // 继续播放
                            mAudioRecordManager?.let { mam ->
                                if (mam.playAudio(3)) return
                            }
                        }
                        4 -> { // 停止播放
                            mAudioRecordManager?.let { mam ->
                                if (mam.playAudio(4)) return
                            }
                        }
                        5 -> { // 播放网络/本地音频
                            // optDouble gives NaN when currentTime is missing, and that NaN is
                            // passed on as the position.
                            val currentTime = it.optDouble("currentTime")
                            // An empty src is passed as null and leaves the stored callback
                            // unchanged.
                            val src = it.optString("src", "").let { path->
                                if (!TextUtils.isEmpty(path)) {
                                    mAudioPlayCallback = callback
                                    path
                                } else {
                                    null
                                }
                            }
                            mAudioRecordManager?.let { mam ->
                                if (mam.playAudio(5, src, currentTime.toFloat())) return
                            }
                        }
                        6 -> { // 设置音频播放速率
                            mAudioRecordManager?.let { mam ->
                                if (mam.playAudio(6, null, null, it.getDouble("rate").toFloat())) return
                            }
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
        // Unlike record, failures here answer directly through this call's callback.
        callback?.invoke(buildPlayAudioCallbackData(retType, false))
    }

    /**
     * 录制进度回调
     * @param type 1 开始录音 2 暂停录音 3 继续录音 4 结束录音
     * @param status 成功与否
     * @param progress 当前录音进度
     * @param filePath 录音文件地址
     */
    override fun updateRecordProgress(
        type: Int,
        status: Boolean,
        progress: Float?,   //录音进度
        filePath: String?) {  //录音文件地址
        // Missing progress becomes 0 and a missing path an empty string; each update is sent with
        // invokeAndKeepAlive so the same callback gets the next one.
        buildAudioRecordCallbackData(type, status, progress ?: 0f, filePath ?: "").let {
            mAudioRecordCallback?.invokeAndKeepAlive(it)
        }
    }

    /**
     * 录制结果回调
     * @param progress 当前录音进度
     * @param filePath 录音文件地址
     */
    override fun onRecordResult(
        type: Int,
        status: Boolean,
        progress: Float?,   //录音进度
        filePath: String?,  //录音文件地址
        duration: Float?) {
        // Nothing is logged or sent when no record callback is stored.
        mAudioRecordCallback?.let {
            mUniSDKInstance.context.let { ctx ->
                (ctx as? Activity)?.let { activity ->
                    fileLog(activity, "onRecordResult: ${buildAudioRecordCallbackData(type, status, progress ?: 0f, filePath ?: "", duration)}")
                } }
            it.invokeAndKeepAlive(buildAudioRecordCallbackData(type, status, progress ?: 0f, filePath ?: "", duration))
            // The type-4 result ends a recording, so the callback is released after it.
            if (type == 4) {
                mAudioRecordCallback = null
            }
        }
    }

    /**
     * progress is sent as text, so 1.5f becomes "1.5"; duration is set only when given.
     */
    private fun buildAudioRecordCallbackData(
        type: Int?,     //	录音状态 1 开始录音 2 暂停录音 3 继续录音 4 结束录音
        isSuccess: Boolean?,   // 成功与否
        progress: Float?,   //录音进度
        filePaths: String?,  //录音文件地址
        duration: Float? = null): AudioRecordCallbackData {
        return AudioRecordCallbackData().apply {
            type?.let { this.type = it }
            isSuccess?.let {this.msg = if (it) "success" else "fail" }
            progress?.let { this.progress = it.toString() }
            filePaths?.let { this.filePath = it }
            duration?.let { this.duration = it }
        }
    }

    /**
     *    1 播放本地音频文件 2 暂停播放 3 继续播放 4 停止播放 5 播放网络文件  6 设置播放速率
     */
    override fun updatePlayProgress(type: Int, progress: Float, total: Float) {
        // Progress updates always report success, with progress as currentTime and total as
        // duration.
        buildPlayAudioCallbackData(type, true, progress, total).let {
            mAudioPlayCallback?.invokeAndKeepAlive(it)
        }
    }

    /**
    *  1 播放本地音频文件 2 暂停播放 3 继续播放 4 停止播放 5 播放网络文件  6 设置播放速率
    * @param total 播放长度
    * @param progress 当前播放进度
     */
    override fun onPlayResult(type: Int, status: Boolean, progress: Float, total: Float) {
        // Same pattern as onRecordResult: log, send, and drop the callback after a type-4 result.
        mAudioPlayCallback?.let {
            buildPlayAudioCallbackData(type, status, progress, total).let { data ->
                mUniSDKInstance?.context?.let { ctx ->
                    (ctx as? Activity)?.let { activity ->
                        fileLog(activity, "onPlayResult: $data")
                    } }
                it.invokeAndKeepAlive(data)
            }
            if (type == 4) {
                mAudioPlayCallback = null
            }
        }
    }

    /**
     * Shares a web link to SHARE_MEDIA.WXWORK through ShareActivity; the answer comes later, when
     * the result for ShareActivity.REQUEST_CODE reaches onHandleActivityResult and invokes the
     * stored callback with null.
     */
    @UniJSMethod(uiThread = true)
    fun shareWWKLink(data: String?, callback: UniJSCallback?) {
        Log.i(TAG, "shareWWKLink()")
        initUmeng()
        data?.let {
            try {
                JSONObject(it).let { json ->
                    Log.i(TAG, "shareWWKLink: $json")
                    // A null callback keeps the previously stored one.
                    callback?.let {cb->
                        mShareCallback = cb
                    }
                    val share = Share(Share.ShareType.TYPE_WEB)
                    share.apply {
                        title = json.optString("title", "")
                        url = json.optString("link", "")
                        content = json.optString("desc", "")
                        // Missing fields become empty strings, and the thumbnail is passed as
                        // imageUrl.
                        imageUrl = json.optString("thumbImg", "")
                        media = SHARE_MEDIA.WXWORK
                    }
                    // The launch is posted through runOnUiThread; the method returns right after
                    // scheduling it.
                    mUniSDKInstance.runOnUiThread {
                        (mUniSDKInstance.context as? Activity)?.let {activity->
                            Log.i(TAG, "start share activity")
                            ShareActivity.shareForWWork(activity,
                                share,
                                json.optString("appid", ""),
                                json.optString("agentId", ""),
                                json.optString("scheme", ""),
                            )
                        } }
                }
                return
            } catch (e: Exception) {
                Log.i(TAG, "shareWWKLink error: ${e.message ?: ""}")
            }
        }
        // Also reached after a parse error, following the error log.
        Log.i(TAG, "shareWWKLink: data is null.")
    }

    @UniJSMethod(uiThread = true)
    fun checkAllFileAccessPermission(callback: UniJSCallback?) {
        // Answers 1 when PermissionChecker reports access and 0 otherwise; the context is cast to
        // Activity without a check.
        val ok = PermissionChecker.checkAllStorageAccess(mUniSDKInstance.context as Activity, true)
        callback?.invoke(PermissionCheckCallbackData().also { it.success = if (ok) 1 else 0 })
    }

    @UniJSMethod(uiThread = true)
    fun setBackgroundAudio(data: String?) {
        if (null == mAudioRecordManager) {
            mAudioRecordManager = (mUniSDKInstance.context as Activity).let {
                AudioRecorderManager(it, this)
            }
        }
        data?.let {
            try {
                // status 1 calls requireWifiAndPowerLocker with tag "audio_wake"; any other
                // status, including a missing one, calls releaseWifiAndPowerLocker, which takes no
                // tag and is the same call used when location stops or a test drive ends.
                if (JSONObject(data).optInt("status", 0) == 1) {
                    SystemUtil.requireWifiAndPowerLocker(mUniSDKInstance.context, "audio_wake")
                } else {
                    SystemUtil.releaseWifiAndPowerLocker()
                }

            } catch (_: org.json.JSONException) { }
        }
    }

    /**
     * Uploads a call-record file as multipart form data and answers with the response JSON;
     * returns false at once, without calling back, when PermissionChecker denies storage access,
     * and true once the job has been started.
     */
    @UniJSMethod(uiThread = true)
    fun uploadCallRecordFile(basicUrl: String,
                             filePath: String,
                             tenantId: Long,
                             accessToken: String,
                             callback: UniJSCallback
    ): Boolean {
        if (PermissionChecker.checkAllStorageAccess(mUniSDKInstance.context as Activity, true)) {
            object : ServerApiJob<ApiResponse<Attachment>>(mUniSDKInstance.context.applicationContext) {
                override fun isJobReady(context: Context, params: Array<Any>?): Boolean {
                    return super.isJobReady(context, params).also { ready->
                        if (!ready) {
                            // When the base class reports the job not ready, JS gets "{}".
                            callback.invoke("{}")
                        }
                    }
                }

                override fun onDoingJob(
                    context: Context,
                    params: Array<Any>?): Call<ApiResponse<Attachment>>? {
                    // Arguments arrive by position from startJob, so the order basicUrl, filePath,
                    // tenantId, accessToken there must stay in step with these indexes; a value of
                    // the wrong type falls back to an empty string or 0.
                    val basicUrl = params?.get(0) as? String ?: ""
                    val filePath = params?.get(1) as? String ?: ""
                    val tenantId = params?.get(2) as? Long ?: 0L
                    val accessToken = params?.get(3) as? String ?: ""
                    val apiRetrofit = ApiRetrofit(basicUrl)
                    val file = File(filePath)
                    val requestFile = file.asRequestBody("audio/*".toMediaTypeOrNull())
                    val formData = MultipartBody.Part
                        .createFormData("file",
                            "callRecord_${System.currentTimeMillis()}.${FileUtil.getExtensionName(filePath)}",
                            requestFile
                        )
                    // The token is sent twice: as its own argument and in "bearer <token>" form.
                    return apiRetrofit.apiService.uploadCallRecordFile(
                        formData,
                        tenantId,
                        accessToken,
                        "bearer $accessToken")
                }

                override fun onDone(
                    context: Context,
                    result: ApiResponse<Attachment>?) {
                    super.onDone(context, result)
                    // A successful response is sent as its JSON; a failed or null one as an empty
                    // string.
                    callback.invoke(if (result?.isSuccess == true) {
                        JsonUtil.toJsonObjectString(result)
                    } else {
                        ""
                    })
                }
            }.startJob(basicUrl, filePath, tenantId, accessToken, callback)
            return true
        }
        return false
    }

    /**
     * Accepts only broadcasts whose action is the package name plus ".ACTION_PUSH_MESSAGE", reads
     * the MessagePush from EXTRA_DATA and hands it to the push callback stored by loginSocket.
     */
    private val mPushReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            context?.let {
                intent?.let {
                    if (context.packageName + ".ACTION_PUSH_MESSAGE" == intent.action) {
                        val message =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                intent.getSerializableExtra("EXTRA_DATA", MessagePush::class.java)
                            } else {
                                intent.getSerializableExtra("EXTRA_DATA") as? MessagePush
                            }
                        message?.let {
                            ChatUtil.fileLog(context, "delivery push message: ${JsonUtil.toJsonObjectString(it)}")
                            mPushMessageCallback?.invokeAndKeepAlive(it)
                        }
                    }
                }
            }
        }
    }
    /**
     * Set by loginSocket and read by mPushReceiver and onActivityResume; pushes are not forwarded
     * while it is null.
     */
    private var mPushMessageCallback: UniJSCallback? = null
    /**
     * Starts the keep-alive service, registers mPushReceiver as not exported so other apps'
     * broadcasts are not delivered to it, and requests push tokens; title and channel are stored
     * even when the context is not an Activity.
     */
    @UniJSMethod(uiThread = true)
    fun startLiveGuarder(notifyTitle: String, channelName: String) {
        Logger.e(TAG,"startLiveGuarder.{channelName:$channelName, title:$notifyTitle}")
        (mUniSDKInstance.context as? Activity)?.let {
            KeepLiveService.startGuide(it, notifyTitle, channelName)
            (mUniSDKInstance.context as? ComponentActivity)?.let { activity ->
                try {
                    ActivityCompat.registerReceiver(activity,
                        mPushReceiver,
                        IntentFilter(activity.packageName + ".ACTION_PUSH_MESSAGE"),
                        ContextCompat.RECEIVER_NOT_EXPORTED)
                } catch (_: Exception) { }
            }
            // requestHuaWeiPushToken runs only when the config has a non-empty huaweiAppK, while
            // requestHonorPushToken runs whenever a config is found.
            AppProxy.getModuleConfig(it)?.let { config ->
                if (!TextUtils.isEmpty(config.huaweiAppK)) {
                    ChatMessageHelper.requestHuaWeiPushToken(it, config.huaweiAppK!!)
                }
                ChatMessageHelper.requestHonorPushToken(it)
            }
        }
        mChannelName = channelName
        mNotifyTitle = notifyTitle
    }

    /**
     * Delegates to SystemUtil only when the context is an Activity.
     */
    @UniJSMethod(uiThread = true)
    fun checkIgnoreBatteryOptiomizations() {
        Logger.e(TAG, "checkIgnoreBatteryOptiomizations.")
        (mUniSDKInstance.context as? Activity)?.let {
            SystemUtil.checkAndRequestIgnoreBatteryOptiomizations(it)
        }
    }

    /**
     * isLocked is written as the string "true" or "false", not a JSON boolean, and rawData as a
     * plain string.
     */
    private fun buildFaceCheckCallbackParams(type: String, success: Boolean, isLocked: Boolean, rawData: String): String {
        return JSONObject().also {
            try {
                it.put("type", type)
                it.put("msg", if (success) "success" else "fail")
                it.put("isLocked", if (isLocked) "true" else "false")
                it.put("data", rawData)
            } catch (_: JSONException) { }
        }.toString()
    }

    private var mFaceCheckCallback: UniJSCallback? = null

    /**
     * Only the share request code is handled: the stored share callback is invoked with null
     * whatever the result code, so JS learns only that the share screen returned.
     */
    private fun onHandleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            ShareActivity.REQUEST_CODE -> {
                mShareCallback?.invoke(null)
            }
            else -> { }
        }
    }

    /**
     * Results delivered through the module's own onActivityResult take the same route as those
     * from the registered launcher.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.i(TAG, "onActivityResult.")
        onHandleActivityResult(requestCode, resultCode, data)
    }

    private var mShareCallback: UniJSCallback? = null

    /**
     * On every resume the heartbeat is checked and, when both a saved account uuid and a push
     * callback exist, pushes cached for that account are delivered and removed from the cache.
     */
    override fun onActivityResume() {
        super.onActivityResume()
        (mUniSDKInstance.context as? Activity)?.let {
            ChatMessageHelper.checkChatHeatbeat()
            SharedPref.getCurAccountUUID(it, null)?.let { accountUUID ->
                mPushMessageCallback?.let { cb ->
                    MessageHandle.getAndClearCachePushMessage(it, accountUUID)?.let {  msgs ->
                        msgs.forEach { message ->
                            ChatUtil.fileLog(it, "delivery push message: ${JsonUtil.toJsonObjectString(message)}")
                            cb.invokeAndKeepAlive(message)
                        }
                    }
                }
            }
        }
    }

    /**
     * unregisterReceiver throws when the receiver was never registered, as when startLiveGuarder
     * did not run; the catch absorbs that.
     */
    override fun onActivityDestroy() {
        super.onActivityDestroy()
        (mUniSDKInstance.context as? Activity)?.let {
            try {
                it.unregisterReceiver(mPushReceiver)
            } catch (_: Exception) { }
            // Location updates and call-state listening end with the page that started them.
            mLocationHelper?.stopLocation()
            // Calls listenCallStatus with listen 0 and no callback, which unregisters the listener
            // but leaves mPhoneStateCallback set.
            mPhoneStateCallback?.let { listenCallStatus("{\"listen\":0}", null) }
        }
    }
}
