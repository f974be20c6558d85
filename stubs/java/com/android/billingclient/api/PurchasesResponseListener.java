// Stand-in for Google Play Billing (billing service not rebuilt here): callback for an owned-purchases query.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
