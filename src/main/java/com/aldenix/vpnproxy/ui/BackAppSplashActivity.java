/*
 * Full-screen splash that waits two seconds, then asks the ad tool to show an interstitial and
 * closes. The placement and the shared AppConfig.adLocation tag are chosen at that moment, based
 * on whether the VPN is running. When no ad is ready, the fallback logs a not-ready event. The
 * text fade-ins run for six seconds, longer than the timer, so the screen may close before they
 * end.
 */
package com.aldenix.vpnproxy.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ads.max.MaxAdsTool;
import app.analytics.AnalyticsLogger;
import app.net.AppConfig;
import app.vpn.identity.NetworkUtils;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.aldenix.vpnproxy.R;

public class BackAppSplashActivity extends AppCompatActivity {

    public CountDownTimer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title feature and fullscreen flag are set before super.onCreate and setContentView,
        // because window features must be requested before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // none title bar

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // none status bar

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activty_splash);

        TextView textView = findViewById(R.id.textView);
        TextView textView1 = findViewById(R.id.textView1);




        // The timer runs 2000 ms in total with 1000 ms ticks; onTick does nothing, so only
        // onFinish has an effect.
        timer = new CountDownTimer(2000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                String placementId = "YOUR_LOCAL_INTERSTITIAL_AD_UNIT_ID";
                // The VPN state is read when the timer ends, not at creation: VPN on gives the
                // remote splash placement and tag SR11, otherwise the local placement and tag
                // SL11.
                if(NetworkUtils.isVpnRunning()) {
                    placementId = "YOUR_REMOTE_SPLASH_AD_UNIT_ID";
                    AppConfig.adLocation = "SR11";
                } else {
                    AppConfig.adLocation = "SL11";
                }

                MaxAdsTool.getInstance().showInterstitial(placementId, false, new MaxAdsTool.FallbackAction() {
                    @Override
                    public void onNotReady() {
                        boolean running = NetworkUtils.isVpnRunning();
                        // With the VPN running, the location argument is empty; otherwise it
                        // carries AppConfig.adLocation as it stands when the fallback runs.
                        AnalyticsLogger.getInstance().logAdsNoReady(running?"spl_rem_noready":"spl_loc_noready", running?"":AppConfig.adLocation);
                    }

                });

                // The screen finishes right after the show request, without waiting for the ad to
                // appear or be dismissed.
                finish();
            }
        }.start();

        YoYo.with(Techniques.FadeInLeft)
                .duration(6000)
                .playOn(textView);

        YoYo.with(Techniques.FadeInLeft)
                .duration(6000)
                .playOn(textView1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A screen left before the two seconds neither asks for the ad nor stays held by the timer.
        timer.cancel();
    }
}
