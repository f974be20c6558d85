/*
 * Drives the ad path end to end under Robolectric. The static DA2Activity entry points reach
 * PitBoss and the ad network, and the main looper is idled to run posted callbacks. Results are
 * read from the view tree, from the MMC log tag and from the native calls recorded by
 * ShadowDA2Activity. The ad network is taken from PitBoss's private field by reflection, so the
 * tests can inject SDK callbacks such as a failed banner load or a failed display.
 */
package com.selvilia.mmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import cocos2dcpp.ShadowDA2Activity;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdkUtils;
import com.selvilia.c2.PitBoss;
import com.selvilia.core.adminion.AppLovinMaxxAdMinionAdNetwork;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

public class AdsTest extends GameTestBase {
    /**
     * Tag carried by the banner view in the content layout; findViewWithTag only finds the view if
     * this matches exactly.
     */
    private static final String BANNER_TAG = "AppLovingSelviliaImplementationTagId";
    /**
     * Exact log line for a loaded interstitial; the tests count its occurrences to count loads.
     */
    private static final String INTER_LOADED = "AppLovinMaxxAdMinionAdNetwork.onAdLoaded(INTER)";

    /** 1080 px wide screen, the example the banner sizing is documented with. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void bannerShowsLoadsReachesNativeCodeHidesAndShowsAgain() {
        DA2Activity activity = launch();
        DA2Activity.showAdBanner();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View banner = content.findViewWithTag(BANNER_TAG);
        assertSame(content, banner.getParent());
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Expected pixel size for a screen 1080 px wide, which is 360 dp at xxhdpi with 3 px per
        // dp.
        assertEquals(593, banner.getLayoutParams().width);
        assertEquals(93, banner.getLayoutParams().height);
        // The loaded notice is posted, so it must not reach native code before the looper runs.
        assertFalse(ShadowDA2Activity.calls.contains("nativeNotifyAdBannerLoaded()"));

        idle();
        assertTrue(ShadowDA2Activity.calls.contains("nativeNotifyAdBannerLoaded()"));

        DA2Activity.hideAdNetworkBanner();
        assertEquals(View.GONE, banner.getVisibility());
        DA2Activity.showAdBanner();
        // Showing the banner again reuses the same view rather than adding a second one.
        assertSame(banner, content.findViewWithTag(BANNER_TAG));
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void interstitialIsShownHiddenAndTheNextOneLoaded() {
        launch();
        DA2Activity.prepareInterstitial();
        idle();
        // prepareInterstitial loads exactly one ad.
        assertEquals(1, Collections.frequency(logs("MMC"), INTER_LOADED));

        DA2Activity.showInterstitial();
        idle();
        int hidden = logs("MMC").indexOf("onAdHidden()");
        assertTrue(logs("MMC").indexOf("onAdDisplayed()") >= 0 && hidden > logs("MMC").indexOf("onAdDisplayed()"));
        // After the ad is displayed and then hidden, a new load follows, so the last loaded line
        // comes after the hide and the count reaches two.
        assertTrue(logs("MMC").lastIndexOf(INTER_LOADED) > hidden);
        assertEquals(2, Collections.frequency(logs("MMC"), INTER_LOADED));
    }

    /** Two failures in a row: the first retry waits 2 s, the second 4 s. */
    @Test
    public void failedInterstitialLoadIsRetriedWithDoublingDelay() {
        launch();
        // The next two loads fail, so the third attempt is the first to succeed.
        MaxInterstitialAd.failNextLoads(2);
        DA2Activity.prepareInterstitial();
        idle();
        String failed = "AppLovinMaxxAdMinionAdNetwork.onAdLoadFailed() Error: No fill";
        assertEquals(1, Collections.frequency(logs("MMC"), failed));

        // At 1999 ms after the first failure the retry has not run, and one more millisecond runs
        // it, which pins the delay at 2000 ms. The second retry is pinned at 4000 ms the same way,
        // with 3999 plus 1.
        idleFor(1999);
        assertEquals(1, Collections.frequency(logs("MMC"), failed));
        idleFor(1);
        assertEquals(2, Collections.frequency(logs("MMC"), failed));

        idleFor(3999);
        assertFalse(logs("MMC").contains(INTER_LOADED));
        idleFor(1);
        assertTrue(logs("MMC").contains(INTER_LOADED));
    }

    @Test
    public void interstitialThatFailsToDisplayIsLoadedAgain() throws Exception {
        launch();
        DA2Activity.prepareInterstitial();
        idle();
        // Calls the display-failed callback directly with an interstitial ad and an error; the
        // network is expected to load again, which shows as a second loaded line.
        adNetwork().onAdDisplayFailed(new MaxAd(MaxAdFormat.INTERSTITIAL, new AppLovinSdkUtils.Size(0, 0), "INTERSTITIAL_AD_UNIT_ID"), new MaxError(-23, "Display failed"));
        idle();
        assertEquals(2, Collections.frequency(logs("MMC"), INTER_LOADED));
    }

    /** Ad network log lines reach Logcat under "MMC" at the level their severity maps to. */
    @Test
    public void bannerBeforeSdkInitIsShownOnceInitCompletesAndSeveritiesMapToLogLevels() throws Exception {
        // Created but neither launched nor idled, so SDK initialization has not completed when the
        // banner is requested.
        DA2Activity activity = Robolectric.buildActivity(DA2Activity.class).create().get();
        String initialized = "AppLovinMaxxAdMinionAdNetwork.SdkInitializationListener->onSdkInitialized() completed.";
        assertFalse(logs("MMC").contains(initialized));

        DA2Activity.showAdBanner();
        // A request made before initialization logs at ERROR and adds no view; once the looper
        // runs, the banner appears without a second request.
        assertEquals(Log.ERROR, level("Failed to show App Lovin banner ad: App Lovin SDK not initialized!"));
        assertNull(activity.findViewById(android.R.id.content).findViewWithTag(BANNER_TAG));

        idle();
        assertEquals(Log.DEBUG, level(initialized));
        assertNotNull(activity.findViewById(android.R.id.content).findViewWithTag(BANNER_TAG));

        // The SDK reports a failed banner load (the banner stand-in never fails).
        adNetwork().onAdLoadFailed("BANNER_AD_UNIT_ID", new MaxError(204, "No fill"));
        // A failed banner load is logged at INFO, not ERROR.
        assertEquals(Log.INFO, level("App Lovin Banner Ad failed to load"));
    }

    private static AppLovinMaxxAdMinionAdNetwork adNetwork() throws Exception {
        // Looks the field up by name, so renaming m_adNetwork breaks these tests at run time
        // rather than at compile time.
        Field network = PitBoss.class.getDeclaredField("m_adNetwork");
        network.setAccessible(true);
        return (AppLovinMaxxAdMinionAdNetwork) network.get(PitBoss.getInstance());
    }

    private static void idleFor(long millis) {
        // Moves the main looper's clock forward by the given time and runs every task that falls
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int level(String message) {
        // Returns the level of the first MMC entry whose text matches exactly, and fails the test
        // if there is none.
        return ShadowLog.getLogsForTag("MMC").stream().filter(item -> message.equals(item.msg))
                .findFirst().orElseThrow(() -> new AssertionError("not logged: " + message)).type;
    }
}
