/*
 * Fallback for an interstitial that is not ready: it logs int_rem_noready with the current ad
 * location and ignores its activity argument.
 */
package app.home;

import app.ads.max.MaxAdsTool;
import app.analytics.AnalyticsLogger;
import app.net.AppConfig;

import com.aldenix.vpnproxy.ui.TransitionAcitivty;

public class EmptyTransitionAdCallback implements MaxAdsTool.FallbackAction {

    public EmptyTransitionAdCallback(TransitionAcitivty activity) {

    }

    @Override
    public void onNotReady() {
        AnalyticsLogger.getInstance().logAdsNoReady("int_rem_noready", AppConfig.adLocation);
    }
}
