// Stand-in for the AppLovin MAX SDK (ad service not rebuilt here): an interstitial; loads and shows answer on the main looper, loads can be made to fail.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdkUtils;

public class MaxInterstitialAd
{
    /** Test hook state: how many of the next loadAd calls (of any instance) fail. */
    private static int s_failingLoadCount;

    private final String m_adUnitId;
    private MaxAdListener m_listener;
    private boolean m_isReady;

    public MaxInterstitialAd(String adUnitId, Activity activity)
    {
        m_adUnitId = adUnitId;
    }

    /** Test hook: the next count loadAd calls of any instance answer onAdLoadFailed with code 204 "No fill". */
    public static synchronized void failNextLoads(int count)
    {
        s_failingLoadCount = Math.max(0, count);
    }

    /** Test hook: clears the pending failures. */
    public static synchronized void resetStandIn()
    {
        s_failingLoadCount = 0;
    }

    private static synchronized boolean takeFailure()
    {
        if( s_failingLoadCount <= 0 ) return false;
        s_failingLoadCount--;
        return true;
    }

    public void setListener(MaxAdListener listener)
    {
        m_listener = listener;
    }

    /** Whether this call fails is decided now; the answer comes later on the main looper. */
    public void loadAd()
    {
        final boolean isFailing = takeFailure();
        post(() ->
        {
            if( isFailing )
            {
                if( m_listener != null ) m_listener.onAdLoadFailed(m_adUnitId, new MaxError(204, "No fill"));
            }
            else
            {
                m_isReady = true;
                if( m_listener != null ) m_listener.onAdLoaded(newAd());
            }
        });
    }

    public boolean isReady()
    {
        return m_isReady;
    }

    /** When ready: not ready any more, then later onAdDisplayed and onAdHidden. Otherwise later onAdDisplayFailed. */
    public void showAd()
    {
        final MaxAd ad = newAd();
        if( m_isReady )
        {
            m_isReady = false;
            post(() ->
            {
                if( m_listener != null ) m_listener.onAdDisplayed(ad);
                if( m_listener != null ) m_listener.onAdHidden(ad);
            });
        }
        else
        {
            post(() ->
            {
                if( m_listener != null ) m_listener.onAdDisplayFailed(ad, new MaxError(-23, "Ad not ready"));
            });
        }
    }

    private MaxAd newAd()
    {
        return new MaxAd(MaxAdFormat.INTERSTITIAL, new AppLovinSdkUtils.Size(0, 0), m_adUnitId);
    }

    private static void post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
