/*
 * Initialises several vendor push services and routes each token it obtains into one cache that
 * the chat connection reconnects from. appInit must run first: it creates the PushConnect,
 * registers the MessageHandle receiver for two actions, then registers Xiaomi, vivo and OPPO push
 * when their keys and device support allow. Huawei and Honor are started later from an Activity,
 * and each reuses a cached token when one exists. Every token path here ends in
 * setPlatformPushDeviceId, which caches the id under the platform name and calls reconnect.
 * Messages reported back by MessageHandle are rebroadcast inside the app.
 */
package com.taltarex.uniplugin.push

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService
import com.hihonor.push.sdk.HonorPushClient
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.common.ApiException
import com.huawei.hms.utils.Util
import com.vivo.push.IPushActionListener
import com.vivo.push.PushClient
import com.vivo.push.PushConfig
import com.vivo.push.listener.IPushQueryActionListener
import com.taltarex.uniplugin.AppProxy
import com.taltarex.uniplugin.components.ObjectCache
import com.taltarex.uniplugin.utils.FileUtil
import com.taltarex.uniplugin.utils.Logger
import com.xiaomi.mipush.sdk.MiPushClient
import java.io.File
import java.io.Serializable

object ChatMessageHelper : MessageHandle.MessageHandleListener {

    /**
     * Created on first access, which happens inside appInit. It gets this object as its listener
     * so it can report back through the MessageHandleListener methods at the end of this object.
     */
    private val mMessageHandle: MessageHandle by lazy {
        MessageHandle(this)
    }

    /**
     * Set once by appInit. logout, checkChatHeatbeat and setPlatformPushDeviceId throw
     * UninitializedPropertyAccessException if they run before that.
     */
    private lateinit var mPushConnect: PushConnect

    fun logout(context: Context) = mPushConnect.logout()

    fun checkChatHeatbeat() {
        mPushConnect.checkAndConnect()
    }

