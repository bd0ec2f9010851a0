/* Stand-in for the vivo push SDK (com.vivo.push, not served by any registry); it answers as on a device of another maker. */
package com.vivo.push;

import android.content.Context;

import com.vivo.push.listener.IPushQueryActionListener;

public class PushClient {
    private static final PushClient INSTANCE = new PushClient();

    public static PushClient getInstance(Context context) {
        return INSTANCE;
    }

    /** Not a vivo device. */
    public boolean isSupport() {
        return false;
    }

    public void initialize(PushConfig config) {
    }

    /** Push cannot be turned on without vivo's service: the listener gets a non-zero state. */
    public void turnOnPush(IPushActionListener listener) {
        listener.onStateChanged(101);
    }

    /** There is no registration id on this device. */
    public void getRegId(IPushQueryActionListener listener) {
        listener.onFail(101);
    }
}
