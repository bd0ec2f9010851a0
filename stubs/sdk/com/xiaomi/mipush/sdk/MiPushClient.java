/* Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk, not served by any registry); it answers as on a device of another maker. */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    /** Not a Xiaomi device: MIUI push is not used. */
    public static boolean shouldUseMIUIPush(Context context) {
        return false;
    }

    /** No Xiaomi push service runs here, so no registration result ever comes back. */
    public static void registerPush(Context context, String appId, String appKey) {
    }
}
