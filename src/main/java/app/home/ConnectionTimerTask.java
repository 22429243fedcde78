/*
 * Runs as a timer task that adds 5 to the home activity's keepAliveCount on each run. When the
 * count hits one of the listed milestones, it logs a Firebase event named after that count, with
 * the formatted tickCount as realDuration.
 */
package app.home;

import android.os.Bundle;

import app.analytics.AnalyticsLogger;
import app.vpn.identity.NetworkUtils;

import app.log.Logger;

import com.aldenix.vpnproxy.ui.HomeActivity;

import java.util.TimerTask;

public class ConnectionTimerTask extends TimerTask {

    public final HomeActivity activity;

    public ConnectionTimerTask(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // If the count starts at 0, the first run gives 5 and logs connection_time_5. Counts
        // between milestones, such as 15, log nothing, and after 180 no further events fire.
        activity.keepAliveCount += 5;

        if(activity.keepAliveCount==5
                ||activity.keepAliveCount==10
                ||activity.keepAliveCount==20
                ||activity.keepAliveCount==30
                ||activity.keepAliveCount==60
                ||activity.keepAliveCount==90
                ||activity.keepAliveCount==120
                ||activity.keepAliveCount==180){

            // Log connection duration event for analytics
            String eventName = "connection_time_" + activity.keepAliveCount;
            String duration = NetworkUtils.formatDuration(activity.tickCount);
            Logger.e("firebase event -->>" + eventName + "<<");
            Bundle bundle = new Bundle();
            bundle.putString("realDuration", duration);
            AnalyticsLogger.getInstance().getFirebaseAnalytics().logEvent(eventName, bundle);
        }
    }
}
