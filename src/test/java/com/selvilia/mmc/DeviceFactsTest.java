/*
 * Checks the static device and app facts that DA2Activity exposes to native code, with Robolectric
 * shadowing the package, build, settings and connectivity. The facts come from the manifest,
 * Build, Settings.Secure and PackageManager. With Cocos2dxActivity's static context set to null,
 * each fact falls back to a question-mark placeholder. Crashlytics is inspected by reflection on
 * its private fields, to see a custom key that is written on a worker thread.
 */
package com.selvilia.mmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selvilia.core.AnswersLogUtility;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public class DeviceFactsTest extends GameTestBase {

    @Test
    public void notConnectedWithoutActiveNetwork() {
        DA2Activity activity = launch();
        // With no active network info, isConnected reports false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(DA2Activity.isConnected());
    }

    @Test
    public void factsForNativeCodeComeFromManifestBuildAndDevice() {
        // Sets the ANDROID_ID that getPlatformDeviceIdentity is expected to return unchanged.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        DA2Activity activity = launch();

        assertEquals("1.0", DA2Activity.getApplicationVersionName());
        assertEquals("1", DA2Activity.getApplicationVersionCode());
        assertTrue(DA2Activity.isAppInstalled("com.selvilia.mmc"));
        assertFalse(DA2Activity.isAppInstalled("com.example.not.installed"));
        assertEquals(Build.VERSION.RELEASE, DA2Activity.getOsVersion());
        assertEquals(Build.VERSION.RELEASE, DA2Activity.getPlatformOsVersion());
        assertEquals(Build.MODEL, DA2Activity.getPlatformModel());
        assertEquals("a1b2c3d4e5f60718", DA2Activity.getPlatformDeviceIdentity());
        assertEquals("com.selvilia.mmc", DA2Activity.getAppPackageName());
        assertEquals("MMC", DA2Activity.getApplicationLabel());
        // The UTF-8 bytes for a string with an accented letter decode back to the same string.
        assertEquals("h\u00e9llo", DA2Activity.convertCStringToJniSafeString("h\u00e9llo".getBytes(StandardCharsets.UTF_8)));
        // In this environment the diagnostic holds an empty isaid and the ad id list is empty.
        assertEquals("{\"isaid\":\"\"}", DA2Activity.getThirdPartyConfigDiagnostic());
        assertEquals("", DA2Activity.getAdIds());

        assertFalse(DA2Activity.isTablet(activity));
        // A null context never counts as a tablet.
        assertFalse(DA2Activity.isTablet(null));
        // A large or xlarge screen size qualifier makes the device a tablet, while the default
        // size does not.
        RuntimeEnvironment.setQualifiers("large");
        assertTrue(DA2Activity.isTablet(activity));
        RuntimeEnvironment.setQualifiers("xlarge");
        assertTrue(DA2Activity.isTablet(activity));
    }

    /** Decided by the major version; 5 is the first without full UTF-8; a non-number counts as old. */
    @Test
    public void fullUtf8InJniCallsOnlyBeforeAndroid5() {
        // 4.4.2 gives major version 4 and so true, 5.1 gives 5 and so false, and the empty string
        // has no number and so gives true.
        ShadowBuild.setVersionRelease("4.4.2");
        assertTrue(DA2Activity.allowFullUtf8InJniCalls());
        ShadowBuild.setVersionRelease("5.1");
        assertFalse(DA2Activity.allowFullUtf8InJniCalls());
        ShadowBuild.setVersionRelease("");
        assertTrue(DA2Activity.allowFullUtf8InJniCalls());
    }

    @Test
    public void withoutActivityFactsAreUnknown() {
        // With the static context cleared, every fact below takes its fallback value.
        setStatic(Cocos2dxActivity.class, "sContext", null);
        assertEquals("?,?,?", DA2Activity.getAdIds());
        assertEquals("?.?.?", DA2Activity.getApplicationVersionName());
        // Each of the five codes reads ? instead of 0 or 1.
        assertEquals("GH:?,FR:?,LP:?,TM:?,GK:?", DA2Activity.getDirtyApps());
        assertFalse(DA2Activity.isConnected());
    }

    @Test
    public void tamperScanFlagsInstalledCheatApp() {
        DA2Activity activity = launch();
        assertEquals("GH:0,FR:0,LP:0,TM:0,GK:0", DA2Activity.getDirtyApps());

        PackageInfo freedom = new PackageInfo();
        freedom.packageName = "cc.cz.madkite.freedom";
        shadowOf(activity.getPackageManager()).installPackage(freedom);
        // Installing this one package flips only FR from 0 to 1, and the su path check still finds
        // nothing.
        assertEquals("GH:0,FR:1,LP:0,TM:0,GK:0", DA2Activity.getDirtyApps());
        assertFalse(DA2Activity.hasRootAccess());
    }

    @Test
    public void signatureIsSha256OfCertificateOrTheErrorMessage() throws Exception {
        DA2Activity activity = launch();
        PackageInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.selvilia.mmc");

        // Null signatures make the lookup throw inside getPlatformSignature, which logs "Signature
        // Check Error" with the exception and returns the exception's message.
        app.signatures = null;
        String failure = DA2Activity.getPlatformSignature();
        ShadowLog.LogItem logged = ShadowLog.getLogsForTag("MMC").stream()
                .filter(item -> "Signature Check Error".equals(item.msg)).findFirst().orElseThrow(AssertionError::new);
        assertEquals(logged.throwable.getMessage(), failure);

        Signature certificate = new Signature("3082010a0282010100c0ffee00ff7f80");
        app.signatures = new Signature[]{certificate};
        // The expected value is computed the same way: SHA-256 of the certificate bytes, written
        // as lowercase hex.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.toByteArray());
        assertEquals(HexFormat.of().formatHex(digest), DA2Activity.getPlatformSignature());
    }

    @Test
    public void reportEventRecordsWithoutError() throws Exception {
        setDebuggable(true);
        launch();
        // The details "name::value" become the custom key BillingResponseCode with the value
        // ERROR, because AnswersLogUtility splits them at the token.
        DA2Activity.reportEvent("BillingAnomaly", "BillingResponseCode" + AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN + "ERROR");

        assertTrue(logs("MMC").contains("Report Event called: EventName=\"BillingAnomaly\""));
        assertFalse(logs("MMC").stream().anyMatch(line -> line.startsWith("Error reporting")));

        Object core = field(FirebaseCrashlytics.getInstance(), "core");
        Object common = field(field(core, "crashlyticsWorkers"), "common");
        Method await = common.getClass().getMethod("await"); // waits for the key to be set, off the main thread
        // The wait is capped at 10 seconds, so a stuck worker fails the test instead of hanging
        // it.
        ForkJoinPool.commonPool().submit(() -> await.invoke(common)).get(10, TimeUnit.SECONDS);
        // The custom keys are read from the controller's user metadata through private members, so
        // these lookups break if Crashlytics renames its internals.
        Method metadata = field(core, "controller").getClass().getDeclaredMethod("getUserMetadata");
        metadata.setAccessible(true);
        Object userMetadata = metadata.invoke(field(core, "controller"));
        Map<?, ?> keys = (Map<?, ?>) userMetadata.getClass().getMethod("getCustomKeys").invoke(userMetadata);
        assertEquals("ERROR", keys.get("BillingResponseCode"));
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField only finds fields declared on the object's own class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
