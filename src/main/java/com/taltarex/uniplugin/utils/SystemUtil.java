/*
 * Provides system-service helpers: static CPU-wake and high-performance Wi-Fi locks, intents for
 * the app's settings and launch screens, version lookup, a Bluetooth audio check and a
 * battery-optimisation request. The two lock methods share the static fields and are synchronized
 * on the class. One release therefore undoes any number of requires, and the first caller's tag
 * names both locks until they are released.
 */
package com.taltarex.uniplugin.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * 系统相关工具
 */
public class SystemUtil {
    /**
     * Non-null exactly while this class holds the lock. Release sets it back to null, so the next
     * require builds a new lock.
     */
    private static PowerManager.WakeLock sWakeLock;
    private static WifiManager.WifiLock sWifiLock;

    /**
     * 持有 CPU 唤醒锁与 Wifi 锁，直到 releaseWifiAndPowerLocker；已持有时不重复申请
     */
    public static synchronized void requireWifiAndPowerLocker(Context context, String tag) {
        // Services are fetched from the application context, so callers may pass an activity or
        // any other context.
        Context app = context.getApplicationContext();
        if (sWakeLock == null) {
            PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wcl:" + tag);
            // The lock is not reference-counted, so one release frees it however often acquire was
            // called. Acquire has no timeout, so the lock stays held until
            // releaseWifiAndPowerLocker runs.
            sWakeLock.setReferenceCounted(false);
            sWakeLock.acquire();
        }
        if (sWifiLock == null) {
            WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            // Without a WifiManager, only the wake lock is taken. A later call tries the Wi-Fi
            // lock again, because sWifiLock is still null.
            if (wm != null) {
                sWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "wcl:" + tag);
                sWifiLock.setReferenceCounted(false);
                sWifiLock.acquire();
            }
        }
    }

    public static synchronized void releaseWifiAndPowerLocker() {
        if (sWakeLock != null) {
            sWakeLock.release();
            sWakeLock = null;
        }
        if (sWifiLock != null) {
            sWifiLock.release();
            sWifiLock = null;
        }
    }

    /**
     * 打开本应用的系统设置详情页
     */
    public static Intent getAppDetailSettingIntent(Context context, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        // An activity starts the settings screen for a result with requestCode. Any other context
        // ignores requestCode and needs FLAG_ACTIVITY_NEW_TASK. The returned intent has already
        // been started.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        return intent;
    }

    /**
     * 本应用的启动 Intent
     */
    public static Intent getMainLaunchIntent(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // When the package manager reports no launcher activity, a bare ACTION_MAIN intent limited
        // to this package is used instead.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).setPackage(context.getPackageName());
        }
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // An unknown package and a missing versionName both give "", never null.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 蓝牙耳机或蓝牙音频设备是否已连接
     */
    @SuppressLint("MissingPermission")
    public static boolean isBluetoothConnected(Activity activity) {
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        try {
            // Only the headset and A2DP profiles count. A SecurityException from a missing
            // Bluetooth permission also reads as not connected.
            return adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
                    || adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * 未忽略电池优化时，请求系统忽略本应用的电池优化
     */
    @SuppressLint("BatteryLife")
    public static void checkAndRequestIgnoreBatteryOptiomizations(Activity activity) {
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // Nothing opens when the app is already exempt or PowerManager is missing. Repeated calls
        // therefore show the system prompt only until the user allows the exemption.
        if (pm != null && !pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + activity.getPackageName())));
        }
    }
}
