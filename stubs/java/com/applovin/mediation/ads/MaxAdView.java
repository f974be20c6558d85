// Stand-in for the AppLovin MAX SDK (ad service not rebuilt here): a banner view; loadAd answers onAdLoaded on the main looper.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.sdk.AppLovinSdkUtils;

public class MaxAdView extends RelativeLayout
{
    private final String m_adUnitId;
    private MaxAdViewAdListener m_listener;
    private boolean m_isAutoRefreshing;

    public MaxAdView(String adUnitId, Activity activity)
    {
        super(activity);
        m_adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener)
    {
        m_listener = listener;
    }

    /** The size is read when the answer runs: the laid-out size, else positive LayoutParams values. */
    public void loadAd()
    {
        new Handler(Looper.getMainLooper()).post(() ->
        {
            int width = getWidth();
            int height = getHeight();
            ViewGroup.LayoutParams params = getLayoutParams();
            if( width == 0 && params != null && params.width > 0 ) width = params.width;
            if( height == 0 && params != null && params.height > 0 ) height = params.height;
            MaxAd ad = new MaxAd(MaxAdFormat.BANNER, new AppLovinSdkUtils.Size(width, height), m_adUnitId);
            if( m_listener != null ) m_listener.onAdLoaded(ad);
        });
    }

    public void startAutoRefresh()
    {
        m_isAutoRefreshing = true;
    }

    public void stopAutoRefresh()
    {
        m_isAutoRefreshing = false;
    }
}
