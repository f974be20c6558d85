/*
 * Runs AppLovin MAX banner and interstitial ads for an Android activity, acting as the listener
 * for both. onCreate starts the SDK and onStart sets up the interstitial. A banner request or
 * interstitial load that arrives before initialization finishes is remembered in a flag and
 * replayed from the initialization callback. The banner view is built once, pinned to the top
 * right of the activity's content view, and afterwards only shown or hidden. Interstitials reload
 * after being hidden or failing to display, and failed loads retry with a growing delay.
 */
package com.selvilia.core.adminion;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.concurrent.TimeUnit;

/**
 * One object listens to both the banner view and the interstitial, so callbacks tell them apart by
 * ad format or by matching the ad unit id against the two constants below.
 */
public class AppLovinMaxxAdMinionAdNetwork extends AdMinionAdNetworkBase implements MaxAdViewAdListener, MaxAdListener
{

    private boolean m_isSdkInitialized;
    /**
     * Set when a banner is requested before the SDK is ready; the init callback clears it and
     * calls showBanner, and hideBanner clears it so a queued banner is dropped.
     */
    private boolean m_isWaitingToShowBanner;
    /**
     * Set by loadInterstitial while the SDK is not ready; the init callback clears it and loads.
     */
    private boolean m_isWaitingToLoadInterstitial;
    private MaxAdView m_adView;
    private MaxInterstitialAd m_interstitialAd;
    /**
     * Consecutive interstitial load failures; starts at 0, is reset by each successful
     * interstitial load, and sets the retry delay in onAdLoadFailed.
     */
    private int m_interstitialRetryAttemptCount;


    private final String mf_bannerAdUnitId = "BANNER_AD_UNIT_ID";
    private final String mf_interstitialAdUnitId = "INTERSTITIAL_AD_UNIT_ID";
    /**
     * Static, so it is shared by every instance: it is true from the start of initializeSdk until
     * the end of its completion callback, and any initializeSdk call in between returns at once.
     */
    private static boolean s_isInitializing;


    public AppLovinMaxxAdMinionAdNetwork()
    {
        m_isSdkInitialized = false;
        m_isWaitingToShowBanner = false;
        m_isWaitingToLoadInterstitial = false;
        m_lastActivityInstance = null;
    }

    /**
     * The first call creates the banner view and attaches it; later calls reuse that view and only
     * make it visible and restart refresh if it was hidden. Callers check the SDK is initialized
     * first.
     */
    private void showAppLovinBannerAd(Activity activity)
    {
        m_isWaitingToShowBanner = true;
        m_lastActivityInstance = activity;

        if( m_adView == null )
        {
            // Create Ad View
            m_adView = new MaxAdView(mf_bannerAdUnitId, activity);
            m_adView.setListener(this);

            // Banner width is the screen width less 45% of it
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            final int scalingAdjustment = 45;
            int width = displayMetrics.widthPixels;
            // Example for a 1000 px wide screen: 1000 - (450 + 1) = 549 px wide; the height is 549
            // / 6.4 ≈ 85.8, cast to 85 and padded to 86 in the layout params below.
            width = width - ((int)(width * (scalingAdjustment / 100.0f)) + 1);
            double bannerHeight = (width / 6.4);

            // Lock banner height to the width ratio, anchored top right
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(width, (int)bannerHeight + 1, Gravity.TOP | Gravity.RIGHT);

            m_adView.setLayoutParams(frameParams);
            m_adView.setGravity(Gravity.TOP | Gravity.RIGHT);
            m_adView.setBackgroundColor(Color.TRANSPARENT);
            m_adView.setTag("AppLovingSelviliaImplementationTagId");
            ViewGroup rootView = activity.findViewById(android.R.id.content);
            // Added only on creation, so the banner lives in the layout of the activity passed on
            // that first call.
            rootView.addView(m_adView);

            // Show Ad
            m_adView.setVisibility(View.VISIBLE);
            m_adView.loadAd();
            m_adView.startAutoRefresh();
        }
        else if( m_adView.getVisibility() != View.VISIBLE )
        {
            m_adView.setVisibility(View.VISIBLE);
            m_adView.startAutoRefresh();
        }
    }

    /**
     * Keeps the view for reuse: it stops refreshing and is set to GONE so it takes no layout
     * space.
     */
    private void hideBanner()
    {
        m_isWaitingToShowBanner = false;
        if( m_adView != null )
        {
            m_adView.stopAutoRefresh();
            m_adView.setVisibility(View.GONE);
        }
    }

