/*
 * Launch splash shown full screen while startup work proceeds. onCreate registers this activity on
 * EventBus, shows a no-network dialog when offline and logs the network type to Firebase. It also
 * starts a 12-second SplashCountDownTimer that receives this activity and wires the logo to
 * EasterEggClickListener with the stored EASTER_EGG flag. The sticky ad-init event then triggers
 * loading of the local interstitial and an MREC. onDestroy undoes the bus registration, the dialog
 * and the timer in turn.
 */
package com.aldenix.vpnproxy.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.ads.max.MaxAdsTool;
import app.analytics.AnalyticsLogger;
import app.analytics.MmkvStore;
import app.event.EventUtils;
import app.home.EasterEggClickListener;
import app.home.SplashCountDownTimer;
import app.log.Logger;
import app.model.CountValue;
import app.ui.base.BaseActivity;
import app.ui.dialog.AdDialog;
import app.vpn.identity.NetworkUtils;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.aldenix.vpnproxy.HotApplication;
import com.aldenix.vpnproxy.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashActivity extends BaseActivity {

    public CountDownTimer timer;

    public int tapCount = 1;
    public long firstTapTime = 0;
    public View logoView;
    public ProgressBar progressBar;
    public AdDialog dialog;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // none title bar

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // none status bar

        super.onCreate(savedInstanceState);

        Logger.debug("【splash onCreate】");
        EventBus.getDefault().register(this);

        setContentView(R.layout.activty_splash);
        logoView = findViewById(R.id.logo_image);
        progressBar = findViewById(R.id.progress_bar);

        // Being offline only adds the dialog; the logging, timer and animations below still run.
        if (NetworkUtils.getNetworkType(this) == NetworkUtils.NetworkType.NETWORK_NO) {
            AnalyticsLogger.getInstance().logNoNetwork("openApp");
            dialog = NetworkUtils.showNoNetworkDialog(this);
        }

        Logger.e("firebase >>network type<< ");
        Bundle networkBundle = new Bundle();
        // The network type is read again from the application context and sent by its enum name.
        networkBundle.putString("network_type", NetworkUtils.getNetworkType(HotApplication.instance).name());
        AnalyticsLogger.getInstance().getFirebaseAnalytics().logEvent("network_type", networkBundle);

        // The timer runs 12,000 ms in 1,000 ms ticks; the reference is kept so onDestroy can
        // cancel it.
        timer = new SplashCountDownTimer(this, 12 * 1000, 1000).start();

        // A missing key reads as false.
        boolean easterEgg = MmkvStore.store.getBoolean("EASTER_EGG", false);

        logoView.setOnClickListener(new EasterEggClickListener(this, easterEgg));

        TextView textView = findViewById(R.id.textView);
        TextView textView1 = findViewById(R.id.textView1);

        YoYo.with(Techniques.FadeInLeft)
                .duration(6000)
                .playOn(textView);

        YoYo.with(Techniques.FadeInLeft)
                .duration(6000)
                .playOn(textView1);
    }

    /**
     * Because the subscription is sticky and runs on the main thread, an ad-init event posted
     * before the register call in onCreate is still delivered once registration happens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void masterAdInitFinish(final CountValue value) {
        int code = value.value;
        String msg = "max ad init event";
        Logger.debug("【splash "+ msg + "】");
        // Only status 0 from EventUtils.getStatus starts loading; any other code does nothing
        // beyond the debug log.
        if(EventUtils.getStatus(code) == 0) {
            MaxAdsTool.getInstance().loadInterstitial(this, "YOUR_LOCAL_INTERSTITIAL_AD_UNIT_ID", false, true, new MaxAdsTool.AdStateListener() {
                // Each listener stage logs its own event name, all tagged SL01.
                @Override
                public void onAdLoaded2(String id, String impressionId) {
                    AnalyticsLogger.getInstance().logAdsLoad("spl_loc_load", false, id, impressionId, "SL01");
                }

                @Override
                public void onAdClicked2(String impressionId) {
                    AnalyticsLogger.getInstance().logAdsClick("spl_loc_cli", false, impressionId, "SL01");
                }

                @Override
                public void onAdLoadFailed2(String id, String impressionId, String error) {
                    AnalyticsLogger.getInstance().logAdsFailed("spl_loc_failed", false, id, impressionId, "", error, "SL01");
                }

                @Override
                public void onAdDisplayed2(String impressionId) {
                    AnalyticsLogger.getInstance().logAdsShow("spl_loc_imp", "SL01", impressionId, NetworkUtils.isVpnRunning());
                }

                @Override
                public void onAdHidden2() {
                    // After the ad is closed, the shared interstitial is destroyed and cleared
                    // from MaxAdsTool, so the tool no longer holds it.
                    MaxAdsTool maxAdsTool = MaxAdsTool.getInstance();
                    MaxInterstitialAd interstitialAd = maxAdsTool.interstitialAd;
                    if (interstitialAd != null) {
                        interstitialAd.destroy();
                        maxAdsTool.interstitialAd = null;
                    }
                }

                @Override
                public void onAdRequested(String impressionId) {
                    AnalyticsLogger.getInstance().logAdsRequest("spl_loc_request", false, impressionId, "SL01");
                }
            });
            // The MREC is loaded right after the interstitial request, on the same status-0 path.
            MaxAdsTool.getInstance().loadMrec("YOUR_MREC_AD_UNIT_ID");

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        progressBar = null;

        // This matches the register call in onCreate, so the bus stops delivering events to the
        // destroyed activity and stops holding it.
        EventBus.getDefault().unregister(this);

        if (dialog != null) {
            dialog.dismiss();
        }

        // Cancelling stops the timer from reaching its finish after the screen is gone; nulling
        // drops the reference.
        timer.cancel();
        timer = null;
    }

}
