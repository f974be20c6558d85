/*
 * Tests the purchase path. Before launch, the tests set up the catalogue, owned purchases, the
 * setup code and the next purchase-flow outcome through BillingClient's static methods. The game
 * then buys through the static jni entry points. Results are read from the saved purchase intent,
 * the native calls recorded by ShadowDA2Activity, toasts and dialogs. Saved intents are keyed by
 * product id. Pending blocks can be keyed by product or by token. Owned purchases are checked
 * again on resume, so several tests pause and resume after launch.
 */
package com.selvilia.mmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import cocos2dcpp.ShadowDA2Activity;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.selvilia.core.doughminion.PurchaseIntent;
import com.selvilia.core.doughminion.PurchaseIntentDataStore;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

public class BillingTest extends GameTestBase {
    /**
     * Expected native verify call for product p1 with token t1, bought by xid-src for xid-tgt in
     * package com.selvilia.mmc.
     */
    private static final String VERIFY_P1 = "nativeVerifyPurchase(com.selvilia.mmc, p1, t1, xid-src, xid-tgt)";

    private static Purchase purchase(String productId, String token, int state, boolean acknowledged) {
        try {
            // Builds the purchase from its JSON form; these tests use purchaseState 0 for a
            // purchased item and 2 for a pending one.
            return new Purchase("{\"orderId\":\"o-" + token + "\",\"packageName\":\"com.selvilia.mmc\",\"productId\":\"" + productId
                    + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":" + state + ",\"acknowledged\":" + acknowledged + "}", "sig");
        } catch (JSONException e) {
            // JSONException is a checked exception; rethrowing it as AssertionError lets the
            // helper be used inside expressions.
            throw new AssertionError(e);
        }
    }

    private static List<Purchase> listOf(Purchase p) {
        return Collections.singletonList(p);
    }

    private static PurchaseIntentDataStore store(DA2Activity activity) {
        // Opens the same preferences the game uses; any store error fails the test instead of
        // being reported quietly.
        return new PurchaseIntentDataStore(activity, new PurchaseIntentDataStore.IErrorHandler() {
            @Override public void onError(String message) { throw new AssertionError(message); }
            @Override public void handleJsonSerializationError(JSONException error) { throw new AssertionError(error); }
        });
    }

    /** Launches with p1 in the catalogue and the buyer identity set; the flow ends as given (null code: default). */
    private static ActivityController<DA2Activity> launchAndBuyP1(Integer code, Purchase given) {
        BillingClient.addCatalogueProduct("p1", BillingClient.ProductType.INAPP, "$0.99");
        ActivityController<DA2Activity> game = launch(null);
        DA2Activity.setIdentity("xid-src");
        // With a null code the flow keeps its default outcome, which the first purchase test shows
        // is a user cancel with no purchase list.
        if (code != null) BillingClient.setNextPurchaseFlowOutcome(code, given == null ? null : listOf(given));
        DA2Activity.jniPurchaseItem("p1", "xid-src", "xid-tgt");
        // Billing results arrive as posted callbacks, so nothing is checked until the looper has
        // run.
        idle();
        return game;
    }

    private static void resumeAgain(ActivityController<DA2Activity> game) {
        // Pausing and then resuming runs the check of owned purchases that happens on resume.
        game.pause().resume();
        idle();
    }

    private static boolean called(String prefix) {
        // Matches on the prefix, so a call with any arguments counts.
        return ShadowDA2Activity.calls.stream().anyMatch(c -> c.startsWith(prefix));
    }

