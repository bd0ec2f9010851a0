/*
 * Acts as the application-level hook the uni-app runtime calls at startup to set up logging, crash
 * capture, network monitoring, and the push and analytics SDKs. onCreate publishes the Application
 * in the companion appContext, installs UnHandleException, and registers ConnectedChangedReceiver.
 * It then reads vendor keys from the manifest meta-data into a ModuleConfigs, which
 * getModuleConfig later reads back from ObjectCache, and initializes the SDKs with those keys.
 * Sub-processes get only the chat log switch.
 */
package com.taltarex.uniplugin

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import android.util.Log
import com.amap.api.location.AMapLocationClient
import com.umeng.commonsdk.UMConfigure
import com.taltarex.uniplugin.components.ObjectCache
import com.taltarex.uniplugin.datas.ModuleConfigs
import com.taltarex.uniplugin.push.ChatConfigs
import com.taltarex.uniplugin.push.ChatMessageHelper
import com.taltarex.uniplugin.utils.DateUtil
import com.taltarex.uniplugin.utils.FileUtil
import com.taltarex.uniplugin.utils.JsonUtil
import com.taltarex.uniplugin.utils.Logger
import io.dcloud.feature.uniapp.UniAppHookProxy
import java.io.File

/**
 * App代理.
 */
class AppProxy : UniAppHookProxy {

    companion object {
        const val isDebug = false // 是否为调试
        const val enableLog: Boolean = true // 是否打印日志
        private const val KEY_MODULE_CONFIG = "KEY_MODULE_CONFIG" // 模块内部配置
        @SuppressLint("StaticFieldLeak")
        var appContext: Context? = null // App Context

        // 模块内部配置(读Manifest)
        fun getModuleConfig(context: Context): ModuleConfigs? {
            // Returns null when nothing was cached under the key, for example if addCache failed
            // in onCreate, so callers must handle a missing config.
            return ObjectCache.getCache(context.applicationContext, KEY_MODULE_CONFIG) as ModuleConfigs?
        }
    }

    private val TAG = "AppProxy"

    override fun onCreate(app: Application?) {
        if (app == null) return
        val appContext: Context = app.also {
            Companion.appContext = it
        }
        //自定义log处理开关。开启后，日志会在控制台输出
        Logger.setDebug(enableLog) // 日志开关
        ChatConfigs.DEBUG = enableLog // 日志开关
        Log.i(TAG, "application onCreate.")
        // 设置全局异常信息处理
        Thread.setDefaultUncaughtExceptionHandler(UnHandleException(appContext))
        // 网络状态监听
        ConnectedChangedReceiver.register(appContext)
        // 获取 AndroidManifest 中 AppKey
        val metaData = app.packageManager.getPackageInfo(
            app.packageName,
            PackageManager.GET_META_DATA
        )
        var umengAppKey = ""
        var huaweiAppKey = ""
        var oppoAppKey = ""
        var oppoAppSecret = ""
        var miAppId = ""
        var miAppKey = ""
        // The keys are read in turn, so if a read throws ClassCastException, the keys already read
        // keep their values and the rest stay empty strings.
        try {
            umengAppKey = metaData.applicationInfo!!.metaData.getString("umeng_app_key", "").trim()
            huaweiAppKey = metaData.applicationInfo!!.metaData.getString("huawei_app_key", "").trim()
            oppoAppKey = metaData.applicationInfo!!.metaData.getString("oppo_app_key", "").trim()
            oppoAppSecret =
                metaData.applicationInfo!!.metaData.getString("oppo_app_secret", "").trim()
            miAppId = metaData.applicationInfo!!.metaData.getString("mi_app_id", "").trim()
            miAppKey = metaData.applicationInfo!!.metaData.getString("mi_app_key", "").trim()
        } catch (e: ClassCastException) {
            e.printStackTrace()
        }
        //用于保存模块内使用的常量
        val configs = ModuleConfigs().apply {
            this.umengAppKey = umengAppKey
            this.huaweiAppK = huaweiAppKey
            this.oppoAppKey = oppoAppKey
            this.oppoAppSecret = oppoAppSecret
            this.miAppId = miAppId
            this.miAppKey = miAppKey
        }
        try {
            // A caching failure is only printed. getModuleConfig then returns null later, while
            // the SDK setup below still uses the local values.
            ObjectCache.addCache(app, KEY_MODULE_CONFIG, configs)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Log.i(TAG, "meta data: ${JsonUtil.toJsonObjectString(configs)}")
        // 友盟预初始化
        UMConfigure.preInit(appContext, umengAppKey, "officer")
        UMConfigure.setEncryptEnabled(true)
        // Umeng SDK logging follows isDebug, which is false here, while the enableLog switches
        // above stay on.
        UMConfigure.setLogEnabled(isDebug)
        // 高德定位隐私合规设置
        AMapLocationClient.updatePrivacyShow(appContext, true, true)
        // Both privacy calls run before ChatMessageHelper.appInit and mark the location privacy
        // notice as shown and accepted.
        AMapLocationClient.updatePrivacyAgree(appContext, true)
        // The OPPO and Xiaomi credentials read above are handed to push init; the Huawei key is
        // kept only in ModuleConfigs.
        ChatMessageHelper.appInit(app, true, oppoAppKey, oppoAppSecret, miAppId, miAppKey)
        Log.i(TAG, "application onCreate completed.")
    }

    /**
     * Only the chat log switch is set here. Crash capture, the network receiver and SDK setup run
     * only in the main-process onCreate.
     */
    override fun onSubProcessCreate(app: Application) {
        //自定义log处理开关。开启后，日志会在控制台输出
        ChatConfigs.DEBUG = enableLog // 日志开关
    }

    /**
     * 拦截异常信息，自己处理
     */
    inner class UnHandleException(private val appContext: Context) : Thread.UncaughtExceptionHandler {
        // The handler in place before this one (the system's, which ends the process) still runs.
        private val mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler()

        override fun uncaughtException(t: Thread?, e: Throwable?) {
            // The logged text falls back from the full stack trace to the message and then to
            // toString, so an exception with neither still leaves an entry.
            e?.let { exception ->
                val stacktrace = Log.getStackTraceString(exception).let {
                    if (TextUtils.isEmpty(it)) exception.message
                    else it
                }.let {
                    if (TextUtils.isEmpty(it)) exception.toString()
                    else it
                }
                stacktrace?.let { trace ->
                    appContext.getExternalFilesDir(null)?.let { dir ->
                        val log = "[${DateUtil.nowDate("yyyy-MM-dd HH:mm:ss")}] $TAG： $trace"
                        // Appends a timestamped line to a file named AppProxy in the app-specific
                        // external files directory, passing 2L shl 20, which is 2,097,152. The
                        // write is skipped when that directory is unavailable.
                        FileUtil.saveToFile(log, File(dir, TAG), true, 2L shl 20, true, false)
                    }
                }
            }
            // This runs even when e is null, so the previous handler always receives the crash
            // after the log write.
            mDefaultHandler?.uncaughtException(t, e)
        }

    }

}
