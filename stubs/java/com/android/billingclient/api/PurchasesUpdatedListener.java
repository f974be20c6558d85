// Stand-in for Google Play Billing (billing service not rebuilt here): callback for purchase flow outcomes.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    // purchases may be null (e.g. when the user cancels).
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
