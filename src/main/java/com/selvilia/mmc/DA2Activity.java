/*
 * Hosts a Cocos2d-x game inside an Android activity and bridges it to native code. Static entry
 * points called from native code find the live activity through getContext(), move onto the main
 * thread with runOnUiThread when needed, and forward to instance helpers. Most lifecycle callbacks
 * forward to the PitBoss instance and then to a matching native callback. Google Play Billing
 * purchases run from purchaseItem through a persisted PurchaseIntent store, then native
 * verification, then consumption, while native pending-state blocks keep verification from being
 * repeated. The class also owns a one-time splash overlay, immersive window flags, app-config
 * parsing for rewarded-video sources, a cached connectivity probe, and device and app diagnostic
 * strings returned to native code.
 */
package com.selvilia.mmc;

import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.selvilia.c2.PitBoss;
import com.selvilia.core.AnswersLogUtility;
import com.selvilia.core.ForwardScoutUtility;
import com.selvilia.core.ILogListener;
import com.selvilia.core.LoggingUtility;
import com.selvilia.core.adminion.IAdNetworkEventListener;
import com.selvilia.core.doughminion.PurchaseIntent;
import com.selvilia.core.doughminion.PurchaseIntentDataStore;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import mk.mods.Main;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.go3k.utilities.ZYWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Static entry points reach the running instance with getContext() cast to DA2Activity. When that
 * returns null, most of them report an "Anomaly" event or log and return instead of acting, so
 * calls made before the activity exists are dropped rather than queued.
 */
public class DA2Activity extends org.cocos2dx.lib.Cocos2dxActivity{
    /**
     * Static so removeSplashscreen can reach it without an instance. Set by addSplashscreen and
     * removed from mainLayout by removeSplashscreen.
     */
    public static FrameLayout splashScreenView;
    /**
     * Content frame that the splash is added to. addSplashscreen must run before
     * removeSplashscreen, because the removal dereferences this field.
     */
    private static FrameLayout mainLayout;
    private FrameLayout.LayoutParams m_bannerParam = null;
    private FrameLayout m_appLayout = null;
    private RelativeLayout.LayoutParams m_relBannerParam = null;
    private RelativeLayout m_relAppLayout = null;
    /**
     * Bottom-anchored, full-width container created in onCreate and laid over the game view with
     * addContentView.
     */
    private FrameLayout m_AdBannerContainer = null;
    /**
     * Keeps setupMainWindowDisplayMode from attaching the visibility listener again on every
     * onResume.
     */
    private boolean m_isWindowChangeListenerSetup = false;
    /**
     * Created in onStart. onWindowFocusChanged creates it if it is still null, then uses it to run
     * init_view_settings 500 ms after focus returns.
     */
    private Handler mHandler;
    /**
     * Posted with a delay by onWindowFocusChanged so the immersive layout is applied a second time
     * after the window settles.
     */
    private Runnable init_view_settings = new Runnable() {
        @Override
        public void run() {
            initDefaultLayout();
        }
    };
    /**
     * Built once in onCreate with pending purchases enabled and handlePurchasesUpdated as its
     * purchase listener. Every billing call in this class goes through this client.
     */
    private BillingClient billingClient;

    /**
     * Shared generator, created on first use by either random helper below.
     */
    private static SecureRandom m_rnd = null;

    /**
     * Returns a uniform value from 0 up to 0x3FFFFFFF exclusive, so at most 1073741822, which
     * always fits in a non-negative int.
     */
    private static int getRndHalfInt(){
        if(m_rnd==null){
            m_rnd = new SecureRandom();
        }

        return m_rnd.nextInt(0x3FFFFFFF);
    }

    /**
     * nextInt(0xFF) yields 0 to 254. Subtracting 0x80 shifts that to -128 to 126, and the byte
     * cast keeps the same value. For example, a draw of 200 gives 72 and a draw of 0 gives -128.
     */
    private static int getRndSaltyByte(int range){
        if(m_rnd==null){
            m_rnd = new SecureRandom();
        }

        int ib = m_rnd.nextInt(0xFF);
        ib -= 0x80;
        return (byte) ib;
    }

    /**
     * Takes a View parameter so it matches the shape of an onClick handler. It throws an unchecked
     * exception on every call.
     */
    public void forceCrash(View view) {
        throw new RuntimeException("This is a crash");
    }

    private static boolean m_hasCompletedInitialGoogleServicesCheck = false;
    private static boolean m_hasGoogleServicesInstalled = false;
    private static boolean m_warnedOnceAboutGooglePlayInstall = false;

    /**
     * Filled in onCreate from Settings.Secure. It is passed as the second argument of
     * nativeSetIdentity and returned by getPlatformDeviceIdentity, and it stays null until
     * onCreate has run.
     */
    private static String ANDROID_ID = null;
    private static String USER_ID = null;
    /**
     * Cached result of the host-name probe in OnlineCheckTask. Once it is true, isConnected stops
     * probing. It is written only while s_onlineCheckLock is held.
     */
    private static boolean m_isAllowingOnlineActivities = false;
    Map mAlertsShown = new HashMap();
    private PitBoss m_pitBoss;
    /**
     * Forwards banner-loaded events from the ad layer to native code. The interstitial callback
     * does nothing.
     */
    private IAdNetworkEventListener genericAdMinionAdEventListener;

    /**
     * Runs before onCreate. Field initializers have already executed at this point, so PitBoss
     * receives the first subComponentLogListener object. Reassigning that field in onCreate does
     * not change the reference handed over here.
     */
    public DA2Activity(){
        super();

        m_pitBoss = PitBoss.getInstance();

        PitBoss.nativeInitSession();

        genericAdMinionAdEventListener = new IAdNetworkEventListener() {
            @Override
            public void onBannerAdLoaded(int width, int height) {
                DA2Activity.nativeNotifyAdBannerLoaded();
            }

            @Override
            public void onInterstitialAdLoaded() {

            }
        };
        m_pitBoss.setAdEventListener(genericAdMinionAdEventListener);
        m_pitBoss.setLogListener( subComponentLogListener );

        // Map behind the analytics section helpers. It is created per instance.
        m_analyticsAttributeMap =  new HashMap();

        // Static list that is recreated for each new instance. updateWithAppConfig calls clear()
        // on it, so that method depends on an instance having been constructed first.
        s_AllowedRewardedVideoSources= new ArrayList();
    }

    /**
     * Reads the current external player XID back from native code and stores it statically.
     * Crashlytics gets it as the user id only when it is non-empty and the API level is 16 or
     * higher.
     */
    private void updateGlobalsWithCurrentIdentities(){
        s_ExternalPlayerIdXid = nativeGetExternalPlayerIdentityXid();
        if (s_ExternalPlayerIdXid!=null && s_ExternalPlayerIdXid.length()>0 && Build.VERSION.SDK_INT >= 16) {
            FirebaseCrashlytics.getInstance().setUserId(s_ExternalPlayerIdXid);
        }
    }

    /**
     * Produces "Bundle{ key => value; ... }Bundle" and returns null for a null bundle. For
     * example, a bundle holding a=1 renders as "Bundle{ a => 1; }Bundle".
     */
    public static String bundle2string(Bundle bundle) {
        if(bundle == null) {
            return null;
        }
        String string = "Bundle{";
        for(String key : bundle.keySet()) {
            string += " " + key + " => " + bundle.get(key) + ";";
        }
        string += " }Bundle";
        return string;
    }

    /**
     * Static, so the splash is shown once per process and not once per activity instance. onStart
     * calls addSplashscreen every time, but after the first run it returns immediately.
     */
    private static boolean isStarting = true;


