// Stand-in for the AppLovin MAX SDK (ad service not rebuilt here): the SDK entry point; init answers later on the main looper.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk
{
    public interface SdkInitializationListener
    {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk s_instance;

    private final AppLovinSdkSettings m_settings = new AppLovinSdkSettings();
    private String m_mediationProvider;

    private AppLovinSdk()
    {
    }

    public static synchronized AppLovinSdk getInstance(Context context)
    {
        if( s_instance == null ) s_instance = new AppLovinSdk();
        return s_instance;
    }

    public void setMediationProvider(String mediationProvider)
    {
        m_mediationProvider = mediationProvider;
    }

    public AppLovinSdkSettings getSettings()
    {
        return m_settings;
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener)
    {
        // Only posts the callback with an empty configuration; nothing is initialized and the
        // context goes unused.
        new Handler(Looper.getMainLooper()).post(() ->
        {
            if( listener != null ) listener.onSdkInitialized(new AppLovinSdkConfiguration());
        });
    }
}
