// Stand-in for the AppLovin MAX SDK (ad service not rebuilt here): SDK settings, only keeps the verbose logging flag.
package com.applovin.sdk;

public class AppLovinSdkSettings
{
    private boolean m_isVerboseLogging;

    public void setVerboseLogging(boolean isVerboseLogging)
    {
        m_isVerboseLogging = isVerboseLogging;
    }
}
