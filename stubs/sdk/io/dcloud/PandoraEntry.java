/*
 * Stand-in for the uni-app runtime's entry activity (io.dcloud, not served by any registry).
 * It creates each module that assets/dcloud_uniplugins.json declares, gives it its instance
 * (context = this activity), and forwards resume, activity results and destroy to the modules.
 */
package io.dcloud;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.common.UniModule;

public class PandoraEntry extends ComponentActivity {
    private final List<UniModule> mModules = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UniSDKInstance instance = new UniSDKInstance(this);
        for (String moduleClass : UniPlugins.read(this, "class", "module")) {
            try {
                UniModule module = (UniModule) Class.forName(moduleClass).getDeclaredConstructor().newInstance();
                module.mUniSDKInstance = instance;
                mModules.add(module);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("module class " + moduleClass, e);
            }
        }
    }

    /** The modules this page runs, in declaration order. */
    public List<UniModule> getModules() {
        return mModules;
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (UniModule module : mModules) module.onActivityResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (UniModule module : mModules) module.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        for (UniModule module : mModules) module.onActivityDestroy();
        super.onDestroy();
    }
}
