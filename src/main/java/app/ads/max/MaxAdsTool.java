/*
 * Manages AppLovin MAX interstitial and MREC ads through one lazily created shared instance.
 * Interstitials are kept either per ad unit in a map or in a single top-up slot. Maps keyed by
 * unit id track loading and displaying, and the SDK listener updates them and forwards events to
 * an optional AdStateListener. showInterstitial checks readiness and the displayed flag and runs a
 * fallback when it can't show. loadMrec preloads hidden MREC views with auto-refresh paused;
 * showMrec attaches one to a container, pauses the others and preloads a replacement. Analytics
 * event names depend on whether the VPN is running.
 */
package app.ads.max;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdkUtils;
import com.aldenix.vpnproxy.HotApplication;
import com.aldenix.vpnproxy.ui.HomeActivity;

import app.analytics.AnalyticsLogger;
import app.home.HomeCallback;
import app.net.AppConfig;
import app.vpn.identity.NetworkUtils;
import app.log.Logger;

import java.util.HashMap;

public class MaxAdsTool {
    private static final String TAG_MAX_ADS = "MaxAdsTool_";

    /**
     * Taken from HotApplication when the instance is built, so HotApplication.instance must be set
     * before the first getInstance call.
     */
    public final Context context = HotApplication.instance.getApplicationContext();

    public static MaxAdsTool instance;

