// Stand-in for Google Play Billing (billing service not rebuilt here): callback for a consume request.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
