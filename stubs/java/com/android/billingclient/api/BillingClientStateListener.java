// Stand-in for Google Play Billing (billing service not rebuilt here): callbacks for the billing connection setup.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
