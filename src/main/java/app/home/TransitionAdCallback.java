/*
 * Fallback for an interstitial that is not ready: after logging that, it may open the remote page
 * in a browser instead. The page opens only when AppConfig.remoteUrl starts with http and a random
 * draw passes the remoteProb check. Each outcome is logged to analytics with AppConfig.ip.
 */
package app.home;

import android.os.Bundle;

import app.ads.max.MaxAdsTool;
import app.analytics.AnalyticsLogger;
import app.net.AppConfig;
import app.vpn.identity.NetworkUtils;

import app.log.Logger;

import com.aldenix.vpnproxy.ui.TransitionAcitivty;

import java.util.Random;

public class TransitionAdCallback implements MaxAdsTool.FallbackAction {

    public final TransitionAcitivty activity;

    public TransitionAdCallback(TransitionAcitivty activity) {
        this.activity = activity;
    }

    @Override
    public void onNotReady() {
        AnalyticsLogger.getInstance().logAdsNoReady("int_rem_noready", AppConfig.adLocation);
        String h5Url = AppConfig.remoteUrl;

        // A null URL, or one not starting with http, is logged as an error with the URL's value.
        if (h5Url != null && h5Url.startsWith("http")) {
            Random random = new Random();
            float localProb = random.nextFloat();
            float remoteProb = (float) AppConfig.remoteProb;
            // nextFloat is in [0,1), so a remoteProb of 0.3 opens the page about 30% of the
            // time, 0 never opens it and 1 always does.
            if (remoteProb > localProb) {
                Logger.e("firebase >>conH5Transit<< ");
                Bundle bundle = new Bundle();
                bundle.putString("IP", AppConfig.ip);
                AnalyticsLogger.getInstance().getFirebaseAnalytics().logEvent("con_H5_transit", bundle);
                NetworkUtils.openInBrowser(activity, h5Url);
            } else {
                // The failure reason records both numbers, such as remoteProb 0.3 against a draw
                // of 0.7.
                AnalyticsLogger.getInstance().logConnH5TransitFailed(AppConfig.ip, "remoteProb: " + remoteProb + " < localProb: " + localProb);
            }

        } else {
            AnalyticsLogger.getInstance().logConnH5TransitFailed(AppConfig.ip, "h5 url error: " + h5Url);
        }
    }
}
