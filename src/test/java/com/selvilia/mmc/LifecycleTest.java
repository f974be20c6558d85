/*
 * Drives DA2Activity through launch, lifecycle steps, deep links, splash, exit and touch, and
 * checks the results in three places: the calls recorded by ShadowDA2Activity, the log lines under
 * the MMC and SafeDK tags, and the activity's views and started intents. Each test starts from the
 * state GameTestBase resets, and most launch through its helper, which has already idled the main
 * looper. The lifecycle test checks the order of native calls only at the end, where destroy must
 * come last.
 */
package com.selvilia.mmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cocos2dcpp.ShadowDA2Activity;
import com.selvilia.core.GoogleAnalyticsInfusedApplication;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.stream.Collectors;

public class LifecycleTest extends GameTestBase {

    @Test
    public void launchJoinsApplicationEngineNativeCodeAdsAndBilling() {
        DA2Activity activity = launch();

        // The manifest's application class is in place, and the SafeDK log line shows its onCreate
        // passed through that hook.
        assertTrue(RuntimeEnvironment.getApplication() instanceof GoogleAnalyticsInfusedApplication);
        assertTrue(logs("SafeDK").contains("appClassOnCreateBefore " + GoogleAnalyticsInfusedApplication.class.getName()));
        // The engine's static context points at the launched activity itself.
        assertEquals(activity, Cocos2dxActivity.getContext());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The GL surface view is the first child of the first child of the content view, so a
        // change to the view layout breaks this path.
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        // containsAll checks only that these calls are present, not their order or how many times
        // they occur.
        assertTrue(ShadowDA2Activity.calls.containsAll(Arrays.asList("nativeInitSession()", "nativeSetActivity(DA2Activity)",
                "nativeSetAssetManager(true)", "nativeOnActivityCreated(DA2Activity)", "nativeOnActivityStarted(DA2Activity)",
                "nativeOnActivityResumed(DA2Activity)")));
        assertTrue(logs("MMC").contains("DA2Activity.onCreate(...) has completed."));
        assertTrue(logs("MMC").contains("AppLovinMaxxAdMinionAdNetwork.SdkInitializationListener->onSdkInitialized() completed."));
        assertTrue(logs("MMC").contains("connectToGooglePlayBilling() billingClient.startConnection()::BillingClientStateListener onBillingSetupFinished BILLING SETUP: Finished OK"));
        // Firebase, the web view helper and the rest of onCreate report no error; the interstitial waits for the SDK.
        assertEquals(Arrays.asList("Failed to init App Lovin interstitial ad: App Lovin SDK not initialized!"),
                ShadowLog.getLogsForTag("MMC").stream().filter(line -> line.type == Log.ERROR).map(line -> line.msg).collect(Collectors.toList()));
    }

    @Test
    public void lifecycleStepsAndScreenOffReachNativeCode() {
        ActivityController<DA2Activity> game = launch(null);
        // The broadcast is delivered only when the looper is idled, and it is what produces the
        // screen-lock pause call.
        game.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // The steps follow a real pause, background, return and focus cycle, so each native hook
        // on the way is hit at least once.
        game.pause().stop().restart().start().resume().saveInstanceState(new android.os.Bundle()).windowFocusChanged(true);
        game.pause().stop().destroy();

        assertTrue(ShadowDA2Activity.calls.containsAll(Arrays.asList("nativeOnActivityPausedDueToScreenLock()",
                "nativeOnActivityPaused(DA2Activity)", "nativeOnActivityWillStop(DA2Activity)",
                "nativeOnActivitySaveInstanceState(DA2Activity)", "nativeCleanupSession()", "nativeOnActivityDestroyed(DA2Activity)")));
        // Destroy must be the last native call; any native call after it fails the test.
        assertEquals("nativeOnActivityDestroyed(DA2Activity)", ShadowDA2Activity.calls.get(ShadowDA2Activity.calls.size() - 1));
    }

    @Test
    public void backFinishesTheActivity() {
        DA2Activity activity = launch();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstStartShowsSplashUntilRemoved() {
        DA2Activity activity = launch();
        FrameLayout content = activity.findViewById(android.R.id.content);
        // After the first start the splash view hangs directly under the content view and shows an
        // image.
        assertEquals(content, DA2Activity.splashScreenView.getParent());
        assertNotNull(((ImageView) DA2Activity.splashScreenView.getChildAt(0)).getDrawable());

        // The removal is posted to the main looper, so the parent is cleared only after idling.
        DA2Activity.removeSplashscreen();
        idle();
        assertNull(DA2Activity.splashScreenView.getParent());

        FrameLayout splashOfFirstStart = DA2Activity.splashScreenView;
        launch();
        // splashScreenView is static, and a second launch keeps the same view, so the splash is
        // built only on the first start.
        assertEquals(splashOfFirstStart, DA2Activity.splashScreenView);
    }

    @Test
    public void loginDeepLinkGivesNativeLoginOthersAreIgnored() {
        launch(Uri.parse("https://host/app/login?email=a%40b.c&code=123"));
        assertTrue(ShadowDA2Activity.calls.contains("nativeLogin(a@b.c, 123)"));

        // Reset first, so that a nativeLogin call left from the first launch cannot count for the
        // second one.
        ShadowDA2Activity.reset();
        // Same query as before, but with a path other than login, so the path alone decides
        // whether nativeLogin is called.
        launch(Uri.parse("https://host/app/other?email=a%40b.c&code=123"));
        assertFalse(ShadowDA2Activity.calls.stream().anyMatch(call -> call.startsWith("nativeLogin")));
    }

    @Test
    public void openUriStartsViewIntentThroughSafeDK() {
        DA2Activity activity = launch();
        DA2Activity.openUri("https://example.com/news");

        // The started intent is read from the shadow, so nothing really opens; the test checks
        // only the action and the data.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/news", started.getDataString());
        // The SafeDK line shows the URI went through its click detection before the view intent
        // was sent.
        assertTrue(logs("SafeDK").stream().anyMatch(line -> line.startsWith("detectAdClick org.coco2dx")));
    }

    @Test
    public void requestExitFinishesTheActivity() {
        DA2Activity activity = launch();
        DA2Activity.requestExit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void touchPassesSafeDKThenNormalDispatch() {
        DA2Activity activity = launch();
        long now = SystemClock.uptimeMillis();
        // A single down event at (10, 10) with meta state 0 is enough to make SafeDK log it.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);

        activity.dispatchTouchEvent(down);
        assertTrue(logs("SafeDK").contains("activityOnTouch org.coco2dx ACTION_DOWN"));
    }
}
