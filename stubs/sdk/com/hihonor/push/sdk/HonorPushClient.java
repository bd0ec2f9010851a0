/* Stand-in for the Honor push SDK (com.hihonor.push.sdk, not served by any registry); it answers as on a device of another maker. */
package com.hihonor.push.sdk;

import android.content.Context;

public class HonorPushClient {
    private static final HonorPushClient INSTANCE = new HonorPushClient();

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    /** Not an Honor device. */
    public boolean checkSupportHonorPush(Context context) {
        return false;
    }

    public void init(Context context, boolean autoInitEnabled) {
    }
}