    @Test
    public void pricesReachNativeAfterSetupAndOnRequest() {
        BillingClient.addCatalogueProduct("com.selvilia.mmc_pass.tier1_p_c_1d", BillingClient.ProductType.INAPP, "$1.99");
        BillingClient.addCatalogueProduct("com.selvilia.mmc_token.sack000_p_c_0", BillingClient.ProductType.INAPP, "$4.99");
        launch();
        // Catalogue products get their prices pushed to native code during launch, without any
        // request.
        assertTrue(ShadowDA2Activity.calls.contains("nativeSetLocalizedPrice(com.selvilia.mmc_pass.tier1_p_c_1d, $1.99)"));
        assertTrue(ShadowDA2Activity.calls.contains("nativeSetLocalizedPrice(com.selvilia.mmc_token.sack000_p_c_0, $4.99)"));

        // A price in another currency with a decimal comma passes through unchanged.
        BillingClient.addCatalogueProduct("other", BillingClient.ProductType.INAPP, "€2,50");
        DA2Activity.jniRequestProductInformation("other");
        idle();
        assertEquals("€2,50", ShadowDA2Activity.localizedPrices.get("other"));
    }

    @Test
    public void purchaseSavesIntentLaunchesFlowAndLeftFlowKeepsIntent() {
        DA2Activity activity = launchAndBuyP1(null, null).get();
        PurchaseIntent saved = store(activity).getSavedPurchaseIntent("p1");
        assertEquals("xid-src", saved.getSourceXid());
        assertEquals("xid-tgt", saved.getTargetXid());
        assertTrue(ShadowDA2Activity.calls.contains("nativeAddPurchaseIntent(p1, xid-src, xid-tgt)"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Purchase flow cancelled by user!"));
        // A cancel with a null purchase list drops nothing.
        assertNotNull(store(activity).getSavedPurchaseIntent("p1"));
        assertFalse(called("nativeRemovePurchaseIntent"));
    }

    @Test
    public void cancelWithPurchaseGivenDropsIntentAndBlock() {
        // Adds a pending block for p1 first, so the test can see the cancel clear it.
        ShadowDA2Activity.pendingPurchaseStateBlocks.add("p1");
        DA2Activity activity = launchAndBuyP1(BillingResponseCode.USER_CANCELED, purchase("p1", "t1", 0, false)).get();
        assertNull(store(activity).getSavedPurchaseIntent("p1"));
        assertTrue(ShadowDA2Activity.calls.contains("nativeRemovePurchaseIntent(p1, xid-src, xid-tgt)"));
        assertFalse(ShadowDA2Activity.purchaseIntents.containsKey("p1"));
        assertFalse(ShadowDA2Activity.pendingPurchaseStateBlocks.contains("p1"));
    }

    @Test
    public void purchasedIsVerifiedAgainAfterRestartThenConsumed() {
        ActivityController<DA2Activity> game = launchAndBuyP1(BillingResponseCode.OK, purchase("p1", "t1", 0, false));
        // An OK outcome with a purchased p1 is verified at once.
        assertTrue(ShadowDA2Activity.calls.contains(VERIFY_P1));

        // The saved intent outlives the destroyed activity in preferences, so the relaunched game
        // verifies the still-owned purchase again on resume.
        game.pause().stop().destroy();
        // Clearing the recorded calls makes the next check prove that a fresh verify happened.
        ShadowDA2Activity.calls.clear();
        ActivityController<DA2Activity> again = launch(null);
        resumeAgain(again);
        assertTrue(ShadowDA2Activity.calls.contains(VERIFY_P1));

        // Consuming removes the saved intent, the native intent and the pending block, and the
        // resume that follows finds nothing left to verify.
        DA2Activity.jniConsumePurchase("t1", "p1");
        idle();
        assertNull(store(again.get()).getSavedPurchaseIntent("p1"));
        assertTrue(ShadowDA2Activity.calls.contains("nativeRemovePurchaseIntent(p1, xid-src, xid-tgt)"));
        assertTrue(ShadowDA2Activity.calls.contains("nativeRemovePendingPurchaseStateBlock(p1)"));
        ShadowDA2Activity.calls.clear();
        resumeAgain(again);
        assertFalse(called("nativeVerifyPurchase"));
    }

    @Test
    public void pendingOutcomeBlocksProduct() {
        launchAndBuyP1(BillingResponseCode.OK, purchase("p1", "t1", 2, false));
        assertTrue(ShadowDA2Activity.calls.contains("nativeAddPendingPurchaseStateBlock(p1)"));
        assertFalse(called("nativeVerifyPurchase"));
    }

    @Test
    public void resumeConsumesAcknowledgedAndBlocksPending() {
        BillingClient.addOwnedPurchase(purchase("p2", "t2", 0, true));
        BillingClient.addOwnedPurchase(purchase("p3", "t3", 2, false));
        ActivityController<DA2Activity> game = launch(null);
        assertFalse(called("nativeRemovePendingPurchaseStateBlock")); // first resume: not connected yet
        resumeAgain(game);
        // On the resume after the connection is up, the acknowledged p2 loses its block and the
        // pending p3 gains one.
        assertTrue(ShadowDA2Activity.calls.contains("nativeRemovePendingPurchaseStateBlock(p2)"));
        assertTrue(ShadowDA2Activity.calls.contains("nativeAddPendingPurchaseStateBlock(p3)"));

        ShadowDA2Activity.calls.clear();
        // A further resume repeats neither the block removal nor a verify.
        resumeAgain(game);
        assertFalse(called("nativeRemovePendingPurchaseStateBlock"));
        assertFalse(called("nativeVerifyPurchase"));
    }

    @Test
    public void purchaseWithoutBillingShowsFailedDialog() {
        // Setup fails, so a purchase shows a Purchase Failed dialog and no intent is ever
        // recorded.
        BillingClient.setSetupResponseCode(BillingResponseCode.BILLING_UNAVAILABLE);
        launchAndBuyP1(null, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Purchase Failed", shadowOf(dialog).getTitle().toString());
        assertFalse(called("nativeAddPurchaseIntent"));
    }

    @Test
    public void failedConsumeKeepsIntentAndShowsToast() {
        DA2Activity activity = launch();
        store(activity).savePurchaseIntent(new PurchaseIntent("p1", "xid-src", "xid-tgt"));
        // The token "nobody" matches no owned purchase, so the consume fails: a toast is shown and
        // the intent is kept.
        DA2Activity.jniConsumePurchase("nobody", "p1");
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to consume purchase"));
        assertNotNull(store(activity).getSavedPurchaseIntent("p1"));
        assertFalse(called("nativeRemovePurchaseIntent"));
    }

    @Test
    public void verifyIsSkippedWhileTokenIsBlocked() {
        // The block is keyed by the token t1, not the product; the intent is still recorded, but
        // verification is skipped.
        ShadowDA2Activity.pendingPurchaseStateBlocks.add("t1");
        launchAndBuyP1(BillingResponseCode.OK, purchase("p1", "t1", 0, false));
        assertTrue(called("nativeAddPurchaseIntent"));
        assertFalse(called("nativeVerifyPurchase"));
    }

    @Test
    public void purchasedWithoutSavedIntentIsReportedNotVerified() {
        // The flow was started for p1 but returns p9, for which no intent is saved, so p9 is
        // logged and reported as an anomaly instead of being verified.
        launchAndBuyP1(BillingResponseCode.OK, purchase("p9", "t9", 0, false));
        assertTrue(logs("MMC").contains("Purchase Intent not found for productId: p9"));
        assertTrue(logs("MMC").contains("Report Event called: EventName=\"PurchaseAnomaly\""));
        assertFalse(called("nativeVerifyPurchase"));
    }

    @Test
    public void xidConflictThrowsInDebuggableBuild() {
        launch();
        DA2Activity.setIdentity("xid-src");
        // In a debuggable build, a source XID that differs from the set identity throws; the
        // finally block restores non-debuggable for later tests.
        setDebuggable(true);
        try {
            assertThrows(AssertionError.class, () -> DA2Activity.jniPurchaseItem("p1", "someone-else", "xid-tgt"));
        } finally {
            setDebuggable(false);
        }
    }

    @Test
    public void networkErrorOutcomeShowsToast() {
        // A network error with no purchases gives exactly this toast text.
        launchAndBuyP1(BillingResponseCode.NETWORK_ERROR, null);
        assertEquals("The Google Play billing service has had a network error.", ShadowToast.getTextOfLatestToast());
    }
}
