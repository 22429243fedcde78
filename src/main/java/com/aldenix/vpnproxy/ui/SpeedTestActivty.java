/*
 * Runs a download speed test and shows the live speed on a dashboard gauge. Pressing start checks
 * the network, pings AppConfig.host on a background thread, resets the totals and starts the
 * TrafficMonitor with speedListener. It then enqueues a download of
 * HotApplication.instance.speedTestUrl through SpeedTestClient, with a SpeedTestCallback for this
 * screen. Leaving by the back button or back key requests an exit interstitial once a test has
 * started. onDestroy sets the client's shared cancelled flag and stops the monitor's looper.
 */
package com.aldenix.vpnproxy.ui;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.ads.max.MaxAdsTool;
import app.analytics.AnalyticsLogger;
import app.home.SpeedTestCallback;
import app.net.AppConfig;
import app.net.DownloadCallback;
import app.net.SpeedTestClient;
import app.net.TaskExecutor;
import app.net.TrafficMonitor;
import app.ui.base.BaseActivity;
import app.ui.dialog.AdDialog;
import app.ui.dialog.IntTriple;
import app.vpn.identity.NetworkUtils;

import com.aldenix.vpnproxy.HotApplication;
import com.aldenix.vpnproxy.R;
import com.aldenix.vpnproxy.ui.widget.DashboardView;

import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Request;

public class SpeedTestActivty extends BaseActivity implements View.OnClickListener {
    public TrafficMonitor speedTester = new TrafficMonitor(2);
    /**
     * Written by the background ping task; holds -1 until a ping result is stored.
     */
    public long pingTime = -1;
    /**
     * sampleCount and totalSpeed accumulate the download samples of one run; both are reset when
     * start is pressed.
     */
    public int sampleCount = 0;
    public double totalSpeed = 0D;
    /**
     * Set once start passes the network check and never cleared here, so any exit after a test
     * began requests the ad.
     */
    public boolean testing = false;
    public AdDialog dialog;

    public TextView unitText;
    public TextView speedValueText;
    public DashboardView dashboard;

    public TextView startButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test);

        AnalyticsLogger.getInstance().logSpeedTestActivity("open_speed_test");
        // 界面进入事件上传
        findViewById(R.id.back_button).setOnClickListener(this);
        startButton = findViewById(R.id.start_button);
        startButton.setOnClickListener(this);

        unitText = findViewById(R.id.unit_text);
        speedValueText = findViewById(R.id.value_text);
        dashboard = findViewById(R.id.dashBoard);

        // A single IntTriple with the striped color is handed to the dashboard as its highlight
        // setting.
        ArrayList<IntTriple> list = new ArrayList<>();
        list.add(new IntTriple(140, 260, getResources().getColor(R.color.dashboard_striped_color)));
        dashboard.setStripeHighlightColorAndRange(list);
    }

    /**
     * Called with upload and download speeds; only the download speed feeds the totals and the
     * dashboard, and views are touched only through runOnUiThread.
     */
    public TrafficMonitor.SpeedListener speedListener = new TrafficMonitor.SpeedListener() {
        @Override
        public void onSpeedChanged(final double uploadSpeed, final double downloadSpeed) {
            sampleCount++;
            totalSpeed += downloadSpeed;

            // Locale.US keeps a decimal point, so Float.parseFloat can read the text back on any
            // device locale. For example, 3,670,016 divided by 1,048,576 formats as "3.5 ". The
            // counters change on the calling thread; only the view updates are posted to the UI
            // thread.
            final String  text = String.format(Locale.US, "%.1f ", downloadSpeed / (1024*1024));
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        dashboard.setValue(Float.parseFloat(text), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        dashboard.setValue(0, true);
                    }
                    dashboard.setHeaderTitle("MB/s");
                }
            });
        }
    };

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.start_button) {
            AnalyticsLogger.getInstance().logSpeedTestActivity("click_speed_test");
            // 界面按钮点击事件上传

            if (NetworkUtils.getNetworkType(this) == NetworkUtils.NetworkType.NETWORK_NO) {
                AnalyticsLogger.getInstance().logNoNetwork("speedTest");
                dialog = NetworkUtils.showNoNetworkDialog(this);
                return;
            }
            testing = true;
            Toast.makeText(this, "Start speed test!", Toast.LENGTH_SHORT).show();
            // Start is disabled for the run; nothing in this class enables it again.
            startButton.setEnabled(false);
            // The ping runs off the main thread, and its result lands in pingTime later, possibly
            // after the download has begun.
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    pingTime = NetworkUtils.pingHost(AppConfig.host, AppConfig.port);
                }
            });
            // The totals are cleared and lastSampleTime is set before the listener is attached, so
            // the first sample is measured from this start.
            totalSpeed = 0;
            sampleCount = 0;
            speedTester.handler.sendEmptyMessage(1);
            speedTester.lastSampleTime = SystemClock.elapsedRealtime();
            speedTester.listener = speedListener;

            SpeedTestClient client = SpeedTestClient.getInstance();
            String cachePath = HotApplication.instance.getApplicationContext().getCacheDir().getAbsolutePath();
            SpeedTestCallback callback = new SpeedTestCallback(this);
            // The flag is cleared before the new request, so a cancel left by an earlier exit does
            // not stop this run.
            client.cancelled = false;
            // Accept-Encoding identity asks the server not to compress the body, so the bytes
            // counted are the bytes sent.
            Request request = new Request.Builder().header("Accept-Encoding", "identity")
                    .url(HotApplication.instance.speedTestUrl).build();
            long requestTime = System.currentTimeMillis();
            client.client.newCall(request).enqueue(new DownloadCallback(client, callback, cachePath, "test", requestTime));

        } else if (viewId == R.id.back_button){
            SpeedTestClient.getInstance().cancelled = true;
            loadInterstitialAd();
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        SpeedTestClient.getInstance().cancelled = true;
        // quitSafely lets messages that are already due run, then stops the looper, so the handler
        // accepts no further work.
        speedTester.handler.getLooper().quitSafely();
        if(dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Returns at once unless a test was started. The placement depends on whether the VPN is
     * running, and adLocation is set to speedTest before the show request so the fallback can
     * report it.
     */
    public final void loadInterstitialAd() {
        if(!testing) {// 未测速时，不需要退出广告
            return;
        }

        String placementId = "YOUR_LOCAL_INTERSTITIAL_AD_UNIT_ID";
        if(NetworkUtils.isVpnRunning()) {
            placementId = "YOUR_REMOTE_SPEED_TEST_AD_UNIT_ID";
        }

        AppConfig.adLocation = "speedTest";
        MaxAdsTool.getInstance().showInterstitial(placementId, false, new MaxAdsTool.FallbackAction() {
            @Override
            public void onNotReady() {
                boolean running = NetworkUtils.isVpnRunning();
                AnalyticsLogger.getInstance().logAdsNoReady(running?"spl_loc_noready":"int_rem_noready", AppConfig.adLocation);
            }


        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the back key the ad is requested before the default handling finishes the
        // screen.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            loadInterstitialAd();
        }

        return super.onKeyDown(keyCode, event);
    }
}