    fun appInit(
        context: Context,
        isDebug: Boolean,
        oppoAppKey: String?,
        oppoAppSecret: String?,
        miAppId: String?,
        miAppKey: String?
    ) {
        // A second call returns here, so keys passed on later calls are ignored and the receiver
        // is not registered twice.
        if (::mPushConnect.isInitialized) {
            return
        }
        ChatUtil.fileLog(context, "chat push init...")
        ChatConfigs.DEBUG = isDebug
        mPushConnect = PushConnect(context.applicationContext, mMessageHandle)
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from the handler. Both
        // actions are built by getters from the given context.
        ContextCompat.registerReceiver(context.applicationContext, mMessageHandle, IntentFilter().also {
            it.addAction(PushConnect.getBroadcastAction(context))
            it.addAction(MessageHandle.getActionHandlePassThroughNotify(context))
        }, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Xiaomi registration needs a non-empty id and key, and the SDK must report that MIUI push
        // applies. If either value is missing, the step is skipped without a log line.
        if (!TextUtils.isEmpty(miAppId) && !TextUtils.isEmpty(miAppKey) && MiPushClient.shouldUseMIUIPush(context)) {
            ChatUtil.fileLog(context, "registerMiPush.")
            MiPushClient.registerPush(context, miAppId, miAppKey)
        }
        // Vivo
        (PushClient.getInstance(context)).takeIf { it.isSupport() }?.run {
            try {
                initialize(
                    PushConfig.Builder()
                        .agreePrivacyStatement(true)
                        .build()
                )
                // The registration id is not read here. VivoRegisterCallback fetches it once the
                // turn-on state arrives.
                turnOnPush(VivoRegisterCallback(context.applicationContext))
            } catch (e: Exception) {
                // vivo push init failures are ignored
            }
        }
        // OPPO
        if (
            !TextUtils.isEmpty(oppoAppKey)
            && !TextUtils.isEmpty(oppoAppSecret)
            && HeytapPushManager.isSupportPush(context)
        ) {
            // OPPO is initialised before register. The block runs only when both key and secret
            // are set and the SDK reports support.
            HeytapPushManager.init(context, false)
            HeytapPushManager.register(
                context.applicationContext,
                oppoAppKey,
                oppoAppSecret,
                mOppoCallback
            )
            HeytapPushManager.requestNotificationPermission()
            ChatUtil.fileLog(context, "registerOppoPush.")
        }
    }

    /**
     * Lazy, so the callback object is built only when OPPO registration is reached. It reads
     * AppProxy.appContext instead of holding a Context, so results that arrive while that is null
     * are dropped.
     */
    private val mOppoCallback: ICallBackResultService by lazy {
        object : ICallBackResultService {
            override fun onRegister(
                responseCode: Int,
                registerId: String?,
                packageName: String?,
                extra: String?
            ) {
                AppProxy.appContext?.let {
                    // A responseCode of 0 with a non-empty id counts as success. Any other result
                    // is ignored here, and failures arrive through onError.
                    if (responseCode == 0 && !TextUtils.isEmpty(registerId)) {
                        ChatUtil.fileLog(it, "get oppo push token:$registerId")
                        setPlatformPushDeviceId(it, "oppo", registerId.orEmpty())
                        if (ChatConfigs.DEBUG) {
                            val file = File(it.getExternalFilesDir(null), "oppo_token.txt")
                            FileUtil.saveToFile("token:$registerId", file)
                        }
                    }
                }
            }

            override fun onUnRegister(
                responseCode: Int,
                registerId: String?,
                packageName: String?
            ) {
            }

            override fun onGetPushStatus(responseCode: Int, status: Int) {
            }

            override fun onGetNotificationStatus(responseCode: Int, status: Int) {
            }

            override fun onSetPushTime(responseCode: Int, pushTime: String?) {
            }

            override fun onError(
                responseCode: Int,
                message: String?,
                packageName: String?,
                extra: String?
            ) {
                AppProxy.appContext?.let {
                    ChatUtil.fileLog(
                        it,
                        "oppo register push error:{code: $responseCode, message: $message}"
                    )
                }
            }
        }
    }

    fun requestHuaWeiPushToken(activity: Activity, appId: String) {
        // Non-EMUI devices return at once, so nothing is cached and no reconnect happens.
        if (!Util.isEMUI()) {
            return
        }
        (ObjectCache.getCache(activity, "huawei") as String?)
            ?.takeIf { !TextUtils.isEmpty(it) }
            ?.let { cacheToken ->
                setPlatformPushDeviceId(activity, "huawei", cacheToken)
                if (ChatConfigs.DEBUG) {
                    ChatUtil.fileLog(activity, "huawei push token: $cacheToken")
                }
                // This return leaves requestHuaWeiPushToken itself, not just the lambda, so no
                // token request is made when a cached token exists. The call above still re-caches
                // the token and triggers a reconnect.
                return
            }
        // getToken blocks, so it runs on a new thread. This means setPlatformPushDeviceId and
        // reconnect are called off the main thread.
        Thread {
            ChatUtil.fileLog(activity, "get huawei push token.")
            try {
                HmsInstanceId.getInstance(activity).getToken(appId, "HCM").let {
                    // An empty token is only logged and nothing is cached, so the next call asks
                    // HMS again.
                    if (!TextUtils.isEmpty(it)) {
                        setPlatformPushDeviceId(activity, "huawei", it)
                        if (ChatConfigs.DEBUG) {
                            ChatUtil.fileLog(activity, "huawei push token: $it")
                            val file = File(activity.getExternalFilesDir(null), "huawei_token.txt")
                            FileUtil.saveToFile("token:$it", file)
                        }
                    } else {
                        ChatUtil.fileLog(activity, "huawei token is empty.")
                    }
                }
            } catch (e: ApiException) {
                Logger.e("HMSPushHelper", e.message)
                ChatUtil.fileLog(activity, "huawei push get token fail: ${e.message}")
            }
        }.start()
    }

    fun requestHonorPushToken(activity: Activity) {
        // Devices without Honor push support return before any cache lookup.
        if (!HonorPushClient.getInstance().checkSupportHonorPush(activity.applicationContext)) {
            return
        }
        (ObjectCache.getCache(activity, "honor") as String?)
            ?.takeIf { !TextUtils.isEmpty(it) }
            ?.let {
                setPlatformPushDeviceId(activity, "honor", it)
                if (ChatConfigs.DEBUG) {
                    ChatUtil.fileLog(activity, "honor push token: $it")
                }
                // This is a non-local return, as in the Huawei path, so a cached token skips init.
                return
            }
        ChatUtil.fileLog(activity, "get honor push token.")
        // This only initialises the client. No token is received or stored in this method.
        HonorPushClient.getInstance().init(activity.applicationContext, true)
    }

    /**
     * Each platform writes to ObjectCache under its own name, the same key the request methods
     * read back. For example, a Huawei token is stored under "huawei" and then a reconnect is
     * requested.
     */
    fun setPlatformPushDeviceId(context: Context, platform: String, id: String) {
        ObjectCache.addCache(context, platform, id)
        mPushConnect.reconnect()
    }

    class VivoRegisterCallback(private val appContext: Context) :
        IPushActionListener {
        override fun onStateChanged(state: Int) {
            // State 0 is treated as turn-on success. Any other state is logged as the failure
            // code.
            if (state == 0) {
                val deviceId = ChatConfigs.getCurPlatformPushDeviceId(appContext)
                // The id is fetched only when ChatConfigs reports no current device id, so an
                // existing id is not replaced here.
                if (TextUtils.isEmpty(deviceId)) {
                    ChatUtil.fileLog(appContext, "vivo push get RegId.")
                    PushClient.getInstance(appContext).getRegId(object :
                        IPushQueryActionListener {
                        override fun onSuccess(regId: String?) {
                            // A null regId is dropped without logging.
                            regId?.let {
                                setPlatformPushDeviceId(appContext, "vivo", it)
                                ChatUtil.fileLog(appContext, "vivo push token: $regId")
                                if (ChatConfigs.DEBUG) {
                                    val file =
                                        File(appContext.getExternalFilesDir(null), "vivo_token.txt")
                                    FileUtil.saveToFile("token:$regId", file)
                                }
                            }
                        }

                        override fun onFail(errorCode: Int?) {
                            // A null errorCode is logged as -1.
                            ChatUtil.fileLog(appContext, "vivo push turn on fail.code:${errorCode ?: -1}")
                        }

                    })
                }
            } else {
                ChatUtil.fileLog(appContext, "vivo push turn on fail.code:${state}")
            }
        }
    }

    override fun onReceivePushMessage(context: Context, message: MessagePush) {
        // The action is prefixed with the package name, and setPackage limits delivery to this
        // app. The message travels as a Serializable extra under EXTRA_DATA.
        val intent = Intent("${context.packageName}.ACTION_PUSH_MESSAGE")
        intent.putExtra("EXTRA_DATA", message as Serializable)
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }

    override fun onLogoutResult(success: Boolean) {
    }
}