    /**
     * Synchronized on this instance. Otherwise it sets the mediation provider, turns verbose
     * logging off and starts asynchronous initialization, whose callback sets m_isSdkInitialized.
     */
    public synchronized void initializeSdk(Activity activity)
    {
        if( s_isInitializing ) return;
        m_lastActivityInstance = activity;

        if( m_isSdkInitialized )
        {
            logMessage(IAdMinionLogListener.LogSeverity.DEBUG, "Multiple calls to App Lovin SDK Init are not necessary. Is there a logic flow problem?");
            return;
        }
        s_isInitializing = true;

        // *** Initialize App Lovin SDK ***

        // Set Mediation Provider To 'max'
        AppLovinSdk.getInstance(activity.getApplicationContext()).setMediationProvider("max");

        // Verbose logging off
        AppLovinSdk.getInstance( activity.getApplicationContext() ).getSettings().setVerboseLogging( false );

        // Initialize App Lovin  SDK
        AppLovinSdk.initializeSdk(activity.getApplicationContext(), configuration ->
        {
            // Now we can configure the SDK state flag and dependent features
            m_isSdkInitialized = true;

            // Replays use the activity passed to this initializeSdk call, not
            // m_lastActivityInstance.
            if( m_isWaitingToShowBanner )
            {
                m_isWaitingToShowBanner = false;
                logMessage(IAdMinionLogListener.LogSeverity.DEBUG, "App Lovin SDK was initialized and was found waiting to show a banner. Attempting to show the banner now.");
                showBanner(activity);
            }

            if( m_isWaitingToLoadInterstitial )
            {
                m_isWaitingToLoadInterstitial = false;
                logMessage(IAdMinionLogListener.LogSeverity.DEBUG, "App Lovin SDK was initialized and was found waiting to load an interstitial. Attempting interstitial load now.");
                loadInterstitial(activity);
            }

            logMessage(IAdMinionLogListener.LogSeverity.DEBUG, "AppLovinMaxxAdMinionAdNetwork.SdkInitializationListener->onSdkInitialized() completed.");
            // Cleared only at the end of the callback, after the replays above have run.
            s_isInitializing = false; // reset pending initialization state
        });
    }

    /**
     * Initialization is asynchronous, so onStart may run before it completes;
     * initializeInterstitial then only logs an error.
     */
    public void onCreate(Activity activity, Bundle savedInstanceState)
    {
        m_lastActivityInstance = activity;
        initializeSdk(activity);
    }

    public void onStart(Activity activity)
    {
        m_lastActivityInstance = activity;
        initializeInterstitial(activity);
    }

    public void showBanner(Activity activity)
    {
        m_lastActivityInstance = activity;
        // Without an initialized SDK the request is logged and replayed once init completes.
        if( m_isSdkInitialized )
        {
            showAppLovinBannerAd(activity);
        }
        else
        {
            logMessage(IAdMinionLogListener.LogSeverity.ERROR, "Failed to show App Lovin banner ad: App Lovin SDK not initialized!");
            m_isWaitingToShowBanner = true;
        }
    }

    public void hideBanner(Activity activity)
    {
        m_lastActivityInstance = activity;
        hideBanner();
    }

    /**
     * Creates the interstitial once per instance and starts its first load. Without an initialized
     * SDK it only logs, and unlike loadInterstitial it queues nothing.
     */
    public void initializeInterstitial(Activity activity)
    {
        m_lastActivityInstance = activity;

        if( m_isSdkInitialized )
        {
            if( m_interstitialAd == null )
            {
                m_interstitialAd = new MaxInterstitialAd(mf_interstitialAdUnitId, activity);
            }
            else
            {
                logMessage(IAdMinionLogListener.LogSeverity.ERROR, "Initialize App Lovin Interstitial Failed: App Lovin Interstitial was already loaded.");
            }
            // Runs in both branches, so an existing interstitial is bound to this listener again
            // before the next load.
            m_interstitialAd.setListener(this);

            // Load the first ad
            loadInterstitial(activity);
        }
        else
        {
            logMessage(IAdMinionLogListener.LogSeverity.ERROR, "Failed to init App Lovin interstitial ad: App Lovin SDK not initialized!");
        }
    }

    /**
     * Creates the interstitial first if needed. If the SDK is not ready, it queues the load
     * through m_isWaitingToLoadInterstitial and starts initializeSdk, so the init callback
     * performs the load.
     */
    public void loadInterstitial(Activity activity)
    {
        m_lastActivityInstance = activity;

        if( m_interstitialAd == null )
        {
            logMessage(IAdMinionLogListener.LogSeverity.DEBUG, "loadInterstitial(): Call to show App Lovin interstitial was made before the interstitial ad was initialized. This may be an error in life cycle management.");
            initializeInterstitial(activity);
        }

        if( m_isSdkInitialized )
        {
            m_interstitialAd.loadAd();
        }
        else
        {
            logMessage(IAdMinionLogListener.LogSeverity.ERROR, "Initialize App Lovin Interstitial skipped: App Lovin SDK was not yet loaded.");
            m_isWaitingToLoadInterstitial = true;
            initializeSdk(activity);
        }
    }

