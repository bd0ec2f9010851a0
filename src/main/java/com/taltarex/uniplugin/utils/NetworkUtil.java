/*
 * Reports whether the active network is available, whether it is connected, and what its
 * ConnectivityManager type is. Each call looks the network up again. With no ConnectivityManager
 * or no active network, the result is false or -1.
 */
package com.taltarex.uniplugin.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具
 */
public class NetworkUtil {

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * 是否有可用网络
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isAvailable();
    }

    /**
     * 是否已连接网络
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * 当前网络类型(ConnectivityManager.TYPE_*)，无网络时为 -1
     */
    public static int getNetType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info == null ? -1 : info.getType();
    }
}
