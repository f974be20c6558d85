/*
 * Shared plumbing for ad network adapters. Subclasses report log lines and banner-load sizes
 * through logMessage and adBannerLoaded, which pass them to whichever listener was last set and
 * drop them when that listener is null.
 */
package com.selvilia.core.adminion;

import android.app.Activity;

public abstract class AdMinionAdNetworkBase
{

    private IAdMinionLogListener m_logListener;
    private IAdMinionAdEventListener m_adEventListener;

    /**
     * Activity most recently handed to a subclass entry point; subclasses overwrite it on each
     * call.
     */
    protected Activity m_lastActivityInstance;


    public AdMinionAdNetworkBase()
    {
        m_logListener = null;
        m_adEventListener = null;
        m_lastActivityInstance = null;
    }

    public void setLogListener(IAdMinionLogListener listener)
    {
        m_logListener = listener;
    }

    protected void logMessage(IAdMinionLogListener.LogSeverity severity, String message)
    {
        if( m_logListener != null )
        {
            m_logListener.onLogMessage(severity, message);
        }
    }



    public void setAdEventListener(IAdMinionAdEventListener listener)
    {
        m_adEventListener = listener;
    }

    protected void adBannerLoaded(int width, int height)
    {
        if( m_adEventListener != null )
        {
            m_adEventListener.onAdBannerLoaded(width, height);
        }
    }



}
