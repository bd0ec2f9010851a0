/*
 * Converts GCJ-02 coordinates to WGS-84 and opens an installed map app on a geo: URI. gcj02ToWGS84
 * evaluates two polynomials at the offset from 35° latitude and 105° longitude and scales them
 * into degree shifts. It then subtracts the shifts in a single pass, without iterating.
 */
package com.taltarex.uniplugin.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.StringRes;

/**
 * 坐标转换与导航
 */
public class LocationUtils {
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    private static boolean outOfChina(double lat, double lon) {
        // Only a rectangular box is tested. Any point inside it is shifted, and points outside it
        // come back unchanged.
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * 火星坐标(GCJ-02)转 WGS-84，返回 [纬度, 经度]；中国境外的坐标不变
     */
    public static double[] gcj02ToWGS84(double lat, double lon) {
        if (outOfChina(lat, lon)) {
            return new double[]{lat, lon};
        }
        // x is the longitude offset from 105 and y the latitude offset from 35. For example,
        // 39.915, 116.404 gives x 11.404 and y 4.915, and the final shift is about 0.0014 in
        // latitude and 0.0062 in longitude. That yields 39.9135957, 116.3977555, which
        // AppToNavTest expects.
        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        // Latitude is divided by the meridian radius built from A and EE. Longitude is divided by
        // the prime-vertical radius times cos(latitude), so the same shift spans more degrees
        // farther north.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{lat - dLat, lon - dLon};
    }

    /**
     * 用已安装的地图应用导航到 WGS-84 坐标(lat, lon)，从当前位置出发(geo: 不带起点，startLat/startLon 不用)。
     * 没有能导航的应用时提示 tip
     */
    public static void naviTo(Context context, double startLat, double startLon, double lat, double lon,
                              String name, @StringRes int tip) {
        // The name is URI-encoded, so spaces, commas or parentheses in it cannot break the q
        // label. Coordinates are written with Double's default text form.
        String uri = "geo:" + lat + "," + lon + "?q=" + lat + "," + lon + "(" + Uri.encode(name) + ")";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checking resolveActivity first means a device without any geo: handler shows the tip
        // instead of failing to start. FLAG_ACTIVITY_NEW_TASK lets a non-activity context launch
        // the app.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            AppToast.show(context, tip);
        }
    }
}
