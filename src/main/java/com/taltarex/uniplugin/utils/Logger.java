/*
 * Sends error and warning messages to Android's log only after setDebug(true). The flag is a plain
 * static and is off by default. String.valueOf logs a null message as the text "null".
 */
package com.taltarex.uniplugin.utils;

import android.util.Log;

/**
 * 日志输出，关闭调试时不输出
 */
public class Logger {
    private static boolean sDebug = false;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void e(String tag, String msg) {
        if (sDebug) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (sDebug) {
            Log.w(tag, String.valueOf(msg));
        }
    }
}
