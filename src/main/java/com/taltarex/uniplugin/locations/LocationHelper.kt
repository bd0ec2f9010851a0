/*
 * Wraps an AMap location client to serve both continuous tracking and one-shot fixes, optionally
 * with a background-location notification. The client reports every result to this class through
 * onLocationChanged. Pending one-shot listeners are called at once and then dropped, while
 * error-free results are posted to a main-looper handler that stores them as the latest location
 * and forwards them to the single continuous listener. startLocation and startOneShot both rewrite
 * the one shared option object before starting the client, so the last call decides the mode.
 * stopLocation ends updates and resets the fix timestamp; destroyLocationService must come last,
 * since it destroys the client.
 */
package com.taltarex.uniplugin.locations

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebView
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.taltarex.uniplugin.R
import com.taltarex.uniplugin.utils.Logger
import com.taltarex.uniplugin.utils.SystemUtil
import java.lang.ref.SoftReference

class LocationHelper(private val appContext: Context, interval: Long? = INTERVAL): AMapLocationListener {
    companion object {
        private const val TAG = "LocationHelper"
        private const val INTERVAL = 5000L
        private const val MSG_RESTART_SERVICE = 0
        private const val MSG_REFRESH_LOCATION = 1
        private const val MSG_INIT = 2
        private const val LOCATION_CHANNEL_ID = "LocationServer"
        private const val LOCATION_NOTIFY_ID = 456
        private const val CACHE_KEY_LOCATION = "CACHE_KEY_LOCATION"

        /**
         * Builds a new array on each call holding the fine, coarse and extra-commands location
         * permissions, so callers may change it without affecting later calls.
         */
        fun getRequestPermission(): Array<String> {
            return arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS)
        }
    }

    private val mLocationClient = AMapLocationClient(appContext)
    private val mLocationOption = AMapLocationClientOption()
    /**
     * One-shot listeners are held through soft references, so a listener the system reclaims is
     * skipped rather than kept alive; every read and write synchronizes on the set itself.
     */
    private val mOneShotCallback: HashSet<SoftReference<AMapLocationListener>> by lazy { HashSet<SoftReference<AMapLocationListener>>() }
    //上次获取定位的时间
    private var mLatestLocationTime: Long = -1
    /**
     * Starts as the client's last known location, which may be null; afterwards only the handler
     * replaces it, and only with error-free results.
     */
    var latestAmapLocation: AMapLocation? = mLocationClient.lastKnownLocation
    private var mInterval: Long = INTERVAL
    private var mLocationListener: AMapLocationListener? = null

    /**
     * Bound to the main looper, so the stored location and the continuous listener are updated on
     * the main thread whatever thread delivered the result.
     */
    private val mHandler = object: Handler(Looper.getMainLooper()) {

        override fun handleMessage(msg: Message) {
            when(msg.what) {
                MSG_REFRESH_LOCATION -> {
                    val location = (msg.obj as? AMapLocation)
                    location?.let {
                        latestAmapLocation = it
                        mLocationListener?.onLocationChanged(it)
                    }
                }
                MSG_INIT -> {
                    if(latestAmapLocation != null) {
                        latestAmapLocation = latestAmapLocation!!
                    }
                }
            }
        }
    }

    init {
        if(interval != null) {
            setInterval(interval)
        }
        //设置开启缓存
        mLocationOption.isLocationCacheEnable = true
        mHandler.sendEmptyMessage(MSG_INIT)
        mLocationClient.setLocationListener(this)
        // Stops the client right after the listener is attached, so no updates flow until
        // startLocation or startOneShot is called.
        mLocationClient.stopLocation()
    }

    private fun setInterval(interval: Long) {
        mInterval = interval
    }

    /**
     * 停止定位服务.
     */
    fun stopLocation() {
        // Resetting to -1 makes isLoactionExpire report expired, since the elapsed time then
        // exceeds any interval.
        mLatestLocationTime = -1
        mLocationClient.disableBackgroundLocation(true)
        mLocationClient.stopLocation()
        //释放锁资源
        SystemUtil.releaseWifiAndPowerLocker()
    }

    /**
     * 销毁定位服务和相关资源.
     */
    fun destroyLocationService() {
        stopLocation()
        //销毁定位服务
        mLocationClient.onDestroy()
    }

    /**
     * 获取纬度信息.
     */
    fun getLatitude(): Double? {
        // The inner return exits the function with the latitude; a missing location makes the
        // whole expression null.
        return latestAmapLocation?.let {
            return it.latitude
        }
    }

    /**
     * 获取经度信息.
     */
    fun getLongitude(): Double? {
        return latestAmapLocation?.let {
            return it.longitude
        }
    }

    /**
     * 单次获取位置信息.
     */
    fun startOneShot(listener: AMapLocationListener?, useLatestWhenBusy: Boolean? = false): Boolean {
        // A null listener still starts a fix; its result then reaches only the handler path and
        // the continuous listener.
        if(listener != null) {
            addOnShotCallback(listener)
        }
        // Interval 0 plus the two once flags below make the client deliver a single, most recent
        // fix; this overwrites any continuous configuration set by startLocation.
        buildCommonConfig(0)
        mLocationOption.locationPurpose = AMapLocationClientOption.AMapLocationPurpose.Transport
        mLocationOption.isOnceLocationLatest = true
        mLocationOption.isOnceLocation = true
        mLocationClient.setLocationOption(mLocationOption)
        mLocationClient.startLocation()
        return true
    }

    /**
     * 距离上次的定位信息的时间是否超过了一次定位间隔时长.
     * @return true表示已经超过
     */
    private fun isLoactionExpire(): Boolean {
        // Example: with interval 5000 and the last fix 9000 ms ago, 9000 > 10000 is false, so not
        // expired; after 10001 ms it is expired.
        val distance = System.currentTimeMillis() - mLatestLocationTime
        return distance > (mLocationOption.interval + 5000)
    }

    private fun addOnShotCallback(callback: AMapLocationListener) {
        synchronized(mOneShotCallback) {
            // Compares referents, so the same listener registered twice gets one callback; an
            // already-cleared reference never matches a live listener.
            mOneShotCallback.forEach {
                if(it.get() == callback) {
                    return@synchronized
                }
            }
            mOneShotCallback.add(SoftReference(callback))
        }
    }

    fun startAssistantWebView(webView: WebView) {
        mLocationClient.startAssistantLocation(webView)
    }

    fun stopAssistantWebView() {
        mLocationClient.stopAssistantLocation()
    }

    private fun buildCommonConfig(interval: Long) {
        //设置定位场景为出行
        mLocationOption.locationPurpose = AMapLocationClientOption.AMapLocationPurpose.Transport
        //设置高精度定位模式
        mLocationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        //设置定位间隔
        mLocationOption.interval = interval
        //不需要返回地址信息
        mLocationOption.isNeedAddress = false
        //设置设备定位模式下的距离过滤
        mLocationOption.deviceModeDistanceFilter = 3.0f
    }

    //开始位置服务
    @SuppressLint("MissingPermission")
    fun startLocation(enableBackground: Boolean, interval: Long, callback: AMapLocationListener? = null) {
        buildCommonConfig(interval)
        mLocationOption.isOnceLocationLatest = false
        mLocationOption.isOnceLocation = false
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption)
        // Each call replaces the continuous listener, so passing null stops forwarding while the
        // client keeps producing updates.
        mLocationListener = callback
        // Background mode attaches the ongoing notification built below; otherwise background mode
        // is turned off before starting.
        if(enableBackground) {
            mLocationClient.enableBackgroundLocation(LOCATION_NOTIFY_ID, buildBackgroundLocationNotification())
        }else {
            mLocationClient.disableBackgroundLocation(true)
        }
        mLocationClient.startLocation()
    }

    private fun buildBackgroundLocationNotification(): Notification {
        val channelName = appContext.getString(R.string.location_notify_title)
        val builder: Notification.Builder
        val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel =  NotificationChannel(LOCATION_CHANNEL_ID, channelName,
            NotificationManager.IMPORTANCE_DEFAULT)
        channel.enableLights(false)
        notificationManager.createNotificationChannel(channel)
        builder = Notification.Builder(appContext, LOCATION_CHANNEL_ID)
        builder.apply {
            setContentTitle(channelName)
                .setSmallIcon(appContext.applicationInfo.icon)
                .setContentText(appContext.getString(R.string.location_notify_content))
                .setAutoCancel(false)
                .setOngoing(true)
        }

        // FLAG_NO_CLEAR is added only on Android 11 and above, on top of the ongoing flag set for
        // all versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setFlag(Notification.FLAG_NO_CLEAR, true)
        }
        return builder.build()
    }

    override fun onLocationChanged(location: AMapLocation?) {
        Logger.w(TAG, "onLocationChanged: ${location?.toStr()?: ""}")
        mLatestLocationTime = System.currentTimeMillis()
        // Every pending one-shot listener receives this result, including null or failed ones, and
        // the set is then emptied, so each registration fires at most once.
        synchronized(mOneShotCallback) {
            mOneShotCallback.forEach {
                it.get()?.onLocationChanged(location)
            }
            mOneShotCallback.clear()
        }
        if(location != null) {
            // Only error code 0 reaches the handler, so failures never overwrite the latest
            // location or reach the continuous listener.
            if(location.errorCode == 0) {
                val message = Message.obtain(mHandler, MSG_REFRESH_LOCATION)
                message.obj = location
                mHandler.sendMessage(message)
            }
        }
    }
}
