/*
 * Receives the width and height reported when a banner ad loads.
 */
package com.selvilia.core.adminion;

public interface IAdMinionAdEventListener
{

    void onAdBannerLoaded(int width, int height);

}
