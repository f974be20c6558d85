/*
 * Sets up the application process by installing multidex support once the base context is
 * attached, then on creation logging and running the SafeDK bridge before the framework's own
 * onCreate.
 */
package com.selvilia.core;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class GoogleAnalyticsInfusedApplication extends Application {

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Must run first, because MultiDex.install needs the application context, which exists
        // only after the base context is attached.
        super.attachBaseContext(base);
        MultiDex.install(this);
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/selvilia/core/GoogleAnalyticsInfusedApplication;->onCreate()V");
        // Lets SafeDK hook in before the application starts
        DexBridge.appClassOnCreateBefore(this);
        super.onCreate();
    }
}
