// Stand-in for the AppLovin MAX SDK (ad service not rebuilt here): the configuration handed to the init callback, carries nothing.
package com.applovin.sdk;

public class AppLovinSdkConfiguration
{
    public AppLovinSdkConfiguration()
    {
    }
}
