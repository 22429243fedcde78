/*
 * Implements the ads host interface for the home activity, holding only a reference to it.
 */
package app.home;

import app.ads.max.MaxAdsTool;

import com.aldenix.vpnproxy.ui.HomeActivity;

public class HomeCallback implements MaxAdsTool.AdsHost {

    public final HomeActivity activity;

    public HomeCallback(HomeActivity activity) {
        this.activity = activity;
    }

}
