/*
 * Countdown timer that ignores ticks. When it runs out, it asks the transition screen's static
 * instance to report an ad impression, and does nothing when no instance exists.
 */
package app.home;

import android.os.CountDownTimer;

import com.aldenix.vpnproxy.ui.HomeActivity;
import com.aldenix.vpnproxy.ui.TransitionAcitivty;

public class HomeCountDownTimer extends CountDownTimer {
    public final HomeActivity activity;

    public HomeCountDownTimer(HomeActivity activity,long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        TransitionAcitivty instance = TransitionAcitivty.instance;
        if (instance != null) {
            instance.reportAdImpression();

        }
    }
}