    /**
     * Posts to the main looper so it can be called from any thread, including native threads,
     * without touching views off the UI thread.
     */
    public static void removeSplashscreen() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mainLayout.removeView(splashScreenView);
            }
        });
    }

    /**
     * Scales the logo box by the ratio of screen height to an 840-pixel reference. For a
     * 1680-pixel screen the ratio is 2.0, so the logo is 830 tall, the top padding is 180 and the
     * bottom padding is 1680-830-180=670. CENTER_INSIDE then fits the drawable in the remaining
     * band.
     */
    public void onShowDefaultView(FrameLayout layout, int screenWidth, int screenHeight) {
        int referenceHeight = 840;
        int referenceLogoHeight = 415;
        int referencePaddingTop = 90;

        float layoutWidthRatio = screenHeight / (float) referenceHeight;

        int logoHeight = (int)(referenceLogoHeight * layoutWidthRatio);
        int paddingTop = (int)(referencePaddingTop * layoutWidthRatio);
        try {
            ImageView logo = new ImageView(this);
            // getIdentifier returns 0 when the drawable is absent. getDrawable(0) then throws, and
            // the catch below logs the error, leaving the splash as a plain black frame.
            int id = getResources().getIdentifier("selvilia_splash_logo", "drawable", getPackageName());
            logo.setImageDrawable(getResources().getDrawable(id));
            logo.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenHeight));
            logo.setPadding(0, paddingTop, 0, screenHeight - logoHeight - paddingTop);
            logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            logo.setBackgroundColor(Color.WHITE);

            layout.addView(logo);
        } catch (Exception exception) {
            Log.e("MMC",exception.getMessage(),exception);
        }
    }

    /**
     * Does nothing after its first successful run in the process. It covers the content view with
     * a full-screen black frame and then draws the logo into it.
     */
    public void addSplashscreen() {
        if(!isStarting)
        {
            return;
        }

        DisplayMetrics realSize = new DisplayMetrics();
        // On API 17 and above, real metrics include the system-bar area, so the splash covers the
        // whole physical screen. Older devices fall back to the app display metrics.
        if (Build.VERSION.SDK_INT >= 17) {
            WindowManager windowManager = this.getWindowManager();
            windowManager.getDefaultDisplay().getRealMetrics(realSize);
        } else {
            realSize = getContext().getResources().getDisplayMetrics();
        }

        int screenHeight = realSize.heightPixels;
        int screenWidth = realSize.widthPixels;

        splashScreenView = new FrameLayout(this);
        splashScreenView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeight));
        splashScreenView.setPadding(0,0,0,0);
        splashScreenView.setBackgroundColor(Color.BLACK);

        // The splash is added last to the content frame, so it draws above the game view until
        // removeSplashscreen takes it out.
        mainLayout = findViewById(android.R.id.content);
        mainLayout.addView(splashScreenView);

        onShowDefaultView(splashScreenView, screenWidth, screenHeight);

        isStarting = false;
    }

    /**
     * First logging listener, handed to PitBoss in the constructor. It routes every overload to
     * LoggingUtility, and each overload passes false for the toast argument.
     */
    private ILogListener subComponentLogListener = new ILogListener() {
        @Override
        public void onLogMessage(LogSeverity severity, String message) {
            LoggingUtility.logMessage("MMC", severity, message, null, false, DA2Activity.this);
        }

        @Override
        public void onLogMessage(String tag, LogSeverity severity, String message, Throwable error) {
            LoggingUtility.logMessage(tag, severity, message, error, false, DA2Activity.this);
        }

        @Override
        public void onLogMessage(String tag, LogSeverity severity, String message, boolean shouldShowToast) {
            LoggingUtility.logMessage(tag, severity, message, null, false, DA2Activity.this);
        }
    };
    /**
     * Builds the tag as "MMC" or "MMC.<tag>". For example, tag "Ads" gives "MMC.Ads", and the
     * second listener's two-argument overload passes "MMC", giving "MMC.MMC". An error appends its
     * message and stack trace. The toast is shown before logging. Severities other than DEBUG,
     * ERROR and WARNING go to info.
     */
    private void logMessage(String tag, @NonNull ILogListener.LogSeverity severity, String message, Throwable error, boolean shouldShowToast) {
        String logTag = "MMC";
        if (tag != null && !tag.isEmpty()) {
            logTag += ("." + tag);
        }

        if(error!=null) {
            message += " [Error Message: " + error.getMessage() + "]\n" + Log.getStackTraceString(error);
        }

        if (shouldShowToast) {
            showToast(message);
        }

        switch (severity) {
            case DEBUG:
                Log.d(logTag, message);
                break;
            case ERROR:
                Log.e(logTag, message);
                break;
            case WARNING:
                Log.w(logTag, message);
                break;
            default:
                Log.i(logTag, message);
                break;
        }
    }

    /**
     * Order matters here. The purchase-intent store, the banner container, the restored config and
     * the native activity and asset handles are all set up before nativeOnActivityCreated, which
     * runs last so native code sees a fully prepared activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Main.Start(this);
        Log.d("MMC","details=" + bundle2string(savedInstanceState));
        super.onCreate(savedInstanceState);
        m_pitBoss.onCreate(this, savedInstanceState);

        // Later purchase handlers and logStoredPurchaseIntents dereference this store, so they
        // rely on onCreate having run. Store errors are only logged.
        _purchaseIntentDataStore = new PurchaseIntentDataStore(getContext(), new PurchaseIntentDataStore.IErrorHandler() {
            @Override
            public void onError(String message) {
                Log.e("MMC", message);
            }

            @Override
            public void handleJsonSerializationError(JSONException error) {
                Log.e("MMC", "Error serializing purchase intent data.", error);
            }
        });

        logStoredPurchaseIntents("onCreate()");

        // The banner container matches the parent's width, wraps its content's height and uses
        // BOTTOM gravity, so banners sit along the bottom edge over the game surface.
        FrameLayout adBannerContainer = new FrameLayout(this);
        FrameLayout.LayoutParams adBannerContainerLayoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

        adBannerContainer.setLayoutParams(adBannerContainerLayoutParams);
        this.addContentView(adBannerContainer, adBannerContainerLayoutParams);
        m_AdBannerContainer = adBannerContainer;
        m_AdBannerContainer.setVisibility(View.VISIBLE);

        // Restores the rewarded-time value before native code is attached, so the native side
        // never sees the default 0 when a saved value exists.
        restoreConfigSettingsFromPreferences();

        nativeSetActivity(this);
        nativeSetAssetManager(getAssets());

        // Deep-link handling runs only here, at creation. A URI whose last path segment is exactly
        // "login" has its "email" and "code" query values passed to nativeLogin. The code is kept
        // out of the log line.
        try {
            Intent intent = getIntent();
            String action = intent.getAction();
            Log.d("MMC", String.format("onCreate INTENT ACTION: %s", action));

            Uri uri_incoming = intent.getData();
            if (uri_incoming == null) {
                Log.d("MMC", "onCreate INTENT DATA IS NULL");
                bundle2string(intent.getExtras());
            } else {
                Log.d("MMC", String.format("onCreate PARSED URI: %s", uri_incoming.toString()));
                String lastPathSegment = uri_incoming.getLastPathSegment();
                if(lastPathSegment!=null){
                    if(lastPathSegment.equals("login")){
                        UrlQuerySanitizer querySanitizer = new UrlQuerySanitizer(uri_incoming.toString());
                        String email = querySanitizer.getValue("email");
                        String loginCode = querySanitizer.getValue("code");
                        Log.d( "MMC", String.format( "onCreate Parsed from Uri: email='%s' code=<redacted>", email ) );
                        nativeLogin(email, loginCode);
                    }
                }

            }

        } catch (Exception exception) {
            Log.e("MMC", "Error handing intent.", exception);
            reportStaticNonFatalException(exception);
        }


        // Must be read before updateGlobalsWithCurrentIdentities and before any nativeSetIdentity
        // call, which sends it to native code.
        ANDROID_ID = Settings.Secure.getString( getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        updateGlobalsWithCurrentIdentities();
        // Flushes pending crash reports and logs APP_OPEN with a "success" value of PASS or FAIL.
        // Any exception inside is reported as non-fatal and startup continues.
        if(Build.VERSION.SDK_INT >= 16){
            try {
                FirebaseCrashlytics.getInstance().sendUnsentReports();

                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

                Bundle analytics_bundle = new Bundle();
                analytics_bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "FirebaseInit");
                if(mFirebaseAnalytics==null) {
                    analytics_bundle.putString("success", "FAIL");
                }else{
                    analytics_bundle.putString("success", "PASS");
                }
               mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, analytics_bundle);

            }catch (Exception ex){
                reportNonFatalException(ex);
            }
        }
        else {
            Log.e("MMC", "Firebase Analytics not available on this device. (API < 16)");
        }

        try {
            ZYWebView.setActivity(this);
        } catch (Exception exception){
            reportNonFatalException(exception);
        }

        // Keeps a second analytics handle. Only debuggable builds log the
        // "app_initialization_debug" event and the device id.
        try{
            if(Build.VERSION.SDK_INT >= 16){
                analytics = FirebaseAnalytics.getInstance(this);
                if ( (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                {
                    Bundle analytics_bundle = new Bundle();
                    analytics_bundle.putString("init_status", "success");
                    analytics.logEvent("app_initialization_debug", analytics_bundle);

                    Log.d("MMC", "app_initialization_debug: init_status = success");
                    Log.d("MMC", String.format("ANDROID_ID: %s", ANDROID_ID == null ? "NULL" : ANDROID_ID));
                }
            }
        } catch (Exception exception) {
            reportNonFatalException(exception);
        }

        // The thread is started and then joined at once, so onCreate blocks until the thread ends.
        // Its body only writes two log lines, and its handler logs anything it throws.
        Thread initAdMinionTask = getInitAdMinionTask();
        initAdMinionTask.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(@NonNull Thread thread, @NonNull Throwable error) {
                if(error instanceof InterruptedException){
                    Log.e("MMC", "AdMinion Initialization Thread was interrupted.",error);
                }else {
                    Log.e("MMC", "AdMinion Initialization Thread threw an exception.", error);
                }
            }
        });
        initAdMinionTask.start();

        try {
            initAdMinionTask.join();
        } catch (InterruptedException error) {
            Log.e("MMC", "AdMinion Initialization Thread was interrupted.",error);
        }

        // From here on the field routes to logMessage, which honours shouldShowToast. Only code
        // that reads the field after this point sees the new listener.
        subComponentLogListener = new ILogListener() {
            @Override
            public void onLogMessage(LogSeverity severity, String message) {
                logMessage("MMC", severity,  message, null, false);
            }

            @Override
            public void onLogMessage(String tag, LogSeverity severity, String message, Throwable error) {
                logMessage(tag, severity, message, error, false);
            }

            @Override
            public void onLogMessage(String tag, LogSeverity severity, String message, boolean shouldShowToast) {
                logMessage(tag, severity, message, null, shouldShowToast);
            }
        };

        // If building the client or starting the connection throws, the error is reported as
        // non-fatal and creation continues without billing setup.
        try {
            billingClient =
                    BillingClient.newBuilder(this)
                            .enablePendingPurchases()
                            .setListener(new PurchasesUpdatedListener() {
                                @Override
                                public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
                                    handlePurchasesUpdated(billingResult, purchases);
                                }
                            })
                            .build();
            connectToGooglePlayBilling();
        }catch (Exception exception){
            reportNonFatalException(exception);
        }

        nativeOnActivityCreated(this, savedInstanceState);
        Log.d("MMC", "DA2Activity.onCreate(...) has completed.");
    }

    /**
     * Returns a named but unstarted thread. The caller attaches the exception handler, starts the
     * thread and joins it.
     */
    @NonNull
    private static Thread getInitAdMinionTask() {
        Thread initAdMinionTask = new Thread(()->{
            try {
                Log.i("MMC", "Initializing AdMinion subsystem...");
                Log.i("MMC", "AdMinion subsystem initialized.");
            }catch (Exception error){
                Log.e("MMC", "Failed to initialize AdMinion subsystem.", error);
            }
        });

        initAdMinionTask.setName("AdMinion Initialization Thread");
        return initAdMinionTask;
    }

    /**
     * Reads the rewarded-time config from this activity's private preferences. The key is
     * "com.selvilia.mmc.config" + "rt", that is "com.selvilia.mmc.configrt", and it must
     * match the key written in updateWithAppConfig. Defaults to 0 when the key is absent.
     */
    private void restoreConfigSettingsFromPreferences(){
        try {
            s_config_rt = getPreferences(Context.MODE_PRIVATE).getInt("com.selvilia.mmc.config"+s_ConfigKey_RewardedVideoTimeAward, 0);

            // The restored value is logged only in debuggable builds.
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                Log.d("MMC", String.format("DEBUG: restoreConfigSettingsFromPreferences::rt::%d", s_config_rt));
            }
            Log.i("MMC", "settings restore completed");
        }catch (Exception exception){
            // On failure s_config_rt keeps its previous value, which is 0 on a fresh process.
            reportEvent("Anomaly", "SettingsRestoreFailure");
            reportNonFatalException(exception);
        }
    }

    /**
     * Logs the event name and forwards the event to AnswersLogUtility. If that throws, the
     * exception is reported. A debuggable build with a live context also shows a toast, and when
     * there is no context the error is only logged.
     */
    public static void reportEvent(String eventName, String details){
        Log.d("MMC", String.format("Report Event called: EventName=\"%s\"",eventName));

        try {
            AnswersLogUtility.logEvent(eventName, details);
        } catch (Exception exAnswers){
            reportStaticNonFatalException(exAnswers);

            Context context = getContext();
            if(context!=null) {
                if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    Log.e("MMC", String.format("Error reporting event: %s", eventName),exAnswers);
                    showToast(getContext(), "Error reporting event: " + eventName);
                }
            }else{
                Log.e("MMC", String.format("Error reporting reporting event (:/) : %s", eventName),exAnswers);
            }
        }
    }

    /**
     * Attaches the listener once, on API 16 and above, so every system-UI visibility change
     * re-applies initDefaultLayout. The flag is set even on older APIs, so the setup is not
     * retried.
     */
    private void setupMainWindowDisplayMode(){
        if(!m_isWindowChangeListenerSetup) {
            if (Build.VERSION.SDK_INT > 15) {
                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        initDefaultLayout();
                    }
                });
            }
            m_isWindowChangeListenerSetup = true;
        }
    }

    /**
     * Applies keyguard flags and then one of three UI bands. Below API 16 only the navigation bar
     * is hidden. API 16 to 18 adds a stable, fullscreen layout. API 19 and above adds
     * IMMERSIVE_STICKY, so bars swiped into view hide again by themselves. It is called from
     * onStart, onResume, focus changes and the visibility listener.
     */
    private void initDefaultLayout() {
        //show over keyguard
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        //dismiss keyguard
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        if (Build.VERSION.SDK_INT < 16) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        } else if (Build.VERSION.SDK_INT < 19) {
            //for new api versions.
            getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN);


        } else {
            // Here is your functionality for the newer API versions.
            getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Invalidating the menu makes the framework call onPrepareOptionsMenu, which returns
        // false, so no options menu is displayed.
        this.invalidateOptionsMenu();
    }

    /**
     * Returning false keeps the options menu from being shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Last session state reported by sessionRequestCompleted, used to detect a transition.
     */
    private boolean m_isSessionEstablished;
    /**
     * Alerts only on a change from established to not established, and only in debuggable builds.
     * For example, true then false alerts, while false then false does not. The new state is
     * stored in every case.
     */
    void trySessionRequestedCompletedSetup(boolean isSessionEstablished){
        if(!isSessionEstablished && m_isSessionEstablished){
            int flags = getApplicationInfo().flags;
            boolean isDebuggable = ( 0 != (flags & ApplicationInfo.FLAG_DEBUGGABLE) );
            if(isDebuggable) {
                alert("The current session has been invalidated.");
            }
        }

        m_isSessionEstablished = isSessionEstablished;
    }

    /**
     * When called off the main thread, it re-posts itself through runOnUiThread, so
     * trySessionRequestedCompletedSetup always runs on the UI thread. With no activity the call is
     * dropped silently.
     */
    static void sessionRequestCompleted(boolean isSessionEstablished){
        DA2Activity activity = (DA2Activity) getContext();
        if(activity!=null) {
            boolean isOnMainThread = Looper.myLooper() == Looper.getMainLooper();
            if (isOnMainThread) {
                activity.trySessionRequestedCompletedSetup(isSessionEstablished);
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sessionRequestCompleted(isSessionEstablished);
                    }
                });
            }
        }

    }

    /**
     * Logs with a "**** DA2 Error:" prefix and shows the message in a dialog prefixed "Error: ".
     */
    void complain(String message) {
        Log.e("MMC", "**** DA2 Error: " + message);
        alert("Error: " + message);
    }
    /**
     * Always goes through runOnUiThread, which runs the work at once when already on the UI
     * thread. The OK button has a null listener, so it only dismisses. Failures while building or
     * showing the dialog are reported and logged.
     */
    void alert(final String message) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder bld = new AlertDialog.Builder(getContext());
                    bld.setMessage(message);
                    bld.setNeutralButton("OK", null);
                    bld.setIcon( ContextCompat.getDrawable(getContext(), R.drawable.mmc_ic_stat_name) );
                    bld.create().show();
                }catch (Exception exUiThrd) {
                    reportNonFatalException(exUiThrd);
                    Log.e("MMC",String.format("Error showing alert(\"%s\") caused by: \"%s\"", message,exUiThrd.getMessage()));
                }
            }
        });
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // TestCpp should create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }

    /**
     * The native methods below are bound to the cocos2dcpp library, which this class's static
     * initializer loads when the class is initialized, before any of them can be called.
     */
    public static native String nativeGetClaimedIdentity();
    public static native void nativeSetIdentity(String xid, String tid);

    private static native void nativeSetLocalizedPrice(String productId,String localizedPrice);

    private static native void nativeInitSession();

    public static native void nativeOnActivityCreated(Activity activity, Bundle savedInstanceState);
    private static native void nativeOnActivityStarted(Activity activity);
    private static native void nativeOnActivityResumed(Activity activity);
    private static native void nativeOnActivityPaused(Activity activity);
    private static native void nativeOnActivityPausedDueToScreenLock();
    private static native void nativeOnActivityStopped(Activity activity);
    private static native void nativeOnActivityDestroyed(Activity activity);
    private static native void nativeOnActivitySaveInstanceState(Activity activity, Bundle outState);
    private static native void nativeOnActivityWillStop(Activity activity);
    public static native void nativeOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    private static native void nativeSetAssetManager(AssetManager assetManager);
    private static native void nativeSetActivity(Activity ctxActivity);

    private static native void nativeLogin(String email, String loginCode);

    private static native String nativeGetExternalPlayerIdentityXid();

    private static native void nativeNotifyAdBannerLoaded();

    /**
     * Callers in this class pass the purchase intent's source and target XIDs in the last two
     * positions.
     */
    private static native void nativeVerifyPurchase(@NonNull String purchasingApplicationPackageName,
                                                    @NonNull String productId,
                                                    @NonNull String purchaseToken,
                                                    @NonNull String salesOrderReferenceId,
                                                    @NonNull String tempId);
    private static native void nativeRemovePurchaseIntent(@NonNull String productId,
                                                          @NonNull String purchasingXid,
                                                          @NonNull String temporaryIdentifier);
    private static native void nativeAddPurchaseIntent(@NonNull String productId,
                                                       @NonNull String purchasingXid,
                                                       @NonNull String temporaryIdentifier);
    /**
     * In this class the check is called with a purchase token, while the add and remove calls
     * below are called with product ids.
     */
    private static native boolean nativeIsVerifyPendingPurchaseStateBlocked(String purchaseToken);
    private static native void nativeAddPendingPurchaseStateBlock(String purchaseToken);
    private static native void nativeRemovePendingPurchaseStateBlock(String purchaseToken);
    private static native void nativeRewardedAdClosed();
    private static native void nativeRewardedAdReset();
    private static native void nativeRewardedAdCompleted();
    private static native void nativeResetInterstitial(Activity activity);

    /**
     * Returns "?.?.?" when there is no activity or the package lookup fails. Otherwise it returns
     * the manifest versionName.
     */
    public static String getApplicationVersionName(){
        Activity context = (DA2Activity) getContext();
        if(context==null){ return "?.?.?"; }

        PackageManager manager = context.getPackageManager();
        String packageName = context.getPackageName();
        String versionName = "?.?.?";

        try {
            versionName = manager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Returns the version code as a decimal string, for example 42 becomes "42", and returns "?"
     * when there is no activity or the lookup fails.
     */
    public static String getApplicationVersionCode(){
        Activity context = (DA2Activity) getContext();
        if(context==null){ return "?"; }

        PackageManager manager = context.getPackageManager();
        String packageName = context.getPackageName();
        int versionCodeInt = -1;

        try {
            versionCodeInt = manager.getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "?";
        }

        return String.format("%d", versionCodeInt);
    }

    /**
     * True only if the package manager finds the package. A missing activity or an unknown package
     * both give false.
     */
    public static boolean isAppInstalled(String packageName) {
        Activity context = (DA2Activity) getContext();
        if(context==null){ return false; }

        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore if not installed, installed is already false
        }
        return installed;
    }

    /**
     * Rewarded-video network ids in ascending "wo" order. It is filled by updateWithAppConfig and
     * emptied when the config is "{}".
     */
    private static List s_AllowedRewardedVideoSources;
    /**
     * Rewarded-time value. It is restored from preferences in onCreate and overwritten by
     * updateWithAppConfig when the config has "rt".
     */
    private static int s_config_rt = 0;

    /**
     * Opens the URI with an ACTION_VIEW intent through the SafeDK wrapper below. Nothing happens
     * when there is no context.
     */
    public static void openUri(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));

        if(getContext()!=null){
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(getContext(), intent);
        }
    }

    /**
     * Off the main thread it re-posts itself, so trySetIdentity always runs on the UI thread. With
     * no activity it reports an anomaly event.
     */
    public static void setIdentity(String xid) {
        DA2Activity activity = (DA2Activity) getContext();
        if (activity!=null){
            if(Looper.myLooper() == Looper.getMainLooper()) {
                activity.trySetIdentity(xid);
            }
            else{
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setIdentity(xid);
                    }
                });
            }
        }else{
            reportEvent("Anomaly", String.format("ActivityNull%ssetIdentity", AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN));
        }
    }

    /**
     * Stores the XID, sends it to native code together with ANDROID_ID, and then reads the native
     * XID back so Crashlytics gets whatever native code now reports.
     */
    private void trySetIdentity(String xid){
        USER_ID = xid;
        nativeSetIdentity(xid, ANDROID_ID);
        updateGlobalsWithCurrentIdentities();
    }

    public static String getOsVersion(){
        return Build.VERSION.RELEASE;
    }
    /**
     * Parses only the major Android version. For example, "4.4.2" gives 4 and returns true, "10"
     * gives 10 and returns false, and a non-numeric release makes parseInt throw, which returns
     * true. A result of true means major version below 5 or an unparsable version.
     */
    static public boolean allowFullUtf8InJniCalls(){
        try{
            boolean returnValue = true;

            String osVersionAsString = Build.VERSION.RELEASE;
            String[] subVer = osVersionAsString.split("\\.");
            int[] osVerAsInt = new int[subVer.length];

            if(subVer.length>0){
                osVerAsInt[0] = Integer.parseInt(subVer[0]);
                if(osVerAsInt[0]>=5){
                    returnValue = false;
                }
            }

            return returnValue;
        }catch (NumberFormatException exp){
            return true;
        }
    }

    /**
     * Only writes the throwable to the error log. Nothing is rethrown.
     */
    protected void reportNonFatalException(Throwable ex){
        Log.e("MMC",ex.getMessage(),ex);
    }
    protected static void reportStaticNonFatalException(Throwable ex){
        Log.e("MMC",ex.getMessage(),ex);
    }
    /**
     * Last known external player XID. It is set by the native update callback and by
     * updateGlobalsWithCurrentIdentities, and purchaseItem compares it with the live native value.
     */
    protected static String s_ExternalPlayerIdXid = "";
    static {
        System.loadLibrary("cocos2dcpp");
        m_hasCompletedInitialGoogleServicesCheck = false;
        m_hasGoogleServicesInstalled = false;
        m_warnedOnceAboutGooglePlayInstall = false;
        s_ExternalPlayerIdXid = "";
    }
    /**
     * Persists purchase intents by product id across restarts. It is created in onCreate and shut
     * down in onDestroy.
     */
    private PurchaseIntentDataStore _purchaseIntentDataStore;
    private FirebaseAnalytics analytics;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Forwards to tryPrepareRewardedAd on the UI thread, running directly when already there. Any
     * exception is reported as non-fatal.
     */
    public static void prepareRewardedAd() {
        try {
            DA2Activity activity = (DA2Activity) getContext();
            if (activity!=null) {
                boolean isOnMainThread= Looper.myLooper() == Looper.getMainLooper();
                if(isOnMainThread)
                {
                    activity.tryPrepareRewardedAd();
                }
                else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.tryPrepareRewardedAd();
                        }
                    });
                }
            }
        } catch (Exception ex){
            reportStaticNonFatalException(ex);
        }
    }

    /**
     * Null or empty input is ignored. "{}" empties the source list and leaves "rt" untouched. A
     * missing or empty "rv" array leaves the list as it was. The list is cleared only after every
     * node has parsed, so a node without an int "wo" or a string "id" throws JSONException, which
     * leaves the list unchanged and skips "rt" as well.
     */
    public static void updateWithAppConfig(String configJsonData) {

        if(configJsonData==null || configJsonData.length()==0) return;

        if(configJsonData.equalsIgnoreCase("{}")){
            s_AllowedRewardedVideoSources.clear();
            return;
        }

        try {
            Activity context = (DA2Activity) getContext();
            JSONTokener tokener = new JSONTokener(configJsonData);

            JSONObject rootObject = (JSONObject)tokener.nextValue();

            if(rootObject==null){
                reportEvent("Config JSON Object Null", "updateWithAppConfig");
            }else{
                // Without an "rv" array the source list is left as it is and "rt" is still applied.
                JSONArray rvAssignments = rootObject.optJSONArray( "rv" );

                if(rvAssignments!=null){
                    if(rvAssignments.length()>0){
                        List rvNodes = new ArrayList();

                        for(int i=0; i<rvAssignments.length(); i++){
                            JSONObject rvNode = rvAssignments.getJSONObject(i);
                            int wo = rvNode.getInt("wo");
                            String networkId = rvNode.getString("id");

                            if(networkId!=null){
                                RewardedVideoNetworkWaterfallNode waterfallNode = new RewardedVideoNetworkWaterfallNode();

                                waterfallNode.waterfallOrder = wo;
                                waterfallNode.id = networkId;
                                rvNodes.add(waterfallNode);
                            }
                        }

                        s_AllowedRewardedVideoSources.clear();
                        debugPrintRvNodes( rvNodes, "PreSort");
                        // Collections.sort is stable, so nodes with equal "wo" keep their input
                        // order. For example, [{wo:2,id:b},{wo:1,id:a},{wo:1,id:c}] becomes a, c,
                        // b.
                        Collections.sort(rvNodes);
                        debugPrintRvNodes( rvNodes, "PostSort");
                        for(int i=0; i<rvNodes.size(); i++){
                            s_AllowedRewardedVideoSources.add(((RewardedVideoNetworkWaterfallNode)rvNodes.get(i)).id);
                        }
                    }
                }

                if(rootObject.has(s_ConfigKey_RewardedVideoTimeAward)){
                    // Value Save:
                    s_config_rt = rootObject.getInt(s_ConfigKey_RewardedVideoTimeAward);

                    if(context==null){
                        reportEvent("Activity Not Found", "ParseRewardedTimeSettingFromConfig");
                    }else{
                        final SharedPreferences sharedPreferences = context.getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Uses the same preference key that restoreConfigSettingsFromPreferences
                        // reads, so the value survives a restart. apply() writes asynchronously.
                        editor.putInt("com.selvilia.mmc.config"+s_ConfigKey_RewardedVideoTimeAward, s_config_rt);
                        editor.apply();
                        Log.d("MMC","Rewarded Time Value Saved: "+s_ConfigKey_RewardedVideoTimeAward);
                    }

                }
            }

        } catch (JSONException e) {
            reportStaticNonFatalException(e);
        }
    }

    /**
     * Ordered by waterfallOrder ascending. Explicit comparisons avoid the overflow that
     * subtracting extreme int values could cause.
     */
    private static class RewardedVideoNetworkWaterfallNode implements Comparable<RewardedVideoNetworkWaterfallNode> {
        public int waterfallOrder = 0; // start at 0
        public String id;

        public int compareTo(@NonNull RewardedVideoNetworkWaterfallNode other)
        {
            if(waterfallOrder == other.waterfallOrder) {
                return 0;
            }
            else if(waterfallOrder < other.waterfallOrder) {
                return -1;
            }
            else{
                return 1;
            }
        }
    }

    /**
     * Logs the node list only in debuggable builds, after the given label.
     */
    private static void debugPrintRvNodes(List nodes, String label){
        Context context = getContext();

        if(context!=null){
            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                Log.d("MMC",String.format("RV NODES: %s",label));
                for(int i=0; i<nodes.size(); i++){
                    Log.d("MMC",String.format("node index: %d wo:%d id:%s",i,((RewardedVideoNetworkWaterfallNode)nodes.get(i)).waterfallOrder, ((RewardedVideoNetworkWaterfallNode)nodes.get(i)).id));
                }
            }
        }
    }

    /**
     * Serves both as the JSON key in the app config and as the suffix of the preference key.
     */
    private static String s_ConfigKey_RewardedVideoTimeAward = "rt";
    /**
     * Returns false unconditionally.
     */
    public static boolean isGooglePlayServicesAvailable() {
        return false;
    }
    /**
     * With no activity it reports an anomaly event. Any exception is logged and reported as
     * non-fatal.
     */
    public static void showRewardedAd(){
        try {
            Activity activity = (DA2Activity) getContext();

            if (activity!=null) {
                boolean isOnMainThread = Looper.myLooper() == Looper.getMainLooper();
                if(!isOnMainThread){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }else{
                reportEvent("Anomaly", String.format("ActivityNull%sshowRewardedAd", AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN));
            }
        } catch (Exception ex){
            Log.e("MMC","showRewardedAd() call failed: "+ex.getMessage(),ex);
            reportStaticNonFatalException(ex);
        }
    }

    /**
     * Returns false unconditionally.
     */
    public static boolean isRewardedAdReady(){
        return false;
    }

    /**
     * Stores the XID pushed from native code and then updates the Crashlytics user id through
     * UpdateCustomParameters.
     */
    public static void jniOnExternalPlayerIdXidUpdated(String xid) {
        s_ExternalPlayerIdXid = xid;
        UpdateCustomParameters(xid);
    }

    /**
     * A null or empty id makes it fetch the XID from native code and store it. Crashlytics is
     * updated only when the stored XID is non-empty, and failures there are swallowed.
     */
    private static void UpdateCustomParameters(String id){
        if(id==null||id.isEmpty()){
            id = nativeGetExternalPlayerIdentityXid();
            s_ExternalPlayerIdXid = id;
        }

        if(s_ExternalPlayerIdXid!=null && !s_ExternalPlayerIdXid.isEmpty()) {
            try {
                if(Build.VERSION.SDK_INT >= 16){
                    FirebaseCrashlytics.getInstance().setUserId(s_ExternalPlayerIdXid);
                }
            } catch (Exception ignored){}
        }
    }
    public static boolean isTablet(Context context) {
        // A null context counts as not a tablet.
        if(context==null){
            return false;
        }

        // Both large and xlarge screen classes count as tablets.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * On the UI thread it calls PitBoss directly. Otherwise it re-posts the whole static method,
     * which then re-checks the activity on the UI thread. The hide, prepare-interstitial and
     * show-interstitial methods below follow the same pattern.
     */
    public static void showAdBanner() {
        final Activity referencedSingleton = (DA2Activity) DA2Activity.getContext();
        if (referencedSingleton!=null) {
            boolean isOnMainThread= Looper.myLooper() == Looper.getMainLooper();
            if(isOnMainThread)
            {
                PitBoss.getInstance().showBannerAd(referencedSingleton);
            }
            else {
                referencedSingleton.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAdBanner();
                    }
                });
            }
        }else{
            reportEvent("Anomaly", String.format("ActivityNull%sshowAdBanner", AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN));
        }
    }

    /**
     * Same marshalling as showAdBanner, but calls hideBannerAd. Its anomaly event is labelled
     * "removeAdBanner".
     */
    public static void hideAdNetworkBanner(){
        final Activity referencedSingleton = (DA2Activity) DA2Activity.getContext();
        if (referencedSingleton!=null) {
            boolean isOnMainThread= Looper.myLooper() == Looper.getMainLooper();
            if(isOnMainThread)
            {
                PitBoss.getInstance().hideBannerAd(referencedSingleton);
            }
            else {
                referencedSingleton.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideAdNetworkBanner();
                    }
                });
            }
        }else{
            reportEvent("Anomaly", String.format("ActivityNull%sremoveAdBanner", AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN));
        }
    }

    /**
     * Same marshalling as showAdBanner, but asks PitBoss to initialize an interstitial.
     */
    public static void prepareInterstitial() {
        final Activity referencedSingleton = (DA2Activity) DA2Activity.getContext();
        if (referencedSingleton!=null) {
            boolean isOnMainThread= Looper.myLooper() == Looper.getMainLooper();
            if(isOnMainThread)
            {
                PitBoss.getInstance().initializeInterstitialAd(referencedSingleton);
            }
            else {
                referencedSingleton.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        prepareInterstitial();
                    }
                });
            }
        }else{
            reportEvent("Anomaly", String.format("ActivityNull%sprepareInterstitial", AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN));
        }
    }

    /**
     * Same marshalling as showAdBanner, but asks PitBoss to show the interstitial.
     */
    public static void showInterstitial(){
        final Activity referencedSingleton = (DA2Activity) DA2Activity.getContext();
        if (referencedSingleton!=null) {
            boolean isOnMainThread= Looper.myLooper() == Looper.getMainLooper();
            if(isOnMainThread)
            {
                PitBoss.getInstance().showInterstitialAd(referencedSingleton);
            }
            else {
                referencedSingleton.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showInterstitial();
                    }
                });
            }
        }else{
            reportEvent("Anomaly", String.format("ActivityNull%sshowInterstitial", AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN));
        }
    }

    /**
     * With no active network it returns false without touching the cached flag. With a network and
     * the flag still false, it runs the probe on the calling thread, which can block for up to
     * 2000 ms per host tried. Once the flag is true, later calls return at once.
     */
    public static boolean isConnected(){
        if(DA2Activity.getContext() == null) {
            return false;
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager) DA2Activity.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean hasAnInternetConnection= activeNetworkInfo != null && activeNetworkInfo.isConnected();

        if(hasAnInternetConnection)
        {
            if(!m_isAllowingOnlineActivities)
            {
                // Run a single pass check to see if we can "find google"
                // This should be done this way so that we can check within the same thread.
                new OnlineCheckTask().doInBackground();
            }

            return m_isAllowingOnlineActivities;
        }
        else
        {
            return false;
        }
    }

    /**
     * doInBackground is called directly by isConnected, not through execute(). tryLock means a
     * concurrent caller skips the probe and returns whatever value the flag holds at that moment.
     */
    private static class OnlineCheckTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            if(s_onlineCheckLock.tryLock()) {
                try {
                    // Tries three host names in order and stops at the first that resolves within
                    // its 2000 ms limit. The flag ends false only if all three fail.
                    m_isAllowingOnlineActivities = canResolveNameToAddress("google.com",2000);
                    if(!m_isAllowingOnlineActivities) {
                        m_isAllowingOnlineActivities = canResolveNameToAddress("session-backend.example",2000);
                        if(!m_isAllowingOnlineActivities) {
                            m_isAllowingOnlineActivities = canResolveNameToAddress("studio-home.example",2000);
                        }
                    }
                } finally {
                    s_onlineCheckLock.unlock();
                }
            }
            return null;
        }
    }

    /**
     * Ensures only one thread probes at a time.
     */
    private static Lock s_onlineCheckLock = new ReentrantLock();
    private static boolean canResolveNameToAddress(String name){

        boolean stringAddressIsInvalid = false;

        try{
            InetAddress addr = InetAddress.getByName(name);
            if(addr.equals("")) stringAddressIsInvalid = true;
        }catch (Exception e){
            stringAddressIsInvalid = true;
        }

        return !stringAddressIsInvalid;
    }
    /**
     * Runs the lookup on a separate thread so the caller waits at most timeout ms. A timeout,
     * interruption or UnknownHostException leaves addr null and returns false. The pool is shut
     * down on return; after a timeout its thread ends once the lookup returns.
     */
    private static boolean canResolveNameToAddress(String name, int timeout){

        boolean stringAddressIsInvalid = false;
        InetAddress addr = null;

        // A fresh single-thread executor is created for each lookup, so a lookup that stalls
        // cannot delay the next probe.
        ExecutorService resolveTimeoutPool = Executors.newSingleThreadExecutor();
        try{
            Future<InetAddress> f = resolveTimeoutPool.submit(new Callable<InetAddress>() {
                @Override
                public InetAddress call() {
                    try {
                        return InetAddress.getByName(name);
                    }catch (UnknownHostException uhe) {
                        //do nothing, null addr will result...
                        return null;
                    }
                }
            });

            addr = f.get(timeout, TimeUnit.MILLISECONDS);
            f.cancel(true);

        }catch (InterruptedException | ExecutionException | TimeoutException e) {
            // Invalidate
        } finally {
            // shutdownNow interrupts the worker and releases the executor, whether the lookup
            // succeeded, failed or timed out.
            resolveTimeoutPool.shutdownNow();
        }

        if(addr == null) stringAddressIsInvalid = true;
        else if(addr.equals("")) stringAddressIsInvalid = true;
        return !stringAddressIsInvalid;
    }

    /**
     * For that request code with RESULT_OK, the account-name extra becomes the new identity
     * through trySetIdentity. Every result, matched or not, is then forwarded to native code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 3453450 && resultCode == Activity.RESULT_OK)
        {
            String xid =  data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            trySetIdentity(xid);
        }

        nativeOnActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Only the default behaviour runs here. Login deep links are parsed only in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
    }

    /**
     * Re-applies the layout at once, and on gaining focus again 500 ms later through
     * init_view_settings.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        initDefaultLayout();

        // If mHandler is null, initiate mHandler
        if (hasFocus){
            if(mHandler == null)
                mHandler = new Handler();
            mHandler.postDelayed(init_view_settings, 500);

        }
    }


    /**
     * Forwards to PitBoss and native code after super.onPause. Stored purchase intents are dumped
     * in debuggable builds.
     */
    @Override
    protected void onPause() {
        Log.d("MMC","DA2Activity.onPause() called.");
        super.onPause();
        m_pitBoss.onPause(this);

        logStoredPurchaseIntents("onPause()");

        nativeOnActivityPaused(this);


    }
    /**
     * On the UI thread it tells native code about the pause caused by the screen lock. Off the UI
     * thread it re-posts itself to that thread. With no activity it reports an anomaly and logs.
     */
    @Override
    protected void raiseScreenStateChange(){
        DA2Activity activity = (DA2Activity) getContext();
        if(activity!=null) {
            boolean isOnMainThread = Looper.myLooper() == Looper.getMainLooper();
            if (isOnMainThread) {
                nativeOnActivityPausedDueToScreenLock();
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.raiseScreenStateChange();
                    }
                });
            }
        }else{
            reportEvent("Anomaly", String.format("ActivityNull%sraiseScreenStateChange", AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN));
            Log.d("MMC","Unable to raise screen state change to main thread.");
        }
    }

    /**
     * The window mode and layout are set before super.onResume. Pending purchases are checked
     * after PitBoss resumes, and native code is notified last.
     */
    @Override
    protected void onResume() {
        Log.d("MMC","DA2Activity.onResume() called.");
        setupMainWindowDisplayMode();
        initDefaultLayout();
        super.onResume();
        m_pitBoss.onResume(this);
        logStoredPurchaseIntents("onResume()");
        checkForUnverifiedPurchasesOnResume();
        nativeOnActivityResumed(this);
        Log.d("MMC","DA2Activity.onResume() call ending.");
    }

    /**
     * Shuts down the intent store and the PitBoss session before super.onDestroy. Native code is
     * told last.
     */
    @Override
    protected void onDestroy() {
        Log.d("MMC","DA2Activity.onDestroy() called");
        destroyRewardedVideo();
        if(_purchaseIntentDataStore!=null) {
            _purchaseIntentDataStore.shutdown();
        }

        if(m_pitBoss!=null) {
            m_pitBoss.onDestroy(this);
            PitBoss.nativeCleanupSession();
        }
        super.onDestroy();
        nativeOnActivityDestroyed(this);
    }

    /**
     * Native code adds its own state to the same bundle after the framework has written its state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        nativeOnActivitySaveInstanceState(this, outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The splash is added after PitBoss starts. The handler is recreated on each start, and
     * exceptions from the layout or native start are reported instead of propagating.
     */
    @Override
    protected void onStart() {
        Log.d("MMC","DA2Activity.onStart() called");
        super.onStart();
        m_pitBoss.onStart(this);
        addSplashscreen();
        try {
            mHandler = new Handler();

            initDefaultLayout();

            nativeOnActivityStarted(this);

        }catch (Exception exHandleAndroidVersionQuirks){
            reportStaticNonFatalException(exHandleAndroidVersionQuirks);
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        m_pitBoss.onRestart(this);
        logStoredPurchaseIntents("onRestart()");
    }

    /**
     * super.onStop sits in finally because the framework requires it to run even when PitBoss or
     * native code throws.
     */
    @Override
    protected void onStop() {
        Log.d("MMC","DA2Activity.onStop() called");
        try{
            m_pitBoss.onStop(this);
            logStoredPurchaseIntents("onStop()");
            nativeOnActivityWillStop(this);
        }catch(Exception ex){
            reportNonFatalException(ex);
        }finally {
            super.onStop();
        }
    }

    /**
     * Exceptions thrown during the default back handling are reported instead of propagating.
     */
    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        }catch (Exception ex){
            reportNonFatalException(ex);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private void tryPrepareRewardedAd(){

    }

    /**
     * Finishes this activity.
     */
    private void tryRequestExit() {
        finish();
    }

    /**
     * Runs tryRequestExit on the UI thread, re-posting itself when off it. With no activity it
     * does nothing.
     */
    public static void requestExit(){
        DA2Activity activity = (DA2Activity) getContext();
        if (activity != null) {
            boolean isOnMainThread= Looper.myLooper() == Looper.getMainLooper();
            if(isOnMainThread){
                activity.tryRequestExit();
            }else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestExit();
                    }
                });
            }
        }
    }

    /**
     * The exception is thrown and caught at once, so every call ends in the complain dialog saying
     * Google Play Services are required.
     */
    private void tryRequestIdentity() {
        try {
            throw new ActivityNotFoundException();
        }catch(ActivityNotFoundException e){
            complain(String.format("Google Play Services Required to make purchases at this time. " + "Actual Error:\n%s", e.getMessage()));
        }
    }

    /**
     * Marshals to the UI thread like requestExit. With no activity it logs through
     * reportStaticLogEntry instead of reporting an event.
     */
    public static void requestIdentity(){
        DA2Activity activity = (DA2Activity) getContext();
        if (activity != null) {
            boolean isOnMainThread= Looper.myLooper() == Looper.getMainLooper();
            if(isOnMainThread){
                activity.tryRequestIdentity();
            }else{
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestIdentity();
                    }
                });
            }
        }else{
            reportStaticLogEntry(1, "DA2Activity.requestIdentity()", "Activity is null");
        }
    }

    private Map m_analyticsAttributeMap;

    /**
     * Only null is rejected here, while the end and event helpers also reject an empty tag.
     */
    public static void static_analyticsBeginSection(String tag) {
        if (tag == null) return;

        DA2Activity activity = (DA2Activity) getContext();
        if(activity!=null) {
            activity.analyticsBeginSection(tag);
        }else{
            reportEvent("Anomaly", String.format("ActivityNull%sstatic_analyticsBeginSection", AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN));
        }
    }

    public static void static_analyticsEndSection(String tag) {
        if (tag == null||tag.length()==0) return;

        DA2Activity activity = (DA2Activity) getContext();
        if(activity!=null) {
            activity.analyticsEndSection(tag);
        }else{
            reportEvent("Anomaly", String.format("ActivityNull%sstatic_analyticsEndSection", AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN));
        }
    }

    /**
     * Routes to analyticsBeginSection, so an event is handled the same way as opening a section.
     */
    public static void static_analyticsEventOccured(String tag) {
        if (tag == null||tag.length()==0) return;

        DA2Activity activity = (DA2Activity) getContext();
        if(activity!=null) {
            activity.analyticsBeginSection(tag);
        }else{
            reportEvent("Anomaly", String.format("ActivityNull%sstatic_analyticsEventOccured", AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN));
        }
    }

    /**
     * Decodes the bytes as UTF-8. It returns "UTF8_CONVERT_FAIL" only if the charset is reported
     * as unsupported.
     */
    public static String convertCStringToJniSafeString(byte[] array) {
        try {
            return new String(array, "UTF-8");
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            Log.e("MMC", "Couldn't convert the jbyteArray to UTF-8");
            return "UTF8_CONVERT_FAIL";
        }
    }
    /**
     * Null until onCreate has read the device id.
     */
    public static String getPlatformDeviceIdentity() {
        return ANDROID_ID;
    }
    public static String getPlatformOsVersion() {
        return Build.VERSION.RELEASE;
    }
    public static String getPlatformModel() {
        return Build.MODEL;
    }

    /**
     * Tries three sources in turn and reports each failure. It returns "UNKNOWN_PACKAGE" only when
     * all three throw.
     */
    public static String getAppPackageName() {
        try {
            return ForwardScoutUtility.getPackageName(getContext());
        }catch (Exception ex){
            reportStaticNonFatalException(ex);

            try{
                return getContext().getApplicationInfo().packageName;
            }catch (Exception ex1){
                reportStaticNonFatalException(ex1);

                try{
                    return getContext().getPackageName();
                }catch (Exception ex2){
                    reportStaticNonFatalException(ex2);

                }
            }
        }

        return "UNKNOWN_PACKAGE";
    }
    /**
     * Returns "" with no context. On failure it returns the exception's message, which can be
     * null.
     */
    public static String getApplicationLabel() {
        try {
            Context context = getContext();
            if(context==null){
                return "";
            }
            return ForwardScoutUtility.getAppLabel(context);
        } catch (Exception er) {
            Log.e("MMC", "getApplicationLabel Failed",er);
            reportStaticNonFatalException(er);
            return er.getMessage();
        }
    }
    /**
     * On failure it returns the exception's message instead of a signature.
     */
    public static String getPlatformSignature(){
        try {
            return ForwardScoutUtility.getSignature(getContext());
        } catch (Exception er) {
            Log.e("MMC", "Signature Check Error",er);
            reportStaticNonFatalException(er);
            return er.getMessage();
        }
    }
    /**
     * Returns the text "null" when there is no activity. On an exception it returns
     * {"error":"<message>"}.
     */
    public static String getThirdPartyConfigDiagnostic(){
        try {
            DA2Activity activity = (DA2Activity) getContext();
            if (activity!=null) {
                return activity.tryGetThirdPartyConfigDiagnostic();
            }else{
                reportEvent("Anomaly", String.format("ActivityNull%sThirdPartyConfigDiagnostic", AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN));
            }

            return "null";
        } catch (Exception er) {
            Log.e("MMC", "Third Party Diagnostic Check Error",er);
            reportStaticNonFatalException(er);
            return String.format("{\"error\":\"%s\"}",er.getMessage());
        }
    }
    /**
     * Builds an object with a single key, "isaid", set to an empty string, so the normal result is
     * {"isaid":""}.
     */
    private String tryGetThirdPartyConfigDiagnostic(){
        JSONObject jsonDiagnosticPayload = new JSONObject();

        try {
            jsonDiagnosticPayload.put("isaid", "");
        }
        catch (JSONException exReportFallbackDiagnostic)
        {
            reportNonFatalException(exReportFallbackDiagnostic);
            reportEvent("Anomaly", String.format("JsonCreation%stryGetThirdPartyConfigDiagnostic", AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN));
        }

        Log.d("MMC", jsonDiagnosticPayload.toString());
        return jsonDiagnosticPayload.toString();
    }

    /**
     * Returns "?,?,?" when there is no activity. Otherwise it returns the result of tryGetAdIds.
     */
    public static String getAdIds() {
        DA2Activity activity = (DA2Activity) getContext();
        if (activity!=null) {
            return activity.tryGetAdIds();
        }else{
            reportEvent("Anomaly", String.format("ActivityNull%sgetAdIds", AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN));
        }

        return "?,?,?";
    }
    private String tryGetAdIds(){
        String ssRwdAdId = "";

        return String.format("%s", ssRwdAdId);
    }

    /**
     * Each package check is independent, so one failure marks only its own slot. For example, if
     * the first package is installed, the second check throws and the rest are absent, the result
     * is "GH:1,FR:?,LP:0,TM:0,GK:0". With no context every slot is "?".
     */
    public static String getDirtyApps() {
        String[] dirtyApps = new String[]{
                "org.sbtools.gamehack",
                "cc.cz.madkite.freedom",
                "com.forpda.lp",
                "com.revealedtricks4u.minimilitiamods_revealedtricks4u.com",
                "com.kingroot.kinguser",
        };

        boolean gameHack= false;
        boolean freedom=false;
        boolean lpPatcher=false;
        boolean toptricksMiniMilitia=false;
        boolean kingRoot=false;
        boolean gameHackErr = false;
        boolean freedomErr = false;
        boolean lpPatcherErr = false;
        boolean topTricksErr = false;
        boolean kingRootErr = false;

        Context context = getContext();

        if (context!=null) {

            try{
                gameHack = ForwardScoutUtility.hasApp(context, dirtyApps[0]);
            }catch (Exception er){
                Log.e("MMC", "App Check Failed",er);
                reportStaticNonFatalException(er);
                gameHackErr = true;
            }
            try{
                freedom = ForwardScoutUtility.hasApp(context, dirtyApps[1]);
            }catch (Exception er){
                Log.e("MMC", "App Check Failed",er);
                reportStaticNonFatalException(er);
                freedomErr = true;
            }
            try{
                lpPatcher = ForwardScoutUtility.hasApp(context, dirtyApps[2]);
            }catch (Exception er){
                Log.e("MMC", "App Check Failed",er);
                reportStaticNonFatalException(er);
                lpPatcherErr = true;
            }
            try{
                toptricksMiniMilitia = ForwardScoutUtility.hasApp(context,dirtyApps[3]);
            }catch (Exception er){
                Log.e("MMC", "App Check Failed",er);
                reportStaticNonFatalException(er);
                topTricksErr = true;
            }
            try{
                kingRoot = ForwardScoutUtility.hasApp(context,dirtyApps[4]);
            }catch (Exception er){
                Log.e("MMC", "App Check Failed",er);
                reportStaticNonFatalException(er);
                kingRootErr = true;
            }

        } else {
            reportStaticLogEntry(0, "MMC","Context is null in app check call");
            return "GH:?,FR:?,LP:?,TM:?,GK:?";
        }
        return String.format("GH:%s,FR:%s,LP:%s,TM:%s,GK:%s",
                gameHackErr ?"?":gameHack?"1":"0",
                freedomErr ?"?":freedom?"1":"0",
                lpPatcherErr ?"?":lpPatcher?"1":"0",
                topTricksErr ?"?":toptricksMiniMilitia?"1":"0",
                kingRootErr ?"?":kingRoot?"1":"0"
        );
    }

    /**
     * A failed root check is reported and treated as not rooted.
     */
    public static boolean hasRootAccess() {
        try{
            return ForwardScoutUtility.isRooted();
        }catch (Exception exRootCheck){
            Log.e("MMC", String.format("Root Detection Failed: %s", exRootCheck.getMessage()), exRootCheck);
            reportStaticNonFatalException(exRootCheck);
            return false;
        }
    }

    /**
     * When setup ends with OK, it queries localized prices. Any other code gives a long toast and
     * a log entry. On disconnect it reconnects at once with a new listener, so the connection is
     * retried each time it drops.
     */
    private void connectToGooglePlayBilling() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d("MMC","connectToGooglePlayBilling() billingClient.startConnection()::BillingClientStateListener onBillingSetupFinished BILLING SETUP: Finished");
                int responseCode = billingResult.getResponseCode();

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("MMC","connectToGooglePlayBilling() billingClient.startConnection()::BillingClientStateListener onBillingSetupFinished BILLING SETUP: Finished OK");
                    getIapLocalizedPrices();
                } else {
                    String message = String.format(
                            Locale.US,
                            "Google Play Billing startup finished with error - Code %s (%d)",
                            getBillingResponseCodeDescription(responseCode),
                            responseCode);
                    showToast(message, Toast.LENGTH_LONG);
                    Log.e("MMC", message);
                    Log.d("MMC",String.format("connectToGooglePlayBilling() billingClient.startConnection()::BillingClientStateListener onBillingSetupFinished BILLING SETUP FAILED->Finished with code: (%d)", responseCode));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("MMC","connectToGooglePlayBilling() billingClient.startConnection()::BillingClientStateListener onBillingServiceDisconnected STATE CHANGE: DISCONNECTED");
                connectToGooglePlayBilling();
            }

            // Sends all 34 product ids as a single INAPP query. Each price that comes back is
            // passed to native code by getIapProductDetails.
            private void getIapLocalizedPrices(){
                List<String> skuList = new ArrayList<String>();
                skuList.add("com.selvilia.mmc_pass.tier1_p_c_1d");
                skuList.add("com.selvilia.mmc_pass.tier1_p_c_1w");
                skuList.add("com.selvilia.mmc_pass.tier1_p_c_2w");
                skuList.add("com.selvilia.mmc_pass.tier1_p_c_1m");
                skuList.add("com.selvilia.mmc_pass.tier1_p_c_12m");
                skuList.add("com.selvilia.mmc_pass.tier1_p_c_1y");

                skuList.add("com.selvilia.mmc_pass.tier2_p_c_1d");
                skuList.add("com.selvilia.mmc_pass.tier2_p_c_1w");
                skuList.add("com.selvilia.mmc_pass.tier2_p_c_1m");
                skuList.add("com.selvilia.mmc_pass.tier2_p_c_12m");
                skuList.add("com.selvilia.mmc_pass.tier2_p_c_1y");

                skuList.add("com.selvilia.mmc_pass.tier3_p_c_1d");
                skuList.add("com.selvilia.mmc_pass.tier3_p_c_1w");
                skuList.add("com.selvilia.mmc_pass.tier3_p_c_1m");
                skuList.add("com.selvilia.mmc_pass.tier3_p_c_12m");
                skuList.add("com.selvilia.mmc_pass.tier3_p_c_1y");

                skuList.add("com.selvilia.mmc_token.sack000_p_c_0");

                skuList.add("com.selvilia.mmc_pass.tier1_g_c_1d");
                skuList.add("com.selvilia.mmc_pass.tier1_g_c_1w");
                skuList.add("com.selvilia.mmc_pass.tier1_g_c_2w");
                skuList.add("com.selvilia.mmc_pass.tier1_g_c_1m");
                skuList.add("com.selvilia.mmc_pass.tier1_g_c_12m");
                skuList.add("com.selvilia.mmc_pass.tier1_g_c_1y");

                skuList.add("com.selvilia.mmc_pass.tier2_g_c_1d");
                skuList.add("com.selvilia.mmc_pass.tier2_g_c_1w");
                skuList.add("com.selvilia.mmc_pass.tier2_g_c_1m");
                skuList.add("com.selvilia.mmc_pass.tier2_g_c_12m");
                skuList.add("com.selvilia.mmc_pass.tier2_g_c_1y");

                skuList.add("com.selvilia.mmc_pass.tier3_g_c_1d");
                skuList.add("com.selvilia.mmc_pass.tier3_g_c_1w");
                skuList.add("com.selvilia.mmc_pass.tier3_g_c_1m");
                skuList.add("com.selvilia.mmc_pass.tier3_g_c_12m");
                skuList.add("com.selvilia.mmc_pass.tier3_g_c_1y");

                skuList.add("com.selvilia.mmc_token.sack000_g_c_0");

                getIapProductDetails(skuList);
            }
        });
    }

    /**
     * Codes not listed here, such as NETWORK_ERROR, map to "UNKNOWN_RESPONSE_CODE".
     */
    private String getBillingResponseCodeDescription(int responseCode) {
        switch(responseCode)
        {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR:return "ERROR";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:return "ITEM_NOT_OWNED";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.OK:return "OK";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:return "SERVICE_TIMEOUT";
            case BillingClient.BillingResponseCode.USER_CANCELED:return "USER_CANCELED";
        }
        return "UNKNOWN_RESPONSE_CODE";
    }

    /**
     * Runs getIapProductInformation on the UI thread, re-posting itself when off it. A missing
     * activity is logged and the request is dropped.
     */
    public static void jniRequestProductInformation(@NonNull String productId) {
        Log.d("MMC","jniRequestProductInformation(productId=\"" + productId + "\") entered.");

        DA2Activity activity = (DA2Activity) getContext();

        if(activity==null){
            Log.e("MMC", "Low level JNI failure: Activity found null in the jniRequestProductInformation() call");
            return;
        }

        if(Looper.myLooper() == Looper.getMainLooper()) {
            activity.getIapProductInformation(productId);
        }
        else {
            Log.d("MMC","JNI Marshalled call pushing jniRequestProductInformation() to main thread");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    jniRequestProductInformation(productId);
                }
            });
        }
    }
    /**
     * Wraps one product id in a list for getIapProductDetails.
     */
    private void getIapProductInformation(String lItemId){
        List<String> productIds = new ArrayList<String>();
        productIds.add(lItemId);
        getIapProductDetails(productIds);
    }
    /**
     * Queries every id as an INAPP product. A non-OK response is logged and dropped. Each INAPP
     * result with one-time offer details sends its formatted price to nativeSetLocalizedPrice.
     * Missing offer details or another product type only produce a short toast.
     */
    private void getIapProductDetails(List<String> itemIds){
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        for (String itemId : itemIds) {
            Log.d("MMC", String.format("getIapProductDetails() Product ID: %s", itemId));

            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(itemId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
        }

        // Query all of the desired products Async
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(
            queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult, List productDetailsList) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.d("MMC", "Billing Response Code Not Ok: ("+ billingResult.getResponseCode() + ") " + getBillingResponseCodeDescription(billingResult.getResponseCode()));
                            return;
                        }


                        Log.d("MMC",String.format("getProductInformation() billingClient.queryProductDetailsAsync::ProductDetailsResponseListener onProductDetailsResponse Products-> List size:%d", productDetailsList.size()));
                        for (Object productDetailObj : productDetailsList) {
                            ProductDetails productDetail = (ProductDetails)productDetailObj;
                            Log.d("MMC",String.format("getProductInformation() billingClient.queryProductDetailsAsync::ProductDetailsResponseListener Purchase-> %s",productDetail.toString()));

                            String productType = productDetail.getProductType();
                            if(productType.equals(BillingClient.ProductType.INAPP)) {
                                if(productDetail.getOneTimePurchaseOfferDetails() != null) {
                                    nativeSetLocalizedPrice(productDetail.getProductId(), productDetail.getOneTimePurchaseOfferDetails().getFormattedPrice());
                                } else {
                                    showToast( "Billing Status Alert: Product Detail One Time Purchase Offer Details is null", Toast.LENGTH_SHORT);
                                }
                            } else {
                                showToast("Billing Status Alert: Non-supported Purchase Encountered ("+productType+")", Toast.LENGTH_SHORT);
                            }

                        }
                    }
                }
        );
    }

    /**
     * Runs purchaseItem on the UI thread, re-posting itself when off it. A missing activity is
     * logged and the purchase is dropped.
     */
    public static void jniPurchaseItem( @NonNull String productId, @NonNull String sourceXid, @NonNull String targetXid ){
        Log.d("MMC", "jniPurchaseItem(pId,sXid,tXid) entered.");

        DA2Activity activity = (DA2Activity) getContext();

        if(activity==null){
            Log.e("MMC", "Low level JNI failure: Activity found null in the jniPurchaseItem() call");
            return;
        }

        if(Looper.myLooper() == Looper.getMainLooper()) {
            activity.purchaseItem( productId, sourceXid, targetXid);
        }
        else {
            Log.d("MMC","JNI Marshalled call pushing jniPurchaseItem() to main thread");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    jniPurchaseItem( productId, sourceXid, targetXid );
                }
            });
        }
    }

    /**
     * A source XID that differs from the native XID throws AssertionError in debuggable builds. In
     * release builds it is logged and reported, and the method carries on. The purchase proceeds
     * only while the client is connected. Any other connection state shows a dialog instead.
     */
    private void purchaseItem(String productId, String sourceXid, String targetXid) {
        Log.d("MMC", "purchaseItem(" + productId + ") called.");
        if(!sourceXid.equals(nativeGetExternalPlayerIdentityXid())){
            if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)!=0) {
                showToast("Purchase aborted. XID Conflict. Invalid client state.");
                throw new AssertionError("Purchase aborted. XID Conflict. Invalid client state.");
            }
            else {
                Log.e("MMC", "Purchase aborted. XID Conflict. Invalid client state.");
                reportEvent("BillingAnomaly", String.format(Locale.US, "PurchaseAborted%sXidConflict", AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN));
            }
        }

        if(billingClient.getConnectionState()==BillingClient.ConnectionState.CONNECTED) {

            // The subscription-support result is only logged. It does not stop the INAPP purchase.
            BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.d("MMC", "Billing Response Code Not Ok for Subscription support check: ("+ billingResult.getResponseCode() + ") " + getBillingResponseCodeDescription(billingResult.getResponseCode()));
            }

            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build();
            List productList = new ArrayList();
            productList.add(product);
            QueryProductDetailsParams queryIapProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

            billingClient.queryProductDetailsAsync(queryIapProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        public void onProductDetailsResponse(BillingResult billingResult, List productDetailsList) {

                            // The billing flow starts only when exactly one product comes back. A
                            // failure, an empty list or several products each abort the purchase.
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                // Handle failure to query product details
                                Log.d("MMC", "Purchase Product Detail Query Failure: "+billingResult.getResponseCode());
                            }
                            else if(productDetailsList.isEmpty()) {
                                // Stop processing
                                Log.d("MMC","Product details was found empty in the purchaseItem()'s queryProductDetailsAsync() call's response.");
                            } else if (productDetailsList.size() > 1){
                                Log.d("MMC","Product details was found to have more than one product in the purchase attempt. Aborting purchase.");
                                showToast("Purchase aborted. Multiple products found. Please contact support.");
                            }
                            else {
                                Log.d("MMC",String.format("purchaseItem()'s billingClient.queryProductDetailsAsync::SkuDetailsResponseListener onProductDetailsResponse Product-> List size:%d", productDetailsList.size()));
                                for (Object productDetailObj : productDetailsList) {
                                    ProductDetails productDetail = (ProductDetails) productDetailObj;
                                    Log.d("MMC", "Product details found in purchase attempt: " + productDetail.getProductId());

                                    // A second XID check, made after the asynchronous query,
                                    // compares the cached XID with the live native value. Any
                                    // difference aborts with a toast.
                                    if(!s_ExternalPlayerIdXid.equalsIgnoreCase(nativeGetExternalPlayerIdentityXid())) {
                                        showToast("Purchase aborted. XID Conflict. Invalid client state. Please wait a moment and try again. Restart the app, and log out and back in if the issues persists. Contact Support if this does not resolve.");
                                    } else {
                                        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetail).build();
                                        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>(1);
                                        productDetailsParamsList.add(productDetailsParams);

                                        // The intent is saved locally and in native code before
                                        // the flow launches, so the purchase update that follows
                                        // can find the source and target XIDs for verification.
                                        _purchaseIntentDataStore.savePurchaseIntent(new PurchaseIntent(productId,sourceXid,targetXid));

                                        nativeAddPurchaseIntent(productId, sourceXid, targetXid);

                                        billingClient.launchBillingFlow( (Activity) getContext(),
                                                    BillingFlowParams.newBuilder()
                                                        .setProductDetailsParamsList(productDetailsParamsList)
                                                        .setIsOfferPersonalized(false)
                                                        .setObfuscatedAccountId(sourceXid)
                                                        .setObfuscatedProfileId(targetXid)
                                                    .build()
                                        );
                                    }
                                }
                            }
                        }
                    }
            );
        } else {
            showDialog("Purchase Failed", "Your device's OS version does not support in-app purchases. Please try again on a device that does.");
        }
    }

    /**
     * Only OK with a non-null list is routed by purchase state. Every other result, including OK
     * with a null list, goes to handleBillingAnomaly, whose OK branch throws in debuggable builds.
     */
    private void handlePurchasesUpdated(BillingResult billingResult, List purchases){
        Log.d("MMC", "Billing Result [("+ billingResult.getResponseCode() + ")" +
                                getBillingResponseCodeDescription(billingResult.getResponseCode()) +
                            "] Debug Message: " + billingResult.getDebugMessage());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {

            for (Object purchaseObj : purchases) {
                // Cast into Purchase object
                Purchase purchase = (Purchase) purchaseObj;
                Log.d("MMC", String.format("onCreate() BillingClient.onPurchasesUpdated: Purchase-> %s", purchase.toString()));

                switch (purchase.getPurchaseState()) {
                    case Purchase.PurchaseState.UNSPECIFIED_STATE: handleUpdatedUnspecifiedStatePurchaseItem(purchase); break;
                    case Purchase.PurchaseState.PENDING: handleUpdatedPendingPurchaseItem(purchase); break;
                    case Purchase.PurchaseState.PURCHASED: handleUpdatedPurchasedPurchaseItem(purchase); break;
                }
            }

        } else {
            handleBillingAnomaly(billingResult.getResponseCode(), purchases);
        }
    }

    /**
     * An acknowledged purchase is consumed. An unacknowledged one is sent for native verification
     * unless its token is already blocked. A product without a saved intent reports an anomaly and
     * returns, which skips any remaining products of that purchase.
     */
    void handleUpdatedPurchasedPurchaseItem(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        if (purchase.isAutoRenewing()) {
            showToast("We are not supporting auto renewing purchases yet! This request is unhandled and ignored.");
        } else {
            Log.d("MMC", "[EXPECTED BEHAVIOR] Purchase is not auto renewing.");
        }

        if (purchase.isAcknowledged()) {
            consumeAndClearPendingPurchaseState(purchase);
        } else {
            String legacyPurchaseToken = purchase.getPurchaseToken();
            if(nativeIsVerifyPendingPurchaseStateBlocked(legacyPurchaseToken)) {
                Log.d("MMC", "Verify Purchase is already pending! Skipping redundant call to verify!");
            } else {
                logStoredPurchaseIntents("handleUpdatedPurchasedPurchaseItem()");

                for(String productId: purchase.getProducts()){
                    PurchaseIntent intent = _purchaseIntentDataStore.getSavedPurchaseIntent(productId);
                    if(intent==null){
                        Log.e("MMC","Purchase Intent not found for productId: " + productId);
                        reportEvent("PurchaseAnomaly", "PurchaseIntentNotFound");
                        return;
                    }

                    nativeVerifyPurchase(
                            purchase.getPackageName(),
                            productId,
                            purchase.getPurchaseToken(),
                            intent.getSourceXid(),
                            intent.getTargetXid());
                }
            }
        }
    }
    /**
     * Only logs and reports the order id. It changes no stored or native state.
     */
    private void handleUpdatedUnspecifiedStatePurchaseItem(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.UNSPECIFIED_STATE) {
            return;
        } else {
            List<String> productIds = purchase.getProducts();
            for (String productId : productIds) {
                Log.d("MMC","Unspecified Purchase State Detected! " + productId);
            }
            String unknownAlert = "Purchase's Purchase State found in an unspecified state. OrderId:" + purchase.getOrderId();
            Log.e("MMC",unknownAlert);
            reportEvent("PurchaseAnomaly",unknownAlert);
        }
    }
    /**
     * Adds a native block for each product of a pending purchase. The block is cleared later on
     * consume or cancel.
     */
    private void handleUpdatedPendingPurchaseItem(Purchase purchase){
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PENDING) {
            return;
        } else {
            List<String> productIds = purchase.getProducts();
            for (String productId : productIds) {
                nativeAddPendingPurchaseStateBlock(productId);
            }
        }
    }

    /**
     * A null or empty token is ignored entirely. Otherwise it consumes through the live activity
     * or reports an anomaly.
     */
    public static void jniConsumePurchase(String purchaseToken, @Nullable String productIdInVerificationProcess) {
        if (purchaseToken != null && !purchaseToken.isEmpty()) {
            DA2Activity activity = (DA2Activity) DA2Activity.getContext();
            if (activity != null) {
                activity.consumeVerifiedPurchaseAsync(purchaseToken, productIdInVerificationProcess);
            } else {
                reportEvent("Anomaly", String.format("ActivityNull%sconsumePurchase()", AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN));
            }
        }
    }

    /**
     * An empty token consumes nothing but still clears the product's native block. After a
     * successful consume, the saved intent and the block are removed. A failure shows a toast and
     * reports a "ConsumeFailed" event.
     */
    private void consumeVerifiedPurchaseAsync(String purchaseToken, String productIdInVerificationProcess) {
        if (purchaseToken.isEmpty()) {
            if(!(productIdInVerificationProcess==null||productIdInVerificationProcess.isEmpty())){
                nativeRemovePendingPurchaseStateBlock(productIdInVerificationProcess);
            }
            return;
        }
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.consumeAsync(
            consumeParams,
            new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String outToken) {
                    if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK){
                        if(!(productIdInVerificationProcess==null||productIdInVerificationProcess.isEmpty())){
                            removePendingPurchaseIntent(productIdInVerificationProcess);

                            nativeRemovePendingPurchaseStateBlock(productIdInVerificationProcess);
                        }
                    }else{
                        String message = null;
                        if (!( productIdInVerificationProcess == null || productIdInVerificationProcess.isEmpty())) {
                            message = String.format(Locale.US,
                                    "Failed to consume purchase. Please contact support. %s(%d)",
                                    getBillingResponseCodeDescription(billingResult.getResponseCode()),
                                    billingResult.getResponseCode());
                        } else {
                            message = String.format(Locale.US,
                                    "Failed to consume purchase (null token). Please contact support. %s(%d)",
                                    getBillingResponseCodeDescription(billingResult.getResponseCode()),
                                    billingResult.getResponseCode());
                        }

                        showToast(message, Toast.LENGTH_LONG);
                        reportEvent("ConsumeFailed", String.format(Locale.US, "BillingResponseCode%s%s(%d)",
                                AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN,
                                getBillingResponseCodeDescription(billingResult.getResponseCode()),
                                billingResult.getResponseCode()));
                    }
                }
            }
        );
    }

    /**
     * USER_CANCELED clears saved intents and native blocks for every purchase in the list, and a
     * null list is tolerated. Service and network errors report an event and show a toast. Item
     * and developer errors only report. OK throws in debuggable builds.
     */
    private void handleBillingAnomaly(int responseCode, List purchaseItems) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                reportEvent("BillingAnomaly", String.format(Locale.US, "BillingResponseCode%sSERVICE_DISCONNECTED",
                        AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN));
                showToast("The Google Play billing service has disconnected.", Toast.LENGTH_LONG);
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                reportEvent("BillingAnomaly", String.format(Locale.US, "BillingResponseCode%sSERVICE_UNAVAILABLE",
                        AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN));
                showToast("The Google Play billing service is unavailable.", Toast.LENGTH_LONG);
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                reportEvent("BillingAnomaly", String.format(Locale.US, "BillingResponseCode%sSERVICE_TIMEOUT",
                        AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN));
                showToast("The Google Play billing service has timed out.", Toast.LENGTH_LONG);
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                reportEvent("BillingAnomaly", String.format(Locale.US, "BillingResponseCode%sBILLING_UNAVAILABLE",
                        AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN));
                showToast("The Google Play billing service is not available.", Toast.LENGTH_LONG);
                break;
            case BillingClient.BillingResponseCode.ERROR:
                reportEvent("BillingError", String.format(Locale.US, "BillingResponseCode%sERROR",
                AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN));
                showToast(String.format(Locale.US, "The Google Play billing service has had an error. (%s:%d)", getBillingResponseCodeDescription(responseCode),responseCode), Toast.LENGTH_LONG);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                removePendingPurchaseIntent(purchaseItems);
                removePendingPurchaseStateBlocks(purchaseItems);
                showToast("Purchase flow cancelled by user! Did you mean to do that? Try again if not... otherwise... thanks for looking.", Toast.LENGTH_LONG);
                reportEvent("BillingCancelled", String.format(Locale.US, "BillingResponseCode%sUSER_CANCELED",
                        AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN));
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                reportEvent("BillingAnomaly", String.format(Locale.US, "BillingResponseCode%s%s(%d)",
                        AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN,
                        getBillingResponseCodeDescription(responseCode),
                        responseCode));
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                reportEvent("BillingAnomaly", String.format(Locale.US, "BillingResponseCode%sITEM_ALREADY_OWNED",
                        AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN));
                break;
            case BillingClient.BillingResponseCode.OK:
                if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)!=0) {
                    showToast("ALERT: handleBillingAnomaly was given a BillingResponseCode.OK. " +
                            "This is a developer logic oversight.", Toast.LENGTH_LONG);
                    throw new AssertionError("handleBillingAnomaly was given a BillingResponseCode.OK. " +
                            "This is a developer logic oversight.");
                }
                else{
                    reportEvent("BillingAnomaly", String.format(Locale.US, "handleBillingAnomaly(BillingResponseCode%sOK)",
                            AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN));
                }
                break;
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                reportEvent("BillingAnomaly", String.format(Locale.US, "BillingResponseCode%sNETWORK_ERROR",
                        AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN));
                showToast("The Google Play billing service has had a network error.", Toast.LENGTH_LONG);
                break;
            default:
                reportEvent("BillingAnomaly", String.format(Locale.US, "handleBillingAnomaly(BillingResponseCode%sUNKNOWN(%d))",
                        AnswersLogUtility.PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN,
                        responseCode));
                break;

        }
    }

    /**
     * Re-processes purchases the store still holds, so purchases finished while the app was away
     * are picked up. Acknowledged purchases lose their saved intent and are consumed.
     * Unacknowledged, unblocked ones are verified. Pending and unspecified ones are blocked.
     */
    private void checkForUnverifiedPurchasesOnResume()
    {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
            new PurchasesResponseListener() {
                public void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
                    Log.d("MMC", "checkForUnverifiedPurchasesOnResume()::onQueryPurchasesResponse called.");
                    Log.d("MMC", "Billing Result [("+ billingResult.getResponseCode() + ")" +
                            getBillingResponseCodeDescription(billingResult.getResponseCode()) +
                            "] Debug Message: " + billingResult.getDebugMessage());

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Process the result.

                        for (Object purchaseObj : purchases) {
                            // Cast into Purchase object
                            Purchase purchase = (Purchase) purchaseObj;

                            Log.d("MMC","Purchase found in onQueryPurchasesResponse: " + purchase.toString());
                            Log.d("MMC","Purchase State: " + purchase.getPurchaseState());


                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                                if (purchase.isAcknowledged()) {
                                    removePendingPurchaseIntent(purchase);
                                    consumeAndClearPendingPurchaseState(purchase);
                                } else {
                                    final String legacyPurchaseToken = purchase.getPurchaseToken();
                                    if (nativeIsVerifyPendingPurchaseStateBlocked(legacyPurchaseToken)) {
                                        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                                            showToast("Already processing a verification for this purchase! Skipping call to verify!");
                                        }
                                    } else {
                                        logStoredPurchaseIntents("checkForUnverifiedPurchasesOnResume()::onQueryPurchasesResponse()");

                                        for(String productId : purchase.getProducts()) {

                                            // When no intent is stored, one is created with the
                                            // current native XID as source and a null target,
                                            // saved, and used for verification.
                                            PurchaseIntent intent = getSavedPurchaseIntent(productId, nativeGetExternalPlayerIdentityXid(), null, false);

                                            nativeVerifyPurchase(
                                                    purchase.getPackageName(),
                                                    productId,
                                                    purchase.getPurchaseToken(),
                                                    intent.getSourceXid(),
                                                    intent.getTargetXid());
                                        }
                                    }
                                }

                            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                for(String productId : purchase.getProducts()){
                                    nativeAddPendingPurchaseStateBlock(productId);
                                }
                            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                                for(String productId : purchase.getProducts()){
                                    nativeAddPendingPurchaseStateBlock(productId);
                                }
                            }
                            else {
                                // Reached only for a purchase state outside the three known
                                // values. It logs and reports the order id and the state code.
                                String unknownAlert = "Unspecified Purchase State code found during the unverified purchase check: " + purchase.getOrderId() + " (" + purchase.getPurchaseState() + ")";
                                Log.e("MMC",unknownAlert);
                                reportEvent("PurchaseAnomaly",unknownAlert);
                            }
                        }
                    }
                    else {
                        if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)!=0) {
                            Log.d("MMC", "Non Ok response code received from Google Billing: " + getBillingResponseCodeDescription(billingResult.getResponseCode()) + " (" + billingResult.getResponseCode() + ")");
                        }
                    }
                }
            }
        );
    }
    /**
     * Starts an asynchronous consume for each product and removes the native block at once,
     * without waiting. The consume callback removes the block again on success.
     */
    private void consumeAndClearPendingPurchaseState(Purchase purchase)
    {
        for (String productId : purchase.getProducts()) {
            consumeVerifiedPurchaseAsync(purchase.getPurchaseToken(), productId);

            nativeRemovePendingPurchaseStateBlock(productId);
        }
    }

    /**
     * Null-tolerant. It clears the native block for every product of every purchase in the list.
     */
    private void removePendingPurchaseStateBlocks(List purchases){
        if(purchases!=null) {
            for (Object purchaseObj : purchases) {
                // Cast into Purchase object
                Purchase purchase = (Purchase) purchaseObj;

                for (String productId : purchase.getProducts()) {
                    nativeRemovePendingPurchaseStateBlock(productId);
                }
            }
        }
    }

    /**
     * Null-tolerant. The overloads cascade from list to purchase to product id. Each product
     * without a saved intent is skipped, and the rest are removed both natively and from the
     * store.
     */
    private void removePendingPurchaseIntent(List purchases){
        if(purchases != null) {
            for (Object purchaseObj : purchases) {
                // Cast into Purchase object
                Purchase p = (Purchase) purchaseObj;
                removePendingPurchaseIntent(p);
            }
        }
    }
    private void removePendingPurchaseIntent(Purchase p) {
        for(String productId : p.getProducts()) {
            removePendingPurchaseIntent(productId);
        }
    }
    private void removePendingPurchaseIntent(String productId){
        PurchaseIntent intent = _purchaseIntentDataStore.getSavedPurchaseIntent(productId);
        if(intent!=null) {
            nativeRemovePurchaseIntent(productId, intent.getSourceXid(), intent.getTargetXid());

            _purchaseIntentDataStore.removePurchaseIntentByProductId(productId);
        }
    }

    /**
     * An empty product id throws IllegalArgumentException. When nothing is stored, a new intent is
     * saved first. With the flag set, the source doubles as target, so source X gives (id, X, X).
     * Otherwise it gives (id, X, targetXid), where targetXid may be null.
     */
    @NonNull
    private PurchaseIntent getSavedPurchaseIntent(String productId, String sourceXid, @Nullable String targetXid, boolean shouldUseTargetXidAsSource) {
        if(productId.isEmpty()) throw new IllegalArgumentException("Product id cannot be empty.");
        PurchaseIntent purchaseIntent = _purchaseIntentDataStore.getSavedPurchaseIntent(productId);

        if(purchaseIntent==null){
            PurchaseIntent newIntent;
            if(shouldUseTargetXidAsSource){
                newIntent = new PurchaseIntent(productId, sourceXid, sourceXid);
            } else{
                newIntent = new PurchaseIntent(productId, sourceXid, targetXid);
            }
            _purchaseIntentDataStore.savePurchaseIntent(newIntent);
            purchaseIntent = newIntent;
        }

        return purchaseIntent;
    }

    /**
     * Dumps every stored intent only in debuggable builds. The label argument is not printed.
     */
    private void logStoredPurchaseIntents(String context)
    {
        boolean isDebugging = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if(isDebugging) {
            _purchaseIntentDataStore.printAllIntents();
        }
    }

    private void showToast(String msg){
        showToast(msg,Toast.LENGTH_LONG);
    }

    /**
     * Shows the toast on the UI thread, re-posting itself when off it. A missing activity only
     * logs the message.
     */
    private void showToast(final String msg, final int length){
        final Activity referencedSingleton = (DA2Activity) DA2Activity.getContext();
        if (referencedSingleton!=null) {
            if(Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(this, msg, length).show();
            }
            else{
                referencedSingleton.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(msg,length);
                    }
                });
            }
        } else {
            Log.e("MMC","Unable to show toast, the activity was null. \n" + msg);
        }
    }
    private static void showToast(@Nullable Context activity, @NonNull String msg){
        showToast(activity,msg,Toast.LENGTH_LONG);
    }
    /**
     * A null context falls back to getContext(). The context is cast to DA2Activity, and any
     * exception, including a failed cast, is logged instead of propagating.
     */
    private static void showToast(@Nullable Context activity, @NonNull String msg, final int length){
        if(activity==null){
            activity = getContext();
        }

        if(activity==null){
            Log.e("MMC","showToast: Null context cannot produce a toast (context given is null)");
        }
        else{
            try {
                ((DA2Activity) activity).showToast(msg, length);
            }catch (Exception exProxyToast){
                Log.e("MMC","showToast: " + exProxyToast.getMessage(),exProxyToast);
                exProxyToast.printStackTrace();
            }
        }
    }
    /**
     * Shows the toast only in debuggable builds. Any exception is logged.
     */
    private static void showDebugToast(@NonNull String msg, final int length){
        try {
            Context activity = getContext();

            if(activity==null){
                Log.e("MMC","showDebugToast: Null context cannot produce a toast (context given is null)");
            }
            else{
                if((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)!=0) {
                    showToast(activity, msg, length);
                }
            }
        }catch (Exception exProxyToast){
            Log.e("MMC","showDebugToast: " + exProxyToast.getMessage(),exProxyToast);
            exProxyToast.printStackTrace();
        }
    }

    private void analyticsBeginSection(String tag) {
    }

    private void analyticsEndSection(String tag) {
    }

    private void destroyRewardedVideo() {
    }

    static protected void reportStaticLogEntry(int type, String tag, String loggingText){
    }

    /**
     * Logs the call, ignores a null intent, and passes the intent to
     * BrandSafetyUtils.detectAdClick before starting the activity.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        BrandSafetyUtils.detectAdClick(intent, "org.coco2dx");
        context.startActivity(intent);
    }

    /**
     * Each touch is reported to DetectTouchUtils before normal dispatch. The return value is the
     * framework's own.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        DetectTouchUtils.activityOnTouch("org.coco2dx", ev);
        return super.dispatchTouchEvent(ev);
    }
}
