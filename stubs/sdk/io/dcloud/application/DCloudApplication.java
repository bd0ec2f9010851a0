/*
 * Stand-in for the uni-app runtime's Application (io.dcloud, not served by any registry).
 * It does the host's part at start and no more: it reads assets/dcloud_uniplugins.json and calls
 * each declared hooks class's onCreate(app).
 */
package io.dcloud.application;

import android.app.Application;

import io.dcloud.UniPlugins;
import io.dcloud.feature.uniapp.UniAppHookProxy;

public class DCloudApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        for (String hooksClass : UniPlugins.read(this, "hooksClass", null)) {
            try {
                UniAppHookProxy hook = (UniAppHookProxy) Class.forName(hooksClass).getDeclaredConstructor().newInstance();
                hook.onCreate(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("hooks class " + hooksClass, e);
            }
        }
    }
}
