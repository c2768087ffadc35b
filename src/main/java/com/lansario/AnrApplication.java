/*
 * Application class that installs MultiDex as soon as the base context is attached, then on
 * creation starts the shared UnityInitializer with its first session record.
 */
package com.lansario;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class AnrApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        Logger.d("SafeDK|SafeDK: App> Lcom/lansario/AnrApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        super.onCreate();
        UnityInitializer initializer = UnityInitializer.getInstance(this.getApplicationContext());
        // Records the launch under scene name application_ with -1 for loaded and unlocked levels
        // until CurrentLoadedScene replaces them.
        initializer.StartListening("application_","-1","-1");
    }

}
