// Stand-in for the AppLovin MAX SDK (ad service not rebuilt here): extra callbacks for a banner view.
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener
{
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
