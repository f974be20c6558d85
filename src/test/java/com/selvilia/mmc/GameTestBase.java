/*
 * Base class for the game's Robolectric tests. Before each test it puts stub and static state back
 * to fixed starting values and starts Firebase; after each test it clears Firebase's app
 * instances. Tests call launch to build DA2Activity from the package's launcher intent, which also
 * idles the main looper so posted work has already run. They then check results through logs,
 * getStatic and the calls the activity shadow records. setStatic and getStatic reach private
 * static fields by reflection, and throw AssertionError when a field is not found.
 */
package com.selvilia.mmc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;

import cocos2dcpp.ShadowDA2Activity;
import com.android.billingclient.api.BillingClient;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.google.firebase.FirebaseApp;
import com.selvilia.c2.PitBoss;
import com.selvilia.core.adminion.AppLovinMaxxAdMinionAdNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

/** Starts the game as the host does and resets the static state that tests change. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    @Before
    public void resetStandInsAndStatics() {
        // Static fields live across the tests run in one JVM, so every value a test may have
        // changed is set back here before the next launch.
        ShadowDA2Activity.reset();
        BillingClient.resetStandIn();
        MaxInterstitialAd.resetStandIn();
        setStatic(PitBoss.class, "s_instance", null);
        setStatic(AppLovinMaxxAdMinionAdNetwork.class, "s_isInitializing", false);
        setStatic(DA2Activity.class, "isStarting", true);
        setStatic(DA2Activity.class, "s_ExternalPlayerIdXid", "");
        setStatic(DA2Activity.class, "s_config_rt", 0);
        StartGame.startFirebase();
    }

    @After
    public void clearFirebase() {
        // Drops the FirebaseApp instances made during this test, so the next test's startFirebase
        // builds them again on its own application instead of reusing ones tied to this one.
        FirebaseApp.clearInstancesForTest();
    }

    /** Launches DA2Activity from the manifest's launcher intent, with data when given, and runs the main looper. */
    static ActivityController<DA2Activity> launch(Uri data) {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.selvilia.mmc");
        // The intent comes from the launcher entry in the manifest; passing null leaves it without
        // data.
        launch.setData(data);
        ActivityController<DA2Activity> game = Robolectric.buildActivity(DA2Activity.class, launch);
        // The steps run in the order Android uses; visible attaches the window, so views can be
        // found and receive touches.
        game.create().start().resume().visible();
        // Work posted to the main looper, such as the billing setup callback, runs only when the
        // looper is idled, so callers check results after this point.
        idle();
        return game;
    }

    static DA2Activity launch() {
        // Only the activity is returned, so the caller cannot drive further lifecycle steps.
        return launch(null).get();
    }

    static void idle() {
        // Runs every task that is due now on the main looper; tasks posted with a delay stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void setDebuggable(boolean debuggable) {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // Sets or clears only the debuggable bit, leaving the other flags as they were.
        info.flags = debuggable ? info.flags | ApplicationInfo.FLAG_DEBUGGABLE : info.flags & ~ApplicationInfo.FLAG_DEBUGGABLE;
    }

    static List<String> logs(String tag) {
        // Keeps only the message texts, in the order they were logged, and drops level and tag.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    static void setStatic(Class<?> owner, String name, Object value) {
        try {
            // getDeclaredField finds only fields declared on owner itself, not inherited ones; the
            // null receiver works because the field is static.
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes an AssertionError, so the calling test fails at once.
            throw new AssertionError(e);
        }
    }

    static Object getStatic(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // Primitive fields come back boxed, e.g. an int field as Integer.
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
