/*
 * Keeps one ad network object for the whole process and joins it to the app. The activity passes
 * in its create and start steps and its banner and interstitial requests. The network calls back
 * into this object, which sends log lines and banner sizes on to whichever listeners the app has
 * set. The constructor wires the network to this object before getInstance returns it. Until the
 * app sets a listener, callbacks meant for that listener are dropped.
 */
package com.selvilia.c2;

import android.app.Activity;
import android.os.Bundle;

import com.selvilia.core.ILogListener;
import com.selvilia.core.adminion.AppLovinMaxxAdMinionAdNetwork;
import com.selvilia.core.adminion.IAdMinionAdEventListener;
import com.selvilia.core.adminion.IAdMinionLogListener;
import com.selvilia.core.adminion.IAdNetworkEventListener;

/**
 * Owns the one ad network and joins it to the app: activity lifecycle and ad requests go to the
 * network, and its log lines and loaded banners go to the app's listeners.
 */
public class PitBoss implements IAdMinionLogListener, IAdMinionAdEventListener
{
    /**
     * Created on the first getInstance call and never replaced or cleared, so the ad network and
     * its listener wiring last as long as the process.
     */
    private static PitBoss s_instance = null;

    private final AppLovinMaxxAdMinionAdNetwork m_adNetwork;
    private ILogListener m_logListener;
    private IAdNetworkEventListener m_adEventListener;

    /**
     * Implemented in the cocos2dcpp library, which DA2Activity loads.
     */
    public static native void nativeInitSession();
    public static native void nativeCleanupSession();

    /**
     * Synchronized so that two threads racing on the first call cannot build two instances, each
     * with its own ad network.
     */
    public static synchronized PitBoss getInstance()
    {
        if( s_instance == null )
        {
            s_instance = new PitBoss();
        }
        return s_instance;
    }

    private PitBoss()
    {
        m_adNetwork = new AppLovinMaxxAdMinionAdNetwork();
        m_adNetwork.setLogListener(this);
        m_adNetwork.setAdEventListener(this);
    }

    public void setLogListener(ILogListener listener)
    {
        m_logListener = listener;
    }

    public void setAdEventListener(IAdNetworkEventListener listener)
    {
        m_adEventListener = listener;
    }

    @Override
    public void onLogMessage(IAdMinionLogListener.LogSeverity severity, String message)
    {
        if( m_logListener != null )
        {
            // Converts between the two severity enums by constant name. Every constant the ad
            // network sends needs a constant of the same name in ILogListener.LogSeverity, or
            // valueOf throws IllegalArgumentException.
            m_logListener.onLogMessage(ILogListener.LogSeverity.valueOf(severity.name()), message);
        }
    }

    @Override
    public void onAdBannerLoaded(int width, int height)
    {
        if( m_adEventListener != null )
        {
            m_adEventListener.onBannerAdLoaded(width, height);
        }
    }

    public void onCreate(Activity activity, Bundle savedInstanceState)
    {
        m_adNetwork.onCreate(activity, savedInstanceState);
    }

    public void onStart(Activity activity)
    {
        m_adNetwork.onStart(activity);
    }

    // The ad network has nothing to do at these steps.
    public void onResume(Activity activity) {}
    public void onPause(Activity activity) {}
    public void onStop(Activity activity) {}
    public void onRestart(Activity activity) {}
    public void onDestroy(Activity activity) {}

    public void showBannerAd(Activity activity)
    {
        m_adNetwork.showBanner(activity);
    }

    public void hideBannerAd(Activity activity)
    {
        m_adNetwork.hideBanner(activity);
    }

    public void initializeInterstitialAd(Activity activity)
    {
        m_adNetwork.initializeInterstitial(activity);
    }

    public void showInterstitialAd(Activity activity)
    {
        m_adNetwork.showInterstitial(activity);
    }
}
