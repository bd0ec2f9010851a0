/* Stand-in for the uni-app runtime's start hook interface (io.dcloud, not served by any registry). */
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {
    void onCreate(Application app);

    void onSubProcessCreate(Application app);
}
