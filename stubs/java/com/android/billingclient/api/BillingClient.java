// Stand-in for Google Play Billing (billing service not rebuilt here): an unpaid client; only static test hooks add products, purchases or outcomes.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;

        private ConnectionState() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType() {
        }
    }

    // Shared stand-in state (the app builds its client privately). Guarded by LOCK.
    private static final Object LOCK = new Object();
    private static final List<ProductDetails> catalogue = new ArrayList<>();
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static int setupResponseCode = BillingResponseCode.OK;
    private static int nextFlowResponseCode = BillingResponseCode.USER_CANCELED;
    private static List<Purchase> nextFlowPurchases = null;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here; the Play Billing builder keeps it in order to bind to the
     * billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds with no checks; Play Billing's build throws IllegalArgumentException when no
         * purchases listener was set or pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    // ---- Test hooks ----

    public static void addCatalogueProduct(String productId, String productType, String formattedPrice) {
        synchronized (LOCK) {
            catalogue.add(new ProductDetails(productId, productType, formattedPrice));
        }
    }

    public static void addOwnedPurchase(Purchase purchase) {
        synchronized (LOCK) {
            ownedPurchases.add(purchase);
        }
    }

    // Used by the next launchBillingFlow only, then back to USER_CANCELED with a null list.
    public static void setNextPurchaseFlowOutcome(int responseCode, List<Purchase> purchases) {
        synchronized (LOCK) {
            nextFlowResponseCode = responseCode;
            nextFlowPurchases = purchases == null ? null : new ArrayList<>(purchases);
        }
    }

    public static void setSetupResponseCode(int responseCode) {
        synchronized (LOCK) {
            setupResponseCode = responseCode;
        }
    }

    public static void resetStandIn() {
        synchronized (LOCK) {
            catalogue.clear();
            ownedPurchases.clear();
            setupResponseCode = BillingResponseCode.OK;
            nextFlowResponseCode = BillingResponseCode.USER_CANCELED;
            nextFlowPurchases = null;
        }
    }

    // ---- Client API ----

    public void startConnection(BillingClientStateListener listener) {
        connectionState = ConnectionState.CONNECTING;
        post(() -> {
            int code;
            synchronized (LOCK) {
                code = setupResponseCode;
            }
            connectionState = code == BillingResponseCode.OK
                    ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
            listener.onBillingSetupFinished(BillingResult.of(code));
        });
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * The feature argument is ignored, so every feature reports OK once connected; Play Billing
     * answers per feature, with FEATURE_NOT_SUPPORTED for those it lacks.
     */
    public BillingResult isFeatureSupported(String feature) {
        return BillingResult.of(isConnected()
                ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!isConnected()) {
            post(() -> listener.onProductDetailsResponse(
                    BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>()));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        synchronized (LOCK) {
            for (ProductDetails details : catalogue) {
                for (QueryProductDetailsParams.Product wanted : params.getProductList()) {
                    if (Objects.equals(details.getProductId(), wanted.getProductId())
                            && Objects.equals(details.getProductType(), wanted.getProductType())) {
                        found.add(details);
                        break;
                    }
                }
            }
        }
        post(() -> listener.onProductDetailsResponse(BillingResult.of(BillingResponseCode.OK), found));
    }

    /**
     * No purchase screen is shown here; the result comes from setNextPurchaseFlowOutcome, whereas
     * in Play Billing the user's choice in its own screen decides it.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isConnected()) {
            return BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        final int code;
        final List<Purchase> purchases;
        synchronized (LOCK) {
            code = nextFlowResponseCode;
            purchases = nextFlowPurchases;
            nextFlowResponseCode = BillingResponseCode.USER_CANCELED;
            nextFlowPurchases = null;
        }
        post(() -> {
            if (code == BillingResponseCode.OK && purchases != null) {
                synchronized (LOCK) {
                    for (Purchase p : purchases) {
                        int state = p.getPurchaseState();
                        if (state == Purchase.PurchaseState.PURCHASED || state == Purchase.PurchaseState.PENDING) {
                            ownedPurchases.add(p);
                        }
                    }
                }
            }
            if (purchasesUpdatedListener != null) {
                purchasesUpdatedListener.onPurchasesUpdated(BillingResult.of(code), purchases);
            }
        });
        return BillingResult.of(BillingResponseCode.OK);
    }

    /**
     * Runs without checking the connection; Play Billing answers SERVICE_DISCONNECTED when the
     * client is not ready.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        post(() -> {
            boolean removed = false;
            synchronized (LOCK) {
                for (int i = 0; i < ownedPurchases.size(); i++) {
                    if (Objects.equals(ownedPurchases.get(i).getPurchaseToken(), token)) {
                        ownedPurchases.remove(i);
                        removed = true;
                        break;
                    }
                }
            }
            listener.onConsumeResponse(BillingResult.of(
                    removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), token);
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!isConnected()) {
            post(() -> listener.onQueryPurchasesResponse(
                    BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>()));
            return;
        }
        post(() -> {
            List<Purchase> copy;
            synchronized (LOCK) {
                copy = new ArrayList<>(ownedPurchases);
            }
            listener.onQueryPurchasesResponse(BillingResult.of(BillingResponseCode.OK), copy);
        });
    }

    private boolean isConnected() {
        return connectionState == ConnectionState.CONNECTED;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
