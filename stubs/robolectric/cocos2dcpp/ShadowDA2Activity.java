// Stand-in for the game's native library libcocos2dcpp (game core not rebuilt here): a Robolectric shadow that
// answers DA2Activity's natives from plain state and logs every call under the tag "cocos2dcpp".
package cocos2dcpp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;

import com.selvilia.mmc.DA2Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Implements(DA2Activity.class)
public class ShadowDA2Activity extends ShadowActivity {
    /** Every call received, as "name(arg, arg, ...)". */
    public static final List<String> calls = new ArrayList<>();
    public static String identityXid = "";
    public static final Map<String, String> purchaseIntents = new HashMap<>();
    public static final Set<String> pendingPurchaseStateBlocks = new HashSet<>();
    public static final Map<String, String> localizedPrices = new HashMap<>();

    public static void reset() {
        calls.clear();
        identityXid = "";
        purchaseIntents.clear();
        pendingPurchaseStateBlocks.clear();
        localizedPrices.clear();
    }

    static void record(String name, Object... args) {
        String call = name + "(" + Arrays.toString(args).replaceAll("^\\[|\\]$", "") + ")";
        calls.add(call);
        Log.i("cocos2dcpp", call);
    }

    @Implementation
    protected static void nativeSetIdentity(String xid, String tid) {
        record("nativeSetIdentity", xid, tid);
        identityXid = xid;
    }

    @Implementation
    protected static String nativeGetExternalPlayerIdentityXid() {
        return identityXid;
    }

    @Implementation
    protected static void nativeSetLocalizedPrice(String productId, String localizedPrice) {
        record("nativeSetLocalizedPrice", productId, localizedPrice);
        localizedPrices.put(productId, localizedPrice);
    }

    @Implementation
    protected static void nativeOnActivityCreated(Activity activity, Bundle savedInstanceState) {
        record("nativeOnActivityCreated", activity.getClass().getSimpleName());
    }

    @Implementation
    protected static void nativeOnActivityStarted(Activity activity) {
        record("nativeOnActivityStarted", activity.getClass().getSimpleName());
    }

    @Implementation
    protected static void nativeOnActivityResumed(Activity activity) {
        record("nativeOnActivityResumed", activity.getClass().getSimpleName());
    }

    @Implementation
    protected static void nativeOnActivityPaused(Activity activity) {
        record("nativeOnActivityPaused", activity.getClass().getSimpleName());
    }

    @Implementation
    protected static void nativeOnActivityPausedDueToScreenLock() {
        record("nativeOnActivityPausedDueToScreenLock");
    }

    @Implementation
    protected static void nativeOnActivityDestroyed(Activity activity) {
        record("nativeOnActivityDestroyed", activity.getClass().getSimpleName());
    }

    @Implementation
    protected static void nativeOnActivitySaveInstanceState(Activity activity, Bundle outState) {
        record("nativeOnActivitySaveInstanceState", activity.getClass().getSimpleName());
    }

    @Implementation
    protected static void nativeOnActivityWillStop(Activity activity) {
        record("nativeOnActivityWillStop", activity.getClass().getSimpleName());
    }

    @Implementation
    protected static void nativeOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        record("nativeOnActivityResult", requestCode, resultCode);
    }

    @Implementation
    protected static void nativeSetAssetManager(AssetManager assetManager) {
        record("nativeSetAssetManager", assetManager != null);
    }

    @Implementation
    protected static void nativeSetActivity(Activity ctxActivity) {
        record("nativeSetActivity", ctxActivity.getClass().getSimpleName());
    }

    @Implementation
    protected static void nativeLogin(String email, String loginCode) {
        record("nativeLogin", email, loginCode);
    }

    @Implementation
    protected static void nativeNotifyAdBannerLoaded() {
        record("nativeNotifyAdBannerLoaded");
    }

    @Implementation
    protected static void nativeVerifyPurchase(String purchasingApplicationPackageName, String productId,
                                               String purchaseToken, String salesOrderReferenceId, String tempId) {
        record("nativeVerifyPurchase", purchasingApplicationPackageName, productId, purchaseToken, salesOrderReferenceId, tempId);
    }

    @Implementation
    protected static void nativeAddPurchaseIntent(String productId, String purchasingXid, String temporaryIdentifier) {
        record("nativeAddPurchaseIntent", productId, purchasingXid, temporaryIdentifier);
        purchaseIntents.put(productId, purchasingXid + "," + temporaryIdentifier);
    }

    @Implementation
    protected static void nativeRemovePurchaseIntent(String productId, String purchasingXid, String temporaryIdentifier) {
        record("nativeRemovePurchaseIntent", productId, purchasingXid, temporaryIdentifier);
        purchaseIntents.remove(productId);
    }

    @Implementation
    protected static boolean nativeIsVerifyPendingPurchaseStateBlocked(String purchaseToken) {
        return pendingPurchaseStateBlocks.contains(purchaseToken);
    }

    @Implementation
    protected static void nativeAddPendingPurchaseStateBlock(String purchaseToken) {
        record("nativeAddPendingPurchaseStateBlock", purchaseToken);
        pendingPurchaseStateBlocks.add(purchaseToken);
    }

    @Implementation
    protected static void nativeRemovePendingPurchaseStateBlock(String purchaseToken) {
        record("nativeRemovePendingPurchaseStateBlock", purchaseToken);
        pendingPurchaseStateBlocks.remove(purchaseToken);
    }
}