    /**
     * Returns true only when an ad was ready and shown; otherwise returns false without queuing a
     * show, so the caller must try again later.
     */
    public boolean showInterstitial(Activity activity)
    {
        m_lastActivityInstance = activity;
        if( m_interstitialAd == null )
        {
            logMessage(IAdMinionLogListener.LogSeverity.DEBUG, "tryShowInterstitial(): Call to show App Lovin interstitial was made before the interstitial ad was instantiated. This may be an error in life cycle management.");
            initializeInterstitial(activity);
            loadInterstitial(activity);
        }

        // The SDK flag is tested first: while it is false the interstitial may never have been
        // created, and short-circuiting avoids dereferencing null.
        if (m_isSdkInitialized && m_interstitialAd.isReady())
        {
            m_interstitialAd.showAd();
            return true;
        }
        else
        {
            logMessage(IAdMinionLogListener.LogSeverity.DEBUG, "tryShowInterstitial(): App Lovin Interstitial ad not ready.");
            return false;
        }
    }

    @Override
    public void onAdLoaded(MaxAd ad)
    {
        logMessage(IAdMinionLogListener.LogSeverity.DEBUG, "AppLovinMaxxAdMinionAdNetwork.onAdLoaded(" + ad.getFormat().getDisplayName() + ")");

        // For a banner load, the reported ad size goes to the event listener via adBannerLoaded.
        if( ad.getFormat() == MaxAdFormat.BANNER )
        {
            AppLovinSdkUtils.Size size = ad.getSize();
            adBannerLoaded(size.getWidth(), size.getHeight());
        }
        else if( ad.getFormat() == MaxAdFormat.INTERSTITIAL )
        {
            // Reset retry attempt
            m_interstitialRetryAttemptCount = 0;
        }
        else
        {
            logMessage(IAdMinionLogListener.LogSeverity.ERROR, "Unexpected Ad Format Loaded: " + ad.getFormat().getDisplayName() );
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error)
    {
        logMessage(IAdMinionLogListener.LogSeverity.DEBUG, "AppLovinMaxxAdMinionAdNetwork.onAdDisplayFailed() Error: " + error.getMessage());

        // The failed interstitial is used up; load the next one so a later show can succeed.
        if (mf_interstitialAdUnitId.equals(ad.getAdUnitId()) && m_interstitialAd != null)
        {
            m_interstitialAd.loadAd();
        }
    }

    @Override
    public void onAdClicked(MaxAd ad)
    {
        logMessage(IAdMinionLogListener.LogSeverity.DEBUG, "AppLovinMaxxAdMinionAdNetwork.onAdClicked()");
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error)
    {
        logMessage(IAdMinionLogListener.LogSeverity.DEBUG, "AppLovinMaxxAdMinionAdNetwork.onAdLoadFailed() Error: " + error.getMessage());

        // Banner failures are only logged; no retry is scheduled here.
        if( mf_bannerAdUnitId.equals(adUnitId) )
        {
            logMessage(IAdMinionLogListener.LogSeverity.INFORMATION, "App Lovin Banner Ad failed to load");
        }
        else if( mf_interstitialAdUnitId.equals(adUnitId) )
        {
            // Interstitial ad failed to load
            // Retry with exponentially higher delays up to a maximum delay (in this case 64 seconds)

            m_interstitialRetryAttemptCount++;
            // Delays: 1st failure 2^1 = 2 s (2000 ms), 3rd 2^3 = 8 s, 6th and later capped at 2^6
            // = 64 s (64000 ms).
            long delayMs = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, m_interstitialRetryAttemptCount)));

            // Posted to the main looper, so the retry load runs on the UI thread after the delay.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    m_interstitialAd.loadAd();
                }
            }, delayMs);
        }
        else
        {
            // Invalid ad unit id
            logMessage(IAdMinionLogListener.LogSeverity.ERROR, "Ad Load Failed: Unknown Ad Unit Id encountered: " + adUnitId);
        }
    }

    @Override
    public void onAdExpanded(MaxAd ad)
    {
        logMessage(IAdMinionLogListener.LogSeverity.DEBUG, "AppLovinMaxxAdMinionAdNetwork.onAdExpanded()");
    }

    @Override
    public void onAdCollapsed(MaxAd ad)
    {
        logMessage(IAdMinionLogListener.LogSeverity.DEBUG, "onAdCollapsed()");
    }

    @Override
    public void onAdDisplayed(MaxAd ad)
    {
        logMessage(IAdMinionLogListener.LogSeverity.DEBUG, "onAdDisplayed()");
    }

    @Override
    public void onAdHidden(MaxAd ad)
    {
        logMessage(IAdMinionLogListener.LogSeverity.DEBUG, "onAdHidden()");

        // The same callback serves the banner listener too, so the ad unit id check limits the
        // reload to the interstitial.
        if (mf_interstitialAdUnitId.equals(ad.getAdUnitId()) && m_interstitialAd != null)
        {
            // Interstitial Ad is hidden. Pre-load the next (new) ad to show.
            if(m_interstitialAd != null)
            {
                m_interstitialAd.loadAd();
            }
        }
    }

}
