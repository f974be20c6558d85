package com.selvilia.core.adminion;

/**
 * Implemented by the app to hear about loaded ads.
 */
public interface IAdNetworkEventListener
{
    void onBannerAdLoaded(int width, int height);

    void onInterstitialAdLoaded();
}
