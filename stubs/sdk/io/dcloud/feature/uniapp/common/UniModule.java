/* Stand-in for the uni-app runtime's module base class (io.dcloud, not served by any registry). */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    /** Set by the runtime before any page call. */
    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onActivityResume() {
    }

    public void onActivityDestroy() {
    }
}
