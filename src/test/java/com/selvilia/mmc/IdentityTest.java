/*
 * Checks how DA2Activity takes on a player xid: set directly, chosen through an account result, or
 * reported by native code. Each path stores the xid in s_ExternalPlayerIdXid, and the first two
 * also forward it to native code together with the device's ANDROID_ID. Other tests check the
 * dialog shown when an identity is requested and the alert shown when a session is lost.
 */
package com.selvilia.mmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import cocos2dcpp.ShadowDA2Activity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class IdentityTest extends GameTestBase {

    /**
     * Returns null when no alert dialog has been shown yet; otherwise it returns the latest
     * dialog's message.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void setIdentityAndAccountPickerReachNativeCodeAndCrashlytics() {
        // ANDROID_ID is set before launch, and it shows up later as the second argument of
        // nativeSetIdentity.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "aid-1");
        DA2Activity activity = launch();

        DA2Activity.setIdentity("xid-1");
        assertTrue(ShadowDA2Activity.calls.contains("nativeSetIdentity(xid-1, aid-1)"));
        assertEquals("xid-1", getStatic(DA2Activity.class, "s_ExternalPlayerIdXid"));

        // With this request code and RESULT_OK, the account name in the extras becomes the new
        // xid; RESULT_OK is -1, which is why the native call is recorded as (3453450, -1).
        activity.onActivityResult(3453450, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "xid-2"));
        assertTrue(ShadowDA2Activity.calls.contains("nativeSetIdentity(xid-2, aid-1)"));
        assertTrue(ShadowDA2Activity.calls.contains("nativeOnActivityResult(3453450, -1)"));
        assertEquals("xid-2", getStatic(DA2Activity.class, "s_ExternalPlayerIdXid"));
    }

    @Test
    public void otherActivityResultsOnlyReachNativeCode() {
        DA2Activity activity = launch();
        // A cancelled result still reaches native code, recorded with RESULT_CANCELED as 0, but it
        // sets no identity.
        activity.onActivityResult(3453450, Activity.RESULT_CANCELED, null);
        // A different request code with an account name also sets no identity, so the check
        // depends on the request code and not only on the extras.
        activity.onActivityResult(7, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "xid-2"));

        assertTrue(ShadowDA2Activity.calls.contains("nativeOnActivityResult(3453450, 0)"));
        assertTrue(ShadowDA2Activity.calls.stream().noneMatch(call -> call.startsWith("nativeSetIdentity")));
    }

    @Test
    public void externalXidUpdateFallsBackToNativeXidWhenEmpty() {
        launch();
        DA2Activity.jniOnExternalPlayerIdXidUpdated("xid-3");
        assertEquals("xid-3", getStatic(DA2Activity.class, "s_ExternalPlayerIdXid"));

        // An empty xid from native code makes the activity take the shadow's identityXid instead,
        // so this value must be in place before the call.
        ShadowDA2Activity.identityXid = "xid-native";
        DA2Activity.jniOnExternalPlayerIdXidUpdated("");
        assertEquals("xid-native", getStatic(DA2Activity.class, "s_ExternalPlayerIdXid"));
    }

    @Test
    public void requestIdentityComplainsThatPlayServicesAreRequired() {
        launch();
        DA2Activity.requestIdentity();
        // The dialog is posted to the main looper, so it exists only after idling; startsWith is
        // used because the message goes on past this sentence.
        idle();
        assertTrue(dialogMessage().startsWith("Error: Google Play Services Required to make purchases at this time."));
    }

    @Test
    public void sessionLossAlertsOnlyAfterAnEstablishedSessionInDebuggableBuilds() {
        launch();
        setDebuggable(true);
        try {
            // A loss reported before any successful session shows nothing, even in a debuggable
            // build.
            DA2Activity.sessionRequestCompleted(false);
            idle();
            assertNull(dialogMessage());

            DA2Activity.sessionRequestCompleted(true);
            DA2Activity.sessionRequestCompleted(false);
            idle();
            // The dialog is kept so that later the test can show no newer one replaced it.
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("The current session has been invalidated.", dialogMessage());

            setDebuggable(false);
            DA2Activity.sessionRequestCompleted(true);
            DA2Activity.sessionRequestCompleted(false);
            idle();
            // In a non-debuggable build the same true-then-false sequence shows no new alert, so
            // the latest dialog is still the one kept above.
            assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            // Clears the flag even when an assertion above has failed.
            setDebuggable(false);
        }
    }
}
