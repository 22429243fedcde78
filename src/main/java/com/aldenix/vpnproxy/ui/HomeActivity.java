/*
 * Runs the main VPN screen. The connect button asks for VPN consent and starts the VPN service.
 * statusReceiver then reacts to status codes broadcast back by switching the UI between connected
 * and ready states, starting or stopping traffic sampling and the keep-alive timer, and sending
 * delayed online or offline reports. Server choice is shared through static AppConfig fields, and
 * the connection counters are fed by TrafficMonitor through speedListener. The connect path runs
 * prepareVpn, then request 111, then the service start, then status 31, then the transition
 * screen. The disconnect path runs the confirm dialog, then command code 4, then status 32 or 41.
 */
package com.aldenix.vpnproxy.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.ads.max.MaxAdsTool;
import app.analytics.AnalyticsLogger;
import app.analytics.MmkvStore;
import app.analytics.NetworkStateReceiver;
import app.analytics.RegisterReceiverTask;
import app.analytics.ServerManager;
import app.analytics.UnregisterReceiverTask;
import app.model.IntValue;
import app.model.StringPair;
import app.model.TextValue;
import app.net.AppConfig;
import app.net.TaskExecutor;
import app.net.TrafficMonitor;
import app.home.ConnectionTimerTask;
import app.home.HomeCallback;
import app.home.HomeCountDownTimer;
import app.ui.base.BaseActivity;
import app.ui.dialog.AdDialog;
import app.ui.dialog.ProgressDialog;
import app.vpn.identity.NetworkUtils;

import com.applovin.mediation.ads.MaxAdView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.aldenix.vpnproxy.HotApplication;
import com.aldenix.vpnproxy.R;
import com.aldenix.vpnproxy.bean.LineListBean;
import com.aldenix.vpnproxy.v2ray.HotVpnService;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import location.LocationInfo;
import app.log.Logger;
import app.util.ServiceLauncher;

