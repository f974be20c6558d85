// Stand-in for the AppLovin MAX SDK (ad service not rebuilt here): the ad formats, one shared object each so == works.
package com.applovin.mediation;

public class MaxAdFormat
{
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER");
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER");

    private final String m_displayName;

    private MaxAdFormat(String displayName)
    {
        m_displayName = displayName;
    }

    public String getDisplayName()
    {
        return m_displayName;
    }

    @Override
    public String toString()
    {
        return m_displayName;
    }
}
