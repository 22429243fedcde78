/*
 * Counts rapid taps on the splash screen and flips the stored EASTER_EGG flag, with a toast, once
 * enough taps land within two seconds of the first.
 */
package app.home;

import android.view.View;
import android.widget.Toast;

import app.analytics.MmkvStore;

import com.aldenix.vpnproxy.ui.SplashActivity;

public class EasterEggClickListener implements View.OnClickListener {

    public final SplashActivity activity;
    public final boolean hideMode;

    public EasterEggClickListener(SplashActivity activity, boolean hideMode) {
        this.activity = activity;
        this.hideMode = hideMode;
    }


    public void onClick(View v) {
        // The first tap sets 1, and taps two to eight raise it to 8, so the ninth tap within two
        // seconds triggers. A later tap restarts at 1.
        if (System.currentTimeMillis() - activity.firstTapTime < 2000) {
            if (activity.tapCount > 7) {
                activity.tapCount = 1;

                Toast.makeText(activity, hideMode ? "关闭隐藏模式。" : "开启隐藏模式。", Toast.LENGTH_SHORT).show();
                MmkvStore.store.encode("EASTER_EGG", !hideMode);
            } else {
                activity.tapCount++;
            }
        } else {
            activity.tapCount = 1;
            activity.firstTapTime = System.currentTimeMillis();
        }
    }
}
