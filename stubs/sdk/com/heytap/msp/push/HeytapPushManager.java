/* Stand-in for the OPPO (HeyTap) push SDK (com.heytap.msp.push, not served by any registry); it answers as on a device of another maker. */
package com.heytap.msp.push;

import android.content.Context;

import com.heytap.msp.push.callback.ICallBackResultService;

public class HeytapPushManager {
    /** Not an OPPO device. */
    public static boolean isSupportPush(Context context) {
        return false;
    }

    public static void init(Context context, boolean debug) {
    }

    /** No OPPO push service runs here: registration fails. */
    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        // The error arrives at once, on the caller's thread, before register returns.
        callback.onError(-1, "push service not available", context.getPackageName(), null);
    }

    public static void requestNotificationPermission() {
    }
}