/**
 * Serves as the click listener for every view wired in onCreate, and as the network listener
 * registered through NetworkStateReceiver in onCreate and removed in onDestroy.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener, NetworkStateReceiver.NetworkChangeListener {
    public static final int DEFAULT_CODE = 0;
    /**
     * Its handler gets message 1 on each connect, and its looper is quit in onDestroy. After that,
     * messages sent to the handler are dropped.
     */
    public TrafficMonitor trafficMonitor = new TrafficMonitor(2);
    public RelativeLayout mainLayout;
    public RelativeLayout shareLayout;
    public RelativeLayout settingsLayout;
    public ImageView connectButton;
    public ImageView ringInner;
    public ImageView ringOuter;
    public TextView timerText;
    public ImageView flagImage;
    public ImageView statusIcon;
    public TextView statusText;
    public RelativeLayout fastServerButton;

    public FrameLayout adContainer;

    public ImageView linkBanner;
    /**
     * Counts speed callbacks since the last connect. formatDuration turns it into the timer text,
     * and the disconnect branch copies it into connectDuration.
     */
    public int tickCount = 0;
    /**
     * Running sums of the per-sample upload and download values. Both the connect and the
     * disconnect branch reset them to 0.
     */
    public double uploadBytes = 0;
    public double downloadBytes = 0;
    public int connectDuration = 0;
    /**
     * Snapshots of the sums taken at disconnect. They feed the sticky result events and the
     * connect_info event.
     */
    public double lastUpload = 0;
    public double lastDownload = 0;
    /**
     * Becomes true only when the user confirms a disconnect. It stops interstitial retries and
     * makes onAdHidden2 send the service command.
     */
    public boolean userDisconnecting = false;
    /**
     * Is "smart" from the connect button, or the connectType extra from a result code 222. It is
     * sent with connect_ok.
     */
    public String connectType = "";
    /**
     * Counts failed interstitial loads since the last successful one. It caps the reloads in
     * loadInterstitialAd.
     */
    public int retryCount = 0;
    /**
     * Holds the latest blockIfRestricted result. It is refreshed in onCreate and on each connect
     * tap.
     */
    public boolean blockedFlag = false;
    /**
     * Created on first use and then reused. dismissLoading hides it on every failure path and
     * after the connected animation.
     */
    public ProgressDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Logger.debug("【home activity onCreate】");
        // onDestroy pauses the app-wide image requests; a new Home takes them up again.
        Glide.with(getApplicationContext()).resumeRequests();
        // EventBus throws if the same subscriber is registered twice, so registration is skipped
        // when this instance is already subscribed.
        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        DrawerLayout drawerLayout = findViewById(R.id.main_layout_parent);
        NavigationView navView = findViewById(R.id.left_layout);

        // init view
        mainLayout = findViewById(R.id.main_layout);
        // Every clickable view routes to onClick, which switches on the view id.
        mainLayout.setOnClickListener(this);
        shareLayout = findViewById(R.id.rl_share);
        shareLayout.setOnClickListener(this);
        settingsLayout = findViewById(R.id.rl_setting);
        settingsLayout.setOnClickListener(this);
        connectButton = findViewById(R.id.btn_connect);
        connectButton.setOnClickListener(this);
        ringInner = findViewById(R.id.iv_ring_inner);
        ringOuter = findViewById(R.id.iv_ring_outer);
        timerText = findViewById(R.id.tv_connect_time);
        flagImage = findViewById(R.id.iv_flag);
        statusIcon = findViewById(R.id.iv_safe);
        statusText = findViewById(R.id.tv_status);
        fastServerButton = findViewById(R.id.rl_fast_server);
        adContainer = findViewById(R.id.native_ad_container);
        linkBanner = findViewById(R.id.link_banner);
        linkBanner.setOnClickListener(this);

        fastServerButton.setOnClickListener(this);
        // 注册网络状态监听
        NetworkStateReceiver networkStateReceiver = NetworkStateReceiver.NetworkStateHolder.INSTANCE;
        // The shared NetworkStateReceiver is registered on the UI thread, with this activity as
        // its change listener. onDestroy undoes this through UnregisterReceiverTask.
        runOnUiThread(new RegisterReceiverTask(networkStateReceiver, this, this));

        // Status codes from the VPN service arrive on this app-internal action.
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of statusReceiver.
        ContextCompat.registerReceiver(this, statusReceiver, new IntentFilter("com.aldenix.vpnproxy.action.activity"), ContextCompat.RECEIVER_NOT_EXPORTED);

        updateLinkBanner();
        // The first native ad uses the "main_native" placement. loadNativeAd picks the ad unit
        // from the current VPN state.
        loadNativeAd("main_native");
        MaxAdsTool.getInstance().host = new HomeCallback(this);
        // Running the check here shows the restriction dialog as soon as the screen opens, not
        // only when connect is tapped.
        blockedFlag = blockIfRestricted();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        Glide.with(getApplicationContext()).pauseRequests();
        // Stops the monitor's sampling thread. Because onDestroy runs this once, a destroyed
        // instance never samples again.
        trafficMonitor.handler.getLooper().quitSafely();

        unregisterReceiver(statusReceiver);
        NetworkStateReceiver networkStateReceiver = NetworkStateReceiver.NetworkStateHolder.INSTANCE;
        // A pending debounce countdown is cancelled and cleared before the receiver is
        // unregistered, so no callback from it fires after this activity is gone.
        CountDownTimer countDownTimer = networkStateReceiver.debounceTimer;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        networkStateReceiver.debounceTimer = null;
        runOnUiThread(new UnregisterReceiverTask(networkStateReceiver, this, this));
        // Dismisses the last dialog shown by showNoNetworkDialog so its window does not outlive
        // the activity.
        if (noNetworkDialog != null) {
            noNetworkDialog.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves the whole task to the background instead of finishing, so this activity, its
        // receivers and the traffic monitor keep running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getBackDesktopStatus(IntValue intValue) {
        // ForegroundTracker posts 1 on the return to the foreground and 2 on going to the background.
        switch (intValue.value) {
            case 1:
                // Case 1 shows the return splash screen first, then reloads the home native ad for
                // the current VPN state.
                startActivity(new Intent(this, BackAppSplashActivity.class));
                loadNativeAd(NetworkUtils.isVpnRunning() ? "con_result" : "main_native");
                // Only when no network is present does it log the loss and show the no-network
                // dialog. That dialog is kept so onDestroy can dismiss it.
                if (NetworkUtils.getNetworkType(this) == NetworkUtils.NetworkType.NETWORK_NO) {
                    AnalyticsLogger.getInstance().logNoNetwork("backApp");
                    noNetworkDialog = NetworkUtils.showNoNetworkDialog(this);
                }
                break;
            case 2:
                // Case 2 loads a splash ad ready for the next return, then stops the MREC views so
                // they do not keep refreshing in the background.
                loadSplashAd();

                // hide and pause every MREC view
                MaxAdsTool tool = MaxAdsTool.getInstance();
                // Each ad unit key is looked up in both mrecAds and shownMrecs, because a unit can
                // have a view in either map. Null entries are skipped.
                for (String adUnitId : tool.mrecAds.keySet()) {
                    MaxAdView adView = tool.mrecAds.get(adUnitId);
                    if (adView != null) {
                        adView.setVisibility(View.GONE);
                        // Without this extra, stopAutoRefresh may wait for the running refresh
                        // cycle. The extra asks the ad SDK to pause at once.
                        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
                        adView.stopAutoRefresh();
                    }
                    MaxAdView mrecView = tool.shownMrecs.get(adUnitId);
                    if (mrecView != null) {
                        mrecView.setVisibility(View.GONE);
                        mrecView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
                        mrecView.stopAutoRefresh();
                    }
                }
                break;
            default:
                break;
        }
    }

    public AdDialog noNetworkDialog;

    @Override
    public void onNetworkLost() {
    }

    @Override
    public void onNetworkChanged(NetworkUtils.NetworkType networkType) {
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onConnectTime(TextValue event) {
        timerText.setText(event.text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                String text = "HotVPN\nhttps://play.google.com/store/apps/details?id=com.aldenix.vpnproxy";
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;
            case R.id.rl_setting:
                startActivity(new Intent(this, SettingAcitivty.class));
                break;
            case R.id.rl_fast_server: {
                Logger.event("firebase event >>hom_fast_server_btn<<");
                Bundle bundle = new Bundle();
                AnalyticsLogger.instance.getFirebaseAnalytics().logEvent("hom_fast_server_btn", bundle);
                if (NetworkUtils.getNetworkType(this) == NetworkUtils.NetworkType.NETWORK_NO) {
                    AnalyticsLogger.getInstance().logNoNetwork("homeFastServerBtn");
                    noNetworkDialog = NetworkUtils.showNoNetworkDialog(this);
                    return;
                }
                // The server list uses request 221. Its result codes 222 and 333 are handled in
                // onActivityResult without checking the request code.
                startActivityForResult(new Intent(this, ServerListAcitivty.class), 221);
                break;
            }
            case R.id.btn_connect: {
                // The assignment both refreshes blockedFlag and tests it. For a restricted user
                // the dialog is shown again and the tap does nothing else.
                if (blockedFlag = blockIfRestricted()) return;
                userDisconnecting = false;
                // A running VPN turns the button into a disconnect prompt, and the method returns
                // before any connect logic runs.
                if (NetworkUtils.isVpnRunning()) {
                    Logger.event("firebase event >>hom_hj_dis_btn<<");
                    Bundle bundle = new Bundle();
                    AnalyticsLogger.instance.getFirebaseAnalytics().logEvent("hom_hj_dis_btn", bundle);
                    AdDialog dialog = new AdDialog(this);
                    dialog.show();
                    dialog.ratingView.setText("Reminder");
                    dialog.iconView.setBackgroundResource(R.drawable.icon_alert);
                    dialog.subtitleView.setText("Do you want to disconnect?");
                    dialog.loadAd("con_confirm");
                    // priceView confirms the disconnect; nameView declines it and refreshes the
                    // native ad.
                    View.OnClickListener leftListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            userDisconnecting = true;
                            AnalyticsLogger.getInstance().logDisconConfirmButton("yes");
                            // If an interstitial is ready, the service command waits for that ad
                            // to close, and onAdHidden2 sends it. Otherwise it is sent here at
                            // once.
                            if (!MaxAdsTool.getInstance().isReady("INTERSTITIAL_AD_UNIT_ID", false)) {
                                ServiceLauncher.sendCommand(HomeActivity.this, "com.aldenix.vpnproxy.action.service", 4, "");
                            }
                            // Passing false opens the transition screen in its disconnected mode.
                            // It also arms HomeCountDownTimer when no interstitial is ready.
                            startTransition(HomeActivity.this, false);
                            dialog.dismiss();
                        }
                    };
                    View.OnClickListener rightListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            userDisconnecting = false;
                            AnalyticsLogger.getInstance().logDisconConfirmButton("no");
                            dialog.dismiss();
                            loadNativeAd("con_result");
                        }
                    };
                    dialog.priceView.setOnClickListener(leftListener);
                    dialog.nameView.setOnClickListener(rightListener);
                    return;
                }
                Logger.event("firebase event >>hom_hj_con_btn<<");
                Bundle bundle = new Bundle();
                bundle.putString("serverName", AppConfig.line);
                bundle.putLong("ping", AppConfig.ping);
                AnalyticsLogger.instance.getFirebaseAnalytics().logEvent("hom_hj_con_btn", bundle);
                if (HotApplication.instance.getTenjinSdk() != null) {
                    HotApplication.instance.getTenjinSdk().eventWithName("hom_hj_con_btn");
                }
                // Marks this attempt as a one-tap connect. A server-list reconnect replaces the
                // value with the extra from its result.
                connectType = "smart";
                prepareVpn();
                break;
            }
            case R.id.link_banner: {
                Logger.event("firebase >>homeH5Click<< ");
                Bundle bundle = new Bundle();
                bundle.putString("IP", AppConfig.ip);
                AnalyticsLogger.instance.getFirebaseAnalytics().logEvent("home_H5_click", bundle);
                NetworkUtils.openInBrowser(HomeActivity.this, AppConfig.localUrl);
                break;
            }
            default:
                break;
        }
    }

    public final void loadSplashAd() {
        // While the VPN runs, the remote splash unit is used, otherwise the local interstitial
        // unit. Each callback re-checks the state to pick its event name.
        String adUnitId = NetworkUtils.isVpnRunning() ? "YOUR_REMOTE_SPLASH_AD_UNIT_ID" : "YOUR_LOCAL_INTERSTITIAL_AD_UNIT_ID";
        MaxAdsTool.getInstance().loadInterstitial(this, adUnitId, true, false, new MaxAdsTool.AdStateListener() {
            @Override
            public void onAdLoaded2(String adsName, String adType) {
                boolean active = NetworkUtils.isVpnRunning();
                // The "SL11" label is sent only for the local, VPN-off case. The remote case sends
                // an empty string.
                AnalyticsLogger.getInstance().logAdsLoad(active ? "spl_rem_load" : "spl_loc_load", active, adsName, adType, active ? "" : "SL11");
            }

            @Override
            public void onAdClicked2(String adType) {
                boolean active = NetworkUtils.isVpnRunning();
                AnalyticsLogger.getInstance().logAdsClick(active ? "spl_rem_cli" : "spl_loc_cli", active, adType, AppConfig.adLocation);
            }

            @Override
            public void onAdLoadFailed2(String errorMsg, String adsName, String adType) {
                boolean active = NetworkUtils.isVpnRunning();
                AnalyticsLogger.getInstance().logAdsFailed(active ? "spl_rem_failed" : "spl_loc_failed", active, errorMsg, adsName, "", adType, active ? "" : "SL11");
            }

            @Override
            public void onAdDisplayed2(String adsName) {
                boolean active = NetworkUtils.isVpnRunning();
                AnalyticsLogger.getInstance().logAdsShow(active ? "spl_rem_imp" : "spl_loc_imp", AppConfig.adLocation, adsName, active);
            }

            @Override
            public void onAdRequested(String adsName) {
                boolean active = NetworkUtils.isVpnRunning();
                AnalyticsLogger.getInstance().logAdsRequest(active ? "spl_rem_request" : "spl_loc_request", active, adsName, active ? "" : "SL11");
            }

            @Override
            public void onAdHidden2() {
            }
        });
    }

    /**
     * Loads the interstitial unit that the connect and disconnect flows check with isReady. Its
     * callbacks also drive retries and the deferred disconnect.
     */
    public final void loadInterstitialAd() {
        MaxAdsTool.getInstance().loadInterstitial(this, "INTERSTITIAL_AD_UNIT_ID", true, false, new MaxAdsTool.AdStateListener() {
            @Override
            public void onAdLoaded2(String adsName, String adType) {
                AnalyticsLogger.getInstance().logAdsLoad("int_rem_load", NetworkUtils.isVpnRunning(), adsName, adType, "");
                // A successful load resets the failure count, so later failures get a full set of
                // retries.
                retryCount = 0;
            }

            @Override
            public void onAdClicked2(String adType) {
                AnalyticsLogger.getInstance().logAdsClick("int_rem_cli", NetworkUtils.isVpnRunning(), adType, AppConfig.adLocation);
            }

            @Override
            public void onAdLoadFailed2(String errorMsg, String adsName, String adType) {
                AnalyticsLogger.getInstance().logAdsFailed("int_rem_failed", NetworkUtils.isVpnRunning(), errorMsg, adsName, "", adType, "");
                // retry up to three times unless the user is disconnecting
                if (!userDisconnecting) {
                    // Trace with retryCount starting at 0: failures at counts 0, 1 and 2 each
                    // reload. The failure at count 3 only increments the counter to 4. That gives
                    // three reloads after the first failure.
                    if (retryCount < 3) {
                        loadInterstitialAd();
                    }
                    retryCount++;
                }
            }

            @Override
            public void onAdDisplayed2(String adsName) {
                AnalyticsLogger.getInstance().logAdsShow("int_rem_imp", AppConfig.adLocation, adsName, NetworkUtils.isVpnRunning());
            }

            @Override
            public void onAdHidden2() {
                // Only a confirmed disconnect sends the command here. This is the deferred path
                // taken when an ad was ready at confirmation time.
                if (userDisconnecting) {
                    ServiceLauncher.sendCommand(HomeActivity.this, "com.aldenix.vpnproxy.action.service", 4, "");
                    // A one-second countdown whose onTick does nothing. After one second, onFinish
                    // reports an impression to the transition screen if an instance exists.
                    new CountDownTimer(1000L, 1000L) {
                        @Override
                        public void onFinish() {
                            TransitionAcitivty transition = TransitionAcitivty.instance;
                            if (transition != null) {
                                transition.reportAdImpression();
                            }
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }
                    }.start();
                }
            }

            @Override
            public void onAdRequested(String adsName) {
                AnalyticsLogger.getInstance().logAdsRequest("int_rem_request", NetworkUtils.isVpnRunning(), adsName, "");
            }
        });
    }

    public final void prepareVpn() {
        // Other VPN interfaces are only looked for while this app's VPN is down. otherVpnType is
        // cleared first, so a stale value from an earlier check is not reused.
        if (!NetworkUtils.isVpnRunning()) {
            AppConfig.otherVpnType = "";
            boolean other = false;
            try {
                //循环遍历本设备上的所有网络连接接口
                List<String> networkInterfaces = new ArrayList<>();
                //NetworkInterface.getNetworkInterfaces()可以返回所有网络接口的一个枚举Enumeration<NetworkInterface>
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
                    if (networkInterface.isUp())
                        networkInterfaces.add(networkInterface.getName());
                // Only interfaces that are up count. For example, up interfaces [wlan0, tun0] give
                // otherVpnType "tun0" and other true. With both tun0 and ppp0 the value is
                // "tun0,ppp0".
                if (networkInterfaces.contains("tun0") && networkInterfaces.contains("ppp0")) {
                    AppConfig.otherVpnType = "tun0,ppp0";
                } else if (networkInterfaces.contains("tun0")) {
                    AppConfig.otherVpnType = "tun0";
                } else if (networkInterfaces.contains("ppp0")) {
                    AppConfig.otherVpnType = "ppp0";
                }
                other = (networkInterfaces.contains("tun0") || networkInterfaces.contains("ppp0"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (other) {
                Logger.event("firebase event >>other_vpn<<");
                Bundle b = new Bundle();
                b.putString("otherVpnType", AppConfig.otherVpnType);
                AnalyticsLogger.instance.getFirebaseAnalytics().logEvent("other_vpn", b);
            }
        }
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(HomeActivity.this);
        }
        // The dialog can't be cancelled by the user. Only dismissLoading closes it, on each
        // failure branch or at the end of the connected animation.
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
        // VpnService.prepare returns null once consent is already granted. In that case the
        // consent result is simulated by calling onActivityResult directly with RESULT_OK and null
        // data.
        final Intent intent = VpnService.prepare(this);
        if (intent == null) {
            onActivityResult(111, Activity.RESULT_OK, null);
        } else {
            startActivityForResult(intent, 111);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 111 is the VPN consent result. It arrives either from the system dialog or from
        // the direct call in prepareVpn.
        if (111 == requestCode) {
            // A declined consent dialog returns RESULT_CANCELED: nothing is started.
            if (resultCode != Activity.RESULT_OK) {
                dismissLoading();
                return;
            }
            Map<String, String> map = new HashMap<>();
            map.put("openApp", NetworkUtils.formatTimestamp(AppConfig.openAppTime));
            map.put("initApi", NetworkUtils.formatTimestamp(AppConfig.initApiTime));
            map.put("splashFinish", NetworkUtils.formatTimestamp(AppConfig.splashFinishTime));
            map.put("lineRes", NetworkUtils.formatTimestamp(AppConfig.lineResTime));
            map.put("userIdRes", NetworkUtils.formatTimestamp(AppConfig.userIdResTime));
            map.put("startVpn", NetworkUtils.formatTimestamp(System.currentTimeMillis()));
            new Gson().toJson(map);

            //判断用户网络弹窗提示
            if (NetworkUtils.getNetworkType(this) == NetworkUtils.NetworkType.NETWORK_NO) {
                AnalyticsLogger.getInstance().logNoNetwork("smartBtn");
                noNetworkDialog = NetworkUtils.showNoNetworkDialog(this);
                AnalyticsLogger.getInstance().logConnectFailed("noNetwork");
                dismissLoading();
                return;
            }
            // Only logs an event with this identifier. The connect goes on either way.
            if ("4d0e40dc-cf82-4c80-92ec-c10a02c8102d".equals(AppConfig.userId)) {
                Logger.event("firebase event -->>use_common_uuid<<");
                Bundle b = new Bundle();
                b.putString("uuid", AppConfig.userId);
                AnalyticsLogger.instance.getFirebaseAnalytics().logEvent("use_common_uuid", b);
            }
            // With no outbound config, random() tries to pick a jp or us line and build one. A
            // nonzero result means no line could be picked, and the attempt ends with a toast.
            if (NetworkUtils.outboundConfig == null) {
                if (random() != 0) {
                    Toast.makeText(this, "Please Connect To Another Server.", Toast.LENGTH_SHORT).show();
                    AnalyticsLogger.getInstance().logConnectFailed("noLine");
                    dismissLoading();
                    return;
                }
            }

            Logger.event("firebase event >>hom_avail_btn<<");
            Bundle b = new Bundle();
            AnalyticsLogger.instance.getFirebaseAnalytics().logEvent("hom_avail_btn", b);

            Logger.service("【Hot V Service Manager Start VPN】");
            Intent serviceIntent = new Intent(getApplicationContext(), HotVpnService.class);
            // From API 26 on, the service is started with startForegroundService. The platform
            // then requires the service to enter the foreground shortly after starting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        }

        // This check runs for every request code. Code 222 comes back from the server list with a
        // connectType extra, so data must be non-null there, and a new connect starts. Code 333
        // only reloads the native ad.
        if (resultCode == 222) {
            userDisconnecting = false;
            connectType = data.getStringExtra("connectType");
            prepareVpn();
        } else if (resultCode == 333) {
            loadNativeAd(NetworkUtils.isVpnRunning() ? "con_result" : "main_native");
        }
    }

    /**
     * from is the placement label passed to showMrec. The ad unit depends on whether the VPN is
     * running at call time.
     */
    public final void loadNativeAd(String from) {
        String adUnitId = NetworkUtils.isVpnRunning() ? "NATIVE_RESULT_AD_UNIT_ID" : "NATIVE_HOME_AD_UNIT_ID";
        MaxAdsTool.getInstance().showMrec(adUnitId, from, adContainer);
    }

    /**
     * Uses request 335. isStart goes to the transition screen as "isConnected".
     */
    public static void startTransition(HomeActivity activity, boolean isStart) {
        Intent intent = new Intent(activity, TransitionAcitivty.class);
        intent.putExtra("isConnected", isStart);
        activity.startActivityForResult(intent, 335);

        // Only on disconnect and without a ready interstitial, a one-second HomeCountDownTimer is
        // started to go on without the ad.
        if (!isStart && !MaxAdsTool.getInstance().isReady("INTERSTITIAL_AD_UNIT_ID", false)) {
            new HomeCountDownTimer(activity, 1000L, 1000L).start();
        }
    }

    /**
     * Attached to the monitor on connect. Each callback counts one tick, adds the sample to the
     * sums, and posts sticky timer and speed events that late subscribers still receive.
     */
    public TrafficMonitor.SpeedListener speedListener = new TrafficMonitor.SpeedListener() {
        @Override
        public void onSpeedChanged(double upload, double download) {
            tickCount += 1;
            EventBus.getDefault().postSticky(new TextValue(NetworkUtils.formatDuration(tickCount)));

            // 更新上传和下载的字节数
            String upText = TrafficMonitor.formatSpeed(upload, false);
            String downText = TrafficMonitor.formatSpeed(download, false);
            EventBus.getDefault().postSticky(new StringPair(upText, downText));
            uploadBytes += upload;
            downloadBytes += download;
        }
    };

    public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives 0, which matches no branch, so such broadcasts are only
            // logged.
            int status = intent.getIntExtra("key", 0);
            Logger.status("【Hot V Status Receiver】 status：" + status);
            // Read before branching. Connect stores and reports the value plus one, and disconnect
            // reports it unchanged. For example, a stored 4 becomes 5 on connect, and a later
            // disconnect reads 5 and reports 5.
            final int onlineCount = MmkvStore.store.getInt("ONLINE_OFFLINE", 0);
            // 31: connected; 32 and 41: disconnected
            if (status == 31) {
                // The banner is hidden while the VPN runs. The ads for the connected state are
                // then preloaded: the interstitial, the result MREC and the remote splash.
                updateLinkBanner();

                loadInterstitialAd();

                MaxAdsTool.getInstance().loadMrec("NATIVE_RESULT_AD_UNIT_ID");

                loadSplashAd();

                Logger.event("firebase event >>connect_ok<<");
                Bundle bundle = new Bundle();
                bundle.putString("connectType", connectType);
                bundle.putString("networkType", NetworkUtils.getNetworkType(HotApplication.instance.getApplicationContext()).name());
                String otherVpnType = AppConfig.otherVpnType;
                if (otherVpnType != null && !otherVpnType.isEmpty()) {
                    bundle.putString("otherVpnType", AppConfig.otherVpnType);
                }
                bundle.putString("serverName", AppConfig.line);
                bundle.putString("serverIp", AppConfig.host);
                AnalyticsLogger.instance.getFirebaseAnalytics().logEvent("connect_ok", bundle);
                if (HotApplication.instance.getTenjinSdk() != null) {
                    HotApplication.instance.getTenjinSdk().eventWithName("connect_ok");
                }

                // reset connect time and traffic counter
                tickCount = 0;
                downloadBytes = 0;
                uploadBytes = 0;
                // Message 1 starts sampling. lastSampleTime is set to now as the baseline for the
                // first sample, and the listener is attached.
                trafficMonitor.handler.sendEmptyMessage(1);
                trafficMonitor.lastSampleTime = SystemClock.elapsedRealtime();
                trafficMonitor.listener = speedListener;

                final int finalOnlineCount = onlineCount + 1;
                MmkvStore.store.putInt("ONLINE_OFFLINE", finalOnlineCount);
                final String loginTimeStr = NetworkUtils.formatTimestamp(System.currentTimeMillis());
                if (!HotApplication.instance.useApi) {
                    // In socket mode a heartbeat is sent at once. The API mode only uses the
                    // delayed report below.
                    HotApplication.instance.getSocketClient().send(HotApplication.instance.heartbeatMessage, "");
                }
                // The report waits 11 seconds on a TaskExecutor thread, so the UI thread never
                // sleeps. It captures finalOnlineCount and the login time taken at connect.
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // 延时再走这个接口
                        SystemClock.sleep(11000L);
                        if (HotApplication.instance.useApi) {
                            ServerManager.getInstance().sendHeartbeat("online", finalOnlineCount, 1, true);
                        } else {
                            ServerManager.getInstance().reportOnOffline(HomeActivity.this, 1, finalOnlineCount, loginTimeStr);
                        }
                    }
                });

                // Each connect creates a fresh task and Timer, because a cancelled Timer can't
                // schedule again.
                keepAliveCount = 0;
                keepAliveTask = new ConnectionTimerTask(HomeActivity.this);
                keepAliveTimer = new Timer();
                // The first keep-alive run is five minutes after connect (300000 ms), then every
                // five minutes. The disconnect branch cancels the task and ends the timer's thread.
                keepAliveTimer.scheduleAtFixedRate(keepAliveTask, 300000L, 300000L);
                // 等7秒 展示connect动画
                CountDownTimer animationTimer = new CountDownTimer(7000L, 1000L) {
                    public void onTick(long millisUntilFinished) {
                        if (MaxAdsTool.getInstance().isReady("INTERSTITIAL_AD_UNIT_ID", false)) {
                            onFinish();
                            cancel();
                        }
                    }

                    public void onFinish() {

                        // Opens the transition screen in connected mode, then switches the home UI
                        // to its connected look.
                        startTransition(HomeActivity.this, true);

                        connectButton.setBackgroundResource(R.drawable.connected_btn_bg);
                        ringInner.setBackgroundResource(R.drawable.connected_inner_ring2_bg);
                        ringOuter.setBackgroundResource(R.drawable.connected_outer_ring_bg);
                        timerText.setVisibility(View.VISIBLE);

                        RequestManager requestManager = Glide.with(HotApplication.instance.getApplicationContext());
                        LocationInfo info = LocationInfo.of(HotApplication.instance.getApplicationContext(), 10, AppConfig.nation);
                        // Loads the flag for the current nation. When LocationInfo.of returns
                        // null, it loads 0.
                        requestManager.load(info != null ? info.getFlag() : 0).circleCrop().into(flagImage);
                        statusIcon.setVisibility(View.GONE);
                        statusText.setText(AppConfig.line);
                        fastServerButton.setBackgroundResource(R.drawable.btn_fast_server_bg);
                        // The server list can't be opened while connected. The disconnect branch
                        // enables it again.
                        fastServerButton.setEnabled(false);
                        dismissLoading();
                    }
                };
                animationTimer.start();
            } else if (status == 32 || status == 41) {
                updateLinkBanner();
                dismissLoading();
                trafficMonitor.stop();
                connectDuration = tickCount;
                lastUpload = uploadBytes;
                lastDownload = downloadBytes;
                // The result events are posted only when something was recorded, so a disconnect
                // with nothing recorded leaves the earlier sticky results as they were.
                if (connectDuration != 0 || lastUpload != 0 || lastDownload != 0) {
                    EventBus.getDefault().postSticky(new TextValue(NetworkUtils.formatDuration(connectDuration)));
                    String upText = TrafficMonitor.formatSpeed(lastUpload, false);
                    String downText = TrafficMonitor.formatSpeed(lastDownload, false);
                    EventBus.getDefault().postSticky(new StringPair(upText, downText));
                }

                // The counters are cleared after the snapshot, so the next connect starts from
                // zero even if its own reset were skipped.
                tickCount = 0;
                downloadBytes = 0;
                uploadBytes = 0;
                connectButton.setBackgroundResource(R.drawable.connecting_btn_bg);
                ringInner.setBackgroundResource(R.drawable.connecting_ring_bg);
                ringOuter.setBackgroundResource(R.drawable.connecting_ring_loading);
                timerText.setText("00:00:00");
                timerText.setVisibility(View.INVISIBLE);

                Glide.with(HotApplication.instance.getApplicationContext()).load(R.drawable.connecting_flag).into(flagImage);

                statusIcon.setVisibility(View.VISIBLE);
                statusText.setText(R.string.state_ready);
                fastServerButton.setBackgroundResource(R.drawable.btn_fast_server_bg_connected);
                // Once disconnected, the server list can be used again.
                fastServerButton.setEnabled(true);
                final String logoutTimeStr = NetworkUtils.formatTimestamp(System.currentTimeMillis());
                if (!HotApplication.instance.useApi) {
                    HotApplication.instance.getSocketClient().send(HotApplication.instance.heartbeatMessage, "");
                }
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // 延时再走这个接口
                        SystemClock.sleep(11000L);
                        if (HotApplication.instance.useApi) {
                            // Sends the count read at the start of onReceive without incrementing
                            // it, so it matches the value the connect report sent.
                            ServerManager.getInstance().sendHeartbeat("offline", onlineCount, 0, true);
                        } else {
                            ServerManager.getInstance().reportOnOffline(HomeActivity.this, 0, onlineCount, logoutTimeStr);
                        }
                    }
                });
                // The timer is created together with the task in the connect branch, so checking
                // the task alone is enough. Cancelling the Timer also ends its thread.
                if (keepAliveTask != null) {
                    keepAliveTask.cancel();
                    keepAliveTimer.cancel();
                }

                String upload = TrafficMonitor.formatSpeed(lastUpload, false);
                String down = TrafficMonitor.formatSpeed(lastDownload, false);
                String thisConnectTime = NetworkUtils.formatDuration(connectDuration);
                // Each formatted value loses its last two characters before it is sent. For
                // example, an input of "12.5ab" would be sent as "12.5".
                down = down.substring(0, down.length() - 2);
                upload = upload.substring(0, upload.length() - 2);
                Logger.event("firebase event >>connect_info<<");
                Bundle bundle = new Bundle();
                bundle.putString("this_connect_time", thisConnectTime);
                bundle.putString("down", down);
                bundle.putString("upload", upload);
                AnalyticsLogger.instance.getFirebaseAnalytics().logEvent("connect_info", bundle);
            }
        }
    };

    public int keepAliveCount = 0;
    public TimerTask keepAliveTask;
    public Timer keepAliveTimer;

    /**
     * The banner is visible only when localUrl starts with "http" and the VPN is not running. A
     * null or empty URL always hides it.
     */
    public final void updateLinkBanner() {
        boolean isOn = NetworkUtils.isVpnRunning();
        String linkAd = AppConfig.localUrl;
        boolean linkAdValid = linkAd != null && !linkAd.isEmpty() && linkAd.startsWith("http");
        if (linkAdValid && !isOn) {
            linkBanner.setVisibility(View.VISIBLE);
        } else {
            linkBanner.setVisibility(View.GONE);
        }
    }

    /**
     * The isDestroyed check keeps dismiss from touching a dialog whose activity has already been
     * destroyed.
     */
    public final void dismissLoading() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
        }
        if (loadingDialog != null && loadingDialog.isShowing() && !isDestroyed()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * The checks run in this order: the stored EASTER_EGG flag, then the device list, then the
     * country code. Only a device that passes none of them is blocked, and true is returned after
     * the dialog is shown.
     */
    public final boolean blockIfRestricted() {
        if (MmkvStore.store.getBoolean("EASTER_EGG", false)) return false;

        String deviceId = AppConfig.rdid;
        // the listed devices are never blocked
        boolean allowed = "632560bf-cabb-4253-9393-98ac26701dd5".equals(deviceId) ||
                "5613e87653fadcff".equals(deviceId) ||
                "8662143a3c72f885".equals(deviceId) ||
                "913aadc2-f81a-4efc-ba68-be782e17a624".equals(deviceId) ||
                "83f1d93d669fce8e".equals(deviceId) ||
                "30a6179c-73ae-4834-b611-524ba791e4f8".equals(deviceId);
        if (allowed) {
            return false;
        }

        // Three spellings of the same country are matched exactly, with case-sensitive equals. Any
        // other value, including null, passes.
        String country = AppConfig.countryCode;
        boolean restricted = "CN".equals(country) || "中国".equals(country) || "China".equals(country);
        if (!restricted) {
            return false;
        }

        Logger.event("firebase event >>chinese_user<<");
        Bundle b = new Bundle();
        b.putString("IP", AppConfig.ip);
        AnalyticsLogger.instance.getFirebaseAnalytics().logEvent("chinese_user", b);
        AdDialog dialog = new AdDialog(this);
        // The dialog can't be cancelled and its buttons are hidden, so the close view is the only
        // way out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.buttonLayout.setVisibility(View.INVISIBLE);

        dialog.closeView.setVisibility(View.VISIBLE);

        dialog.ratingView.setText("Reminder");
        dialog.iconView.setBackgroundResource(R.drawable.hv_icon);
        dialog.adTipView.setVisibility(View.VISIBLE);
        dialog.adTipView.setText("Sorry...");
        dialog.subtitleView.setText("Hot V is not available in China.");

        dialog.loadAd("ban_country");
        final View.OnClickListener okListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ends the whole process, not just this activity.
                System.exit(0);
            }
        };
        dialog.closeView.setOnClickListener(okListener);
        return true;
    }

    // picks a random jp/us line; returns 0 when a line was chosen, 1 otherwise
    private int random() {
        // Collects the lines whose nation is "jp" or "us" in any letter case. Lines with a null
        // nation are skipped.
        List<LineListBean.LineData> high = new ArrayList<>();
        List<LineListBean.LineData> lines = AppConfig.lines;
        if (lines == null || lines.isEmpty()) return 1;
        for (LineListBean.LineData data : AppConfig.lines) {
            String nation = data.getNation();
            if (nation != null && ("jp".equals(nation.toLowerCase()) || "us".equals(nation.toLowerCase()))) {
                high.add(data);
            }
        }
        if (high.isEmpty()) {
            return 1;
        }
        Random random = new Random();
        // Picks uniformly at random. For example, lines with nations "JP", "de" and "us" leave two
        // candidates, at index 0 or 1.
        int index = random.nextInt(high.size());
        String host = high.get(index).getHost();
        int port = high.get(index).getPort();
        String country = high.get(index).getNation();
        String countryName = high.get(index).getNationName();
        String nodeName = high.get(index).getLine();
        long ping = high.get(index).getPing();
        boolean tls = high.get(index).isTls();
        // 更新 AppConfig中当前server的配置
        AppConfig.host = host;
        AppConfig.port = port;
        AppConfig.nation = country;
        if (countryName != null) {
            AppConfig.nationName = countryName;
        }
        AppConfig.line = nodeName;
        AppConfig.ping = ping;
        AppConfig.tls = tls;
        // 生成配置
        NetworkUtils.buildOutbound(AppConfig.userId, AppConfig.host, AppConfig.port, NetworkUtils.buildWsPath(AppConfig.host), AppConfig.tls);

        Logger.debug("【random smart select server-->】 " + AppConfig.host + "|" + AppConfig.port + "|" + AppConfig.nationName + "|" + AppConfig.nation + "|" + AppConfig.line + "|" + AppConfig.ping);
        Logger.event("firebase event -->>use_cache_server<<");
        Bundle b = new Bundle();
        b.putString("serverIp", AppConfig.host);
        b.putString("serverName", AppConfig.line);
        AnalyticsLogger.instance.getFirebaseAnalytics().logEvent("use_cache_server", b);
        // Zero tells the caller that a line was picked and the connect can go ahead.
        return 0;
    }
}