    public static MaxAdsTool getInstance() {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (MaxAdsTool.class) {
                if (instance == null) {
                    instance = new MaxAdsTool();
                }
            }
        }
        return instance;
    }

    public MaxAdsTool() {
        this.interstitialAds = new HashMap<>();
        this.mrecAds = new HashMap<>();
        this.shownMrecs = new HashMap<>();
        this.displayedStates = new HashMap<>();
        this.loadingStates = new HashMap<>();
    }

    /**
     * Non-top-up interstitials by ad unit id; each load for a unit replaces its entry.
     */
    public final HashMap<String, MaxInterstitialAd> interstitialAds;

    /**
     * Single top-up slot, overwritten by every top-up load whatever its unit id.
     */
    public MaxInterstitialAd interstitialAd;
    /**
     * Latest preloaded MREC view per unit id, replaced by each loadMrec call.
     */
    public final HashMap<String, MaxAdView> mrecAds;
    /**
     * MREC view currently attached for each unit id, destroyed when showMrec next shows that unit.
     */
    public final HashMap<String, MaxAdView> shownMrecs;
    /**
     * True from onAdDisplayed until the ad is hidden or fails to display; while true,
     * showInterstitial refuses to show the unit's non-top-up ad.
     */
    public final HashMap<String, Boolean> displayedStates;
    /**
     * Set true when a request starts and false when it loads or fails; the non-top-up load path
     * skips units marked true.
     */
    public final HashMap<String, Boolean> loadingStates; // Tracking loading state

    /**
     * When set, a failed or closed top-up ad is cast to HomeCallback to reach HomeActivity, so any
     * host given must be a HomeCallback.
     */
    public AdsHost host;

    /**
     * Check is ads is already cached and ready to show
     *
     * @param withTopUp is main ads
     * @return is ready
     */
    public boolean isReady(String adsId, boolean withTopUp) {
        // With withTopUp the adsId is ignored and only the single slot is checked; a missing ad
        // gives false rather than an exception.
        boolean isReady;

        if (withTopUp) {
            if (interstitialAd == null) return false;
            isReady = interstitialAd.isReady();
        } else {
            MaxInterstitialAd interstitialAd = interstitialAds.get(adsId);
            if (interstitialAd == null) return false;
            isReady = interstitialAd.isReady();
        }
        return isReady;
    }

    /**
     * Loads an interstitial ad
     *
     * @param activity       The activity context needed for loading
     * @param adUnitId       The Max ad unit ID to use for this ad
     * @param autoLoadNext   Whether to automatically load the next ad when this one is dismissed
     * @param withTopUp      Whether to use top up (interstitialAd) or regular ad storage
     * @param adStateListener Listener for ad state changes (optional)
     */
    public void loadInterstitial(Activity activity, String adUnitId, boolean autoLoadNext,
                                boolean withTopUp, AdStateListener adStateListener) {
        // Skip if ad is already loaded and ready
        if (!withTopUp && isReady(adUnitId, false)) {
            // Only non-top-up loads stop early; a top-up load always builds a new ad and replaces
            // the slot.
            return;
        }

        // Skip if already loading
        Boolean isLoading = loadingStates.get(adUnitId);
        // Prevents a second request for the same unit while one is pending; top-up loads bypass
        // this but still mark the unit as loading.
        if (!withTopUp && isLoading != null && isLoading) {
            return;
        }

        // Create a new interstitial ad
        MaxInterstitialAd maxInterstitialAd = new MaxInterstitialAd(adUnitId, activity);

        // Store the ad in the appropriate map
        if (withTopUp) {
            interstitialAd = maxInterstitialAd;
        } else {
            interstitialAds.put(adUnitId, maxInterstitialAd);
        }

        // Track that we're loading an ad for this unit ID
        loadingStates.put(adUnitId, true);

        // The listener captures activity, adUnitId, autoLoadNext, withTopUp and adStateListener,
        // so reloads from its callbacks reuse the same values.
        maxInterstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                // Interstitial ad is ready to show.
                double revenue = ad.getRevenue();

                Log.i(TAG_MAX_ADS, "Max inter onAdLoaded:  " + ad.getAdUnitId() + "  " + ad.getNetworkName() + "  " + revenue + "  " + maxInterstitialAd);

                // Update loading state
                loadingStates.put(adUnitId, false);

                if (adStateListener != null) {
                    adStateListener.onAdLoaded2(ad.getNetworkName(), ad.getAdUnitId());
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                // Here adUnitId is the callback parameter, which shadows the method's argument of
                // the same name.
                Log.e(TAG_MAX_ADS, "Max inter onAdLoadFailed:  " + adUnitId + "  " + error.getCode() + "  " + error.getMessage());

                // Reset displayed state
                displayedStates.put(adUnitId, false);
                loadingStates.put(adUnitId, false); // Reset loading state

                // A failed top-up ad falls back to HomeActivity.loadSplashAd.
                if (host != null && withTopUp) {
                    HomeActivity homeActivity = ((HomeCallback) host).activity;
                    homeActivity.loadSplashAd();
                }

                if (adStateListener != null) {
                    // Source is passed empty and the message is the error's string form.
                    adStateListener.onAdLoadFailed2("", error + "", adUnitId);
                }
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                Log.i(TAG_MAX_ADS, "Max inter onAdDisplayed:  " + ad.getAdUnitId() + "  " + ad.getNetworkName() + "   " + maxInterstitialAd);

                // Mark that the interstitial has been displayed and should not be shown again
                displayedStates.put(adUnitId, true);

                if (adStateListener != null) {
                    adStateListener.onAdDisplayed2(ad.getNetworkName());
                }
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                Log.e(TAG_MAX_ADS, "Max inter onAdDisplayFailed:  " + adUnitId + "  " + error.getCode() + "  " + error.getMessage());
                // Ends like a closed ad, so the caller goes on and autoLoadNext loads the next one.
                displayedStates.put(adUnitId, false);
                if (adStateListener != null) {
                    adStateListener.onAdHidden2();
                }
                if (autoLoadNext) {
                    // The reload passes withTopUp false, so the next ad goes into interstitialAds
                    // even when the failed ad came from the top-up slot.
                    loadInterstitial(activity, adUnitId, autoLoadNext, false, adStateListener);
                }
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                Log.i(TAG_MAX_ADS, "Max inter onAdHidden:  " + ad.getAdUnitId() + "  " + ad.getNetworkName() + "   " + maxInterstitialAd);

                // Update displayed state
                displayedStates.put(adUnitId, false);

                // A closed top-up ad also triggers HomeActivity.loadSplashAd through the host.
                if (host != null && withTopUp) {
                    HomeActivity homeActivity = ((HomeCallback) host).activity;
                    homeActivity.loadSplashAd();
                }

                if (adStateListener != null) {
                    adStateListener.onAdHidden2();
                }

                // Auto-load next ad if requested
                if (autoLoadNext) {
                    // As in the display-failure case, the next ad is stored per unit: a top-up ad
                    // for unit "A" closing with autoLoadNext fills interstitialAds["A"] and leaves
                    // interstitialAd holding the ad just shown.
                    loadInterstitial(activity, adUnitId, autoLoadNext, false, adStateListener);
                }
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                Log.i(TAG_MAX_ADS, "Max inter onAdClicked:  " + ad.getAdUnitId() + "  " + ad.getNetworkName() + "   " + maxInterstitialAd);

                if (adStateListener != null) {
                    adStateListener.onAdClicked2(ad.getNetworkName());
                }
            }
        });

        // onAdRequested is reported before loadAd, so it comes ahead of any load callback, and
        // only when a listener was given.
        if (adStateListener != null) {
            Log.i(TAG_MAX_ADS, "Max inter onAdRequest:  " + adUnitId + "   " + maxInterstitialAd);
            adStateListener.onAdRequested(adUnitId);
        }

        // Loading is asynchronous; its outcome arrives through the listener above.
        maxInterstitialAd.loadAd();
    }

    /**
     * Builds an MREC view on the application context, wires analytics to its callbacks, pauses
     * auto-refresh, starts loading and stores it hidden in mrecAds for showMrec.
     */
    public void loadMrec(String adsId) {
        Context context = HotApplication.instance.getApplicationContext();
        MaxAdView mrecAd = new MaxAdView(adsId, MaxAdFormat.MREC, context);

        mrecAd.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                Log.i(TAG_MAX_ADS, "Max MREC onAdLoaded:  " + ad.getAdUnitId() + "  " + ad.getNetworkName() + "   " + mrecAd);
                boolean vpnRunning = NetworkUtils.isVpnRunning();
                // The event name picks "rem" when the VPN is running and "loc" otherwise; the same
                // rule holds for every MREC event.
                AnalyticsLogger.getInstance().logAdsLoad(vpnRunning ? "native_rem_load" : "native_loc_load", vpnRunning, ad.getNetworkName(), adsId, "");
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                Log.e(TAG_MAX_ADS, "Max MREC onAdLoadFailed:  " + adUnitId + "  " + error);
                boolean vpnRunning = NetworkUtils.isVpnRunning();
                AnalyticsLogger.getInstance().logAdsFailed(vpnRunning ? "native_rem_failed" : "native_loc_failed", vpnRunning, "", error + "", "", adUnitId, "");
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                Log.e(TAG_MAX_ADS, "Max MREC onAdDisplayFailed:  " + ad.getAdUnitId() + "  " + error);
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                Log.i(TAG_MAX_ADS, "Max MREC onAdClicked:  " + ad.getAdUnitId() + "  " + ad.getNetworkName() + "   " + mrecAd);
                boolean vpnRunning = NetworkUtils.isVpnRunning();
                // The click is attributed to AppConfig.adPosition, which showMrec sets before
                // showing.
                AnalyticsLogger.getInstance().logAdsClick(vpnRunning ? "native_rem_cli" : "native_loc_cli", vpnRunning, ad.getNetworkName(), AppConfig.adPosition);
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                Log.i(TAG_MAX_ADS, "Max MREC onAdDisplayed:  " + ad.getAdUnitId() + "  " + ad.getNetworkName() + "   " + mrecAd);
                boolean vpnRunning = NetworkUtils.isVpnRunning();
                String eventName;
                if (vpnRunning) {
                    eventName = "native_rem_imp_call";
                } else {
                    eventName = "native_loc_imp_call";
                }
                String position = AppConfig.adPosition;
                String networkName = ad.getNetworkName();
                // Build the analytics parameters for the show-call event
                Logger.e("firebase >>adsShowCall<< " + eventName + "  " + position);
                Bundle bundle = new Bundle();
                // Empty or null position and source are left out of the bundle; isRemote is always
                // included.
                if (position != null && !position.isEmpty()) {
                    bundle.putString("position", position);
                }
                if (networkName != null && !networkName.isEmpty()) {
                    bundle.putString("source", networkName);
                }
                bundle.putBoolean("isRemote", vpnRunning);
                AnalyticsLogger.getInstance().getFirebaseAnalytics().logEvent(eventName, bundle);
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                Log.i(TAG_MAX_ADS, "Max MREC onAdHidden:  " + ad.getAdUnitId() + "  " + ad.getNetworkName() + "   " + mrecAd);
            }

            @Override
            public void onAdExpanded(MaxAd ad) {
                Log.i(TAG_MAX_ADS, "Max MREC onAdExpanded:  " + ad.getAdUnitId() + "  " + ad.getNetworkName() + "   " + mrecAd);
            }

            @Override
            public void onAdCollapsed(MaxAd ad) {
                Log.i(TAG_MAX_ADS, "Max MREC onAdCollapsed:  " + ad.getAdUnitId() + "  " + ad.getNetworkName() + "   " + mrecAd);
            }
        });

        Log.i(TAG_MAX_ADS, "Max MREC onAdRequest:  " + adsId + "   " + mrecAd);

        // The 300x250 dp MREC size becomes pixels by screen density, for example 600x500 px at
        // density 2.0.
        int width = AppLovinSdkUtils.dpToPx(context, 300);
        int heightPx = AppLovinSdkUtils.dpToPx(context, 250);

        mrecAd.setLayoutParams(new FrameLayout.LayoutParams(width, heightPx));
        boolean vpnRunning = NetworkUtils.isVpnRunning();
        AnalyticsLogger.getInstance().logAdsRequest(vpnRunning ? "native_rem_request" : "native_loc_request", vpnRunning, adsId, "");
        // The extra parameter is set before stopAutoRefresh so the pause takes effect at once,
        // keeping the hidden preloaded view from refreshing.
        mrecAd.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
        mrecAd.stopAutoRefresh();
        mrecAd.loadAd();
        // Replaces any earlier preloaded view for this unit id.
        mrecAds.put(adsId, mrecAd);
        // Stays hidden until showMrec attaches it and makes it visible.
        mrecAd.setVisibility(View.GONE);
    }

    public interface FallbackAction {
        void onNotReady();
    }

    /**
     * Show interstitial ads to user
     *
     * @param fallbackAction action if ads not ready
     */
    public void showInterstitial(String adsId, boolean withTopUp, FallbackAction fallbackAction) {
        // The top-up path ignores adsId and the displayed flag; in either path fallbackAction runs
        // synchronously when nothing can be shown, so it must be non-null then.
        if (withTopUp) {
            if (interstitialAd != null && interstitialAd.isReady()) {
                interstitialAd.showAd();
            } else {
                fallbackAction.onNotReady();
            }
        } else {
            MaxInterstitialAd maxInterstitialAd = interstitialAds.get(adsId);
            Boolean isDisplayed = displayedStates.get(adsId);

            // A ready ad whose displayedStates entry is true still goes to the fallback; a missing
            // entry counts as not displayed.
            if (maxInterstitialAd != null && maxInterstitialAd.isReady() &&
                    (isDisplayed == null || !isDisplayed)) {
                maxInterstitialAd.showAd();
            } else {
                fallbackAction.onNotReady();
            }
        }
    }

    public void showMrec(String adsId, String position, FrameLayout container) {

        Context context = HotApplication.instance.getApplicationContext();
        boolean vpnRunning = NetworkUtils.isVpnRunning();
        MaxAdView mrecAd1 = mrecAds.get(adsId);
        // Set first so that impression, click and show-call events of any MREC carry this
        // position.
        AppConfig.adPosition = position;

        // Every other unit's view is hidden and paused, so only the one being shown refreshes.
        for (String currentAdsId : mrecAds.keySet()) {
            if (!adsId.equals(currentAdsId)) {
                MaxAdView maxAdView = mrecAds.get(currentAdsId);
                if (maxAdView != null) {
                    maxAdView.setVisibility(View.GONE);
                    maxAdView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
                    maxAdView.stopAutoRefresh();
                }
            }
        }

        if (mrecAd1 != null) {
            // The view shown earlier for this unit is paused and destroyed before the new one
            // takes its place.
            MaxAdView shownMrec = shownMrecs.get(adsId);

            if (shownMrec != null) {
                shownMrec.setVisibility(View.GONE);
                shownMrec.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
                shownMrec.stopAutoRefresh();
                shownMrec.destroy();
            }

            int heightPx = AppLovinSdkUtils.dpToPx(context, 250);
            mrecAd1.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, heightPx));

            // A view can have only one parent, so it is detached first; removeAllViews clears
            // every child of that old parent.
            ViewGroup parent = (ViewGroup) mrecAd1.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
            AnalyticsLogger.getInstance().logAdsShow(vpnRunning ? "native_rem_imp" : "native_loc_imp", AppConfig.adPosition, "", vpnRunning);

            container.addView(mrecAd1);
            mrecAd1.setVisibility(View.VISIBLE);
            // Auto-refresh resumes only for the view now on screen.
            mrecAd1.startAutoRefresh();

            shownMrecs.put(adsId, mrecAd1);
        } else {
            // Logged when no view was preloaded for this unit; no view is added then.
            AnalyticsLogger.getInstance().logAdsNoReady(vpnRunning ? "native_rem_noready" : "native_loc_noready", AppConfig.adPosition);
        }
        // A new view is always preloaded, shown or not; it replaces the mrecAds entry, so the view
        // just shown stays tracked only in shownMrecs.
        loadMrec(adsId);
    }

    /**
     * Marker type with no methods; only its HomeCallback implementation is used above.
     */
    public interface AdsHost {
    }

    /**
     * Receives interstitial events from loadInterstitial; onAdHidden2 fires both when an ad closes
     * and when it fails to display.
     */
    public interface AdStateListener {

        void onAdLoaded2(String networkName, String adsId);

        void onAdClicked2(String networkName);

        void onAdLoadFailed2(String source, String msg, String adsId);

        void onAdDisplayed2(String networkName);

        void onAdHidden2();

        void onAdRequested(String adsId);

    }
}
