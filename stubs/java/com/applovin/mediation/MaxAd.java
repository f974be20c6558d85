// Stand-in for the AppLovin MAX SDK (ad service not rebuilt here): a loaded ad, a plain value of format, size and ad unit id.
package com.applovin.mediation;

import com.applovin.sdk.AppLovinSdkUtils;

public class MaxAd
{
    private final MaxAdFormat m_format;
    private final AppLovinSdkUtils.Size m_size;
    private final String m_adUnitId;

    public MaxAd(MaxAdFormat format, AppLovinSdkUtils.Size size, String adUnitId)
    {
        m_format = format;
        m_size = size;
        m_adUnitId = adUnitId;
    }

    public MaxAdFormat getFormat()
    {
        return m_format;
    }

    public AppLovinSdkUtils.Size getSize()
    {
        return m_size;
    }

    public String getAdUnitId()
    {
        return m_adUnitId;
    }
}
