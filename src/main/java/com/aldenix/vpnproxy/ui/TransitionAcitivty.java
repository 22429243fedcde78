/*
 * Shows the result screen after a VPN connect or disconnect. onCreate reads the "isConnected"
 * extra, fills the status views, requests an interstitial and, when connected, an MREC, then shows
 * or hides the H5 button. Connection time and traffic speeds arrive as sticky EventBus events on
 * the main thread. The handlers cache them in fields and write them to views only once those views
 * exist. Leaving by the back arrow or the back key logs an analytics event tagged "con" or
 * "discon" and sets result 333, and the static instance points at the live screen from onCreate
 * until its own onDestroy.
 */
package com.aldenix.vpnproxy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.ads.max.MaxAdsTool;
import app.analytics.AnalyticsLogger;
import app.home.EmptyTransitionAdCallback;
import app.home.TransitionAdCallback;
import app.ui.base.BaseActivity;
import app.model.StringPair;
import app.model.TextValue;
import app.net.AppConfig;
import app.vpn.identity.NetworkUtils;

import com.aldenix.vpnproxy.R;

import app.log.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TransitionAcitivty extends BaseActivity implements View.OnClickListener {

    public static TransitionAcitivty instance;
    public FrameLayout adContainer;
    /**
     * Taken from the "isConnected" intent extra in onCreate; it picks ad units, analytics tags,
     * colours and how speeds are formatted.
     */
    public boolean connected;
    public ImageView statusIcon;
    public TextView titleText;
    public TextView connectTimeText;
    public TextView uploadSpeedText;
    public TextView downloadSpeedText;
    public TextView footerText;
    public TextView footerSubText;
    public TextView hintText;
    public ImageView h5Button;
    /**
     * These three cache the latest sticky values so onCreate can show data that was delivered
     * before the views were looked up.
     */
    public String connectTime;
    public String uploadSpeed;
    public String downloadSpeed;


    /**
     * Shows an MREC in adContainer, choosing the connected or disconnected unit and placement from
     * the connected flag; onCreate calls it only when connected.
     */
    public void reportAdImpression() {

        if (this.connected) {

            MaxAdsTool.getInstance().showMrec("MREC_CON_AD_UNIT_ID", "con_transit", this.adContainer);

        } else {

            MaxAdsTool.getInstance().showMrec("MREC_DISCON_AD_UNIT_ID", "discon_result", this.adContainer);
        }

    }

    @Override
    public void onClick(View view) {
        // The H5 button logs a click event carrying AppConfig.ip and opens AppConfig.localUrl in a
        // browser. The back arrow logs an event and finishes with result 333. Any other id is
        // ignored.
        int id = view.getId();
        if (id != R.id.iv_h5_button) {
            if (id == R.id.iv_back) {
                if (this.connected) {
                    AnalyticsLogger.getInstance().logBackButton("con");
                } else {
                    AnalyticsLogger.getInstance().logBackButton("discon");
                }

                Intent intent = new Intent();
                setResult(333, intent);
                finish();
            }
        } else {
            Logger.e("firebase >>disconH5Click<< ");
            Bundle bundle = new Bundle();
            bundle.putString("IP", AppConfig.ip);
            AnalyticsLogger.getInstance().getFirebaseAnalytics().logEvent("discon_H5_click", bundle);
            NetworkUtils.openInBrowser(this, AppConfig.localUrl);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onConnectTime(TextValue textValue) {
        // The value is stored even when the view is null, which happens when the sticky event is
        // delivered during register() in onCreate; onCreate later shows the cached value in the
        // disconnected layout.
        this.connectTime = textValue.text;
        TextView textView = this.connectTimeText;
        if (textView != null) {
            textView.setText(this.connectTime);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        instance = this;

        this.setContentView(R.layout.activity_transit);
        // Registering delivers any sticky TextValue and StringPair at once on this main thread,
        // before connected and the views are set, so at that point the handlers only cache values.
        EventBus.getDefault().register(this);

        // A missing extra defaults to false, which gives the disconnected layout, ads and tags.
        connected = this.getIntent().getBooleanExtra("isConnected", false);
        this.findViewById(R.id.iv_back).setOnClickListener(this);
        this.statusIcon = this.findViewById(R.id.iv_status_icon);
        this.titleText = this.findViewById(R.id.tv_status_title);
        this.connectTimeText = this.findViewById(R.id.tv_connect_time);
        this.uploadSpeedText = this.findViewById(R.id.tv_upload_speed);
        this.downloadSpeedText = this.findViewById(R.id.tv_download_speed);
        this.footerText = this.findViewById(R.id.tv_status_footer);
        this.footerSubText = this.findViewById(R.id.tv_status_footer_sub);
        this.hintText = this.findViewById(R.id.tv_hint);
        this.adContainer = this.findViewById(R.id.mine_native_ad_container);
        this.h5Button = this.findViewById(R.id.iv_h5_button);
        this.h5Button.setOnClickListener(this);
        if (this.connected) {
            this.reportAdImpression();
        }

        if (this.connected) {
            AnalyticsLogger.getInstance().logAdsShowTiming("int_rem_imp_timing", NetworkUtils.isVpnRunning(), "con");

            // The location tag is set before the interstitial is requested. The connected path
            // passes a TransitionAdCallback, and the disconnected path passes an
            // EmptyTransitionAdCallback.
            AppConfig.adLocation = "con";
            MaxAdsTool.getInstance()
                    .showInterstitial("INTERSTITIAL_AD_UNIT_ID",
                            false,
                            new TransitionAdCallback(this));

        } else {
            AnalyticsLogger.getInstance().logAdsShowTiming("int_rem_imp_timing", NetworkUtils.isVpnRunning(), "discon");

            //断开
            AppConfig.adLocation = "discon";
            MaxAdsTool.getInstance()
                    .showInterstitial("INTERSTITIAL_AD_UNIT_ID",
                            false,
                            new EmptyTransitionAdCallback(this));
        }


        this.footerText.setText(AppConfig.footerTitle);
        this.footerSubText.setText(AppConfig.footerSubtitle);
        if (this.connected) {
            this.statusIcon.setBackgroundResource(R.mipmap.ic_connect_transit);
            this.titleText.setText(R.string.connected);
            this.titleText.setTextColor(this.getResources().getColor(R.color.greenColor));
            this.connectTimeText.setTextColor(this.getResources().getColor(R.color.whiteColor));
            this.footerText.setTextColor(this.getResources().getColor(R.color.whiteColor));
            this.hintText.setVisibility(View.GONE);
        } else {
            this.statusIcon.setBackgroundResource(R.mipmap.ic_disconnect_transit);
            this.titleText.setText(R.string.disconnected);
            this.titleText.setTextColor(this.getResources().getColor(R.color.grayColor));
            this.connectTimeText.setTextColor(this.getResources().getColor(R.color.grayColor));
            this.footerText.setTextColor(this.getResources().getColor(R.color.footFontColor));
            this.hintText.setVisibility(View.VISIBLE);
        }

        // When connected, cached speeds are not shown here, and both fields read 0 KB/s until the
        // next StringPair is posted. When disconnected, the cached speeds are shown with their
        // last two characters cut, so "12.5 KB/s" (9 chars) becomes "12.5 KB" (7 chars).
        if (this.connected) {
            this.downloadSpeedText.setText("0 KB/s");
            this.uploadSpeedText.setText("0 KB/s");
        } else {
            this.connectTimeText.setText(this.connectTime);
            if (this.downloadSpeed != null) {
                this.downloadSpeedText.setText(this.downloadSpeed.substring(0, this.downloadSpeed.length() - 2));
            }

            if (this.uploadSpeed != null) {
                this.uploadSpeedText.setText(this.uploadSpeed.substring(0, this.uploadSpeed.length() - 2));
            }
        }

        String h5Url = AppConfig.localUrl;
        // The H5 button is visible only when disconnected and localUrl is non-null, non-empty and
        // starts with "http"; in every other case it is hidden.
        if (!this.connected && h5Url != null && !h5Url.isEmpty() && h5Url.startsWith("http")) {
            this.h5Button.setVisibility(View.VISIBLE);
        } else {
            this.h5Button.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Callers read a null instance as no result screen.
        if (instance == this) {
            instance = null;
        }
        // The cached values are reset to empty strings rather than null.
        this.connectTime = "";
        this.downloadSpeed = "";
        this.uploadSpeed = "";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.connected) {
                AnalyticsLogger.getInstance().logBackButton("con");
            } else {
                AnalyticsLogger.getInstance().logBackButton("discon");
            }
        }

        Intent intent = new Intent();
        // Runs for every key, not only back, so result 333 is set before any key is passed on.
        // Only back is logged.
        this.setResult(333, intent);
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onTrafficSpeed(StringPair speedPair) {
        // HomeActivity posts the pair as (upload, download).
        this.uploadSpeed = speedPair.first;
        this.downloadSpeed = speedPair.second;
        // When connected, the speeds are shown as posted. When disconnected, the last two
        // characters are dropped, as in onCreate. Both paths skip the update while either view is
        // still null, as during the delivery at register().
        if (this.connected) {
            if (this.uploadSpeedText != null && this.downloadSpeedText != null) {
                this.uploadSpeedText.setText(this.uploadSpeed);
                this.downloadSpeedText.setText(this.downloadSpeed);
            }
        } else if (this.uploadSpeedText != null && this.downloadSpeedText != null) {
            this.downloadSpeedText.setText(this.downloadSpeed.substring(0, this.downloadSpeed.length() - 2));
            this.uploadSpeedText.setText(this.uploadSpeed.substring(0, this.uploadSpeed.length() - 2));
        }

    }
}
