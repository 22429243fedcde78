/*
 * Drives the splash screen. During the last six seconds of the countdown, each tick shows the
 * progress bar and checks whether the interstitial is ready, finishing early if it is. Finishing
 * records the splash end time, opens the home screen, closes the splash, sets the ad location to
 * SL01, and shows the interstitial, logging spl_loc_noready when it cannot.
 */
package app.home;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.View;

import app.analytics.AnalyticsLogger;
import app.ads.max.MaxAdsTool;
import app.net.AppConfig;

import com.aldenix.vpnproxy.ui.HomeActivity;
import com.aldenix.vpnproxy.ui.SplashActivity;
import com.safedk.android.utils.Logger;

public class SplashCountDownTimer extends CountDownTimer {

    public final SplashActivity activity;

    public SplashCountDownTimer(SplashActivity activity,long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if(millisUntilFinished < 6000){

            if(activity.progressBar != null){
                activity.progressBar.setVisibility(View.VISIBLE);
            }
            boolean adsReady = MaxAdsTool.getInstance().isReady("YOUR_AD_UNIT_ID", true);
            if (adsReady) {
                // onFinish runs directly and cancel then stops later ticks, so the timer does not
                // finish a second time.
                onFinish();
                cancel();
            }
        }
    }

    /**
     * Starts the given activity after a debug log and skips a null intent.
     */
    public static void startActivityLogged(Activity act, Intent targetIntent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (targetIntent == null) {
            return;
        }
        act.startActivity(targetIntent);
    }

    @Override
    public void onFinish() {
        AppConfig.splashFinishTime = System.currentTimeMillis();
        startActivityLogged(activity, new Intent(activity, HomeActivity.class));
        activity.finish();
        AppConfig.adLocation = "SL01";
        MaxAdsTool.getInstance().showInterstitial("YOUR_AD_UNIT_ID", true, new MaxAdsTool.FallbackAction() {

            public void onNotReady() {

                AnalyticsLogger.getInstance().logAdsNoReady("spl_loc_noready", "SL01");
            }
        });
    }
}
