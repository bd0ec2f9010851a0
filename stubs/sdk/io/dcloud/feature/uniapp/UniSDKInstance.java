/* Stand-in for the uni-app runtime's page instance handed to modules (io.dcloud, not served by any registry). */
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UniSDKInstance {
    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }
}
