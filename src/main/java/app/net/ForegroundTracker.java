/*
 * Tracks whether the app is in the foreground by counting started activities: the stop that brings
 * the count to zero marks the app as backgrounded, and the next start that brings it back to one
 * counts as a return. Each such change logs a Firebase Analytics event and posts an IntValue on
 * the default EventBus, 2 for background and 1 for foreground, but only while listener is set.
 * Returns are also counted in HotApplication fields, and too many within ten seconds open
 * ExitAppActivty in a fresh task.
 */
package app.net;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import app.model.IntValue;
import app.vpn.AppListener;

import com.aldenix.vpnproxy.HotApplication;
import com.aldenix.vpnproxy.ui.ExitAppActivty;
import com.safedk.android.utils.Logger;

import org.greenrobot.eventbus.EventBus;

import app.analytics.AnalyticsLogger;

public class ForegroundTracker {

    public Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        private int startedCount = 0;
        // Starts false, so the first activity start after launch is not reported as a return to
        // the foreground.
        private boolean isInBackground = false;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }
        @Override
        public void onActivityStarted(Activity activity) {
            startedCount++;
            if (startedCount == 1 && isInBackground) {
                isInBackground = false;
                // The listener is cast to AppListener below, so any listener set here must be one.
                // With no listener, the state still changes but nothing is logged or posted.
                ForegroundListener currentListener = ForegroundTracker.this.listener;
                if (currentListener != null) {
                    AppListener appListener = (AppListener) currentListener;
                    app.log.Logger.e("firebase event >>app_foreg<<");
                    Bundle bundle = new Bundle();
                    AnalyticsLogger.getInstance().getFirebaseAnalytics().logEvent("app_foreg", bundle);
                    EventBus.getDefault().post(new IntValue(1));
                    // Returning to the foreground more than 6 times within 10 seconds opens the exit screen
                    long currentTimeMillis = System.currentTimeMillis();
                    HotApplication application = appListener.application;
                    // The window opens at the first return and does not slide. Returns 2 to 7
                    // inside it raise foregroundCount from 1 to 7, and the 8th return sees 7 > 6
                    // and opens the exit screen.
                    if (currentTimeMillis - application.foregroundStartTime < 10000L) {
                        int count = application.foregroundCount;
                        if (count > 6) {
                            // Only the count is reset, not foregroundStartTime, so later returns
                            // within the same ten seconds count up from 1 again.
                            application.foregroundCount = 1;
                            app.log.Logger.e("firebase event >>abnormal_back_app<<");
                            Bundle abnormalBundle = new Bundle();
                            AnalyticsLogger.getInstance().getFirebaseAnalytics().logEvent("abnormal_back_app", abnormalBundle);
                            Intent intent = new Intent();
                            intent.setClass(appListener.application.getApplicationContext(), ExitAppActivty.class);
                            // NEW_TASK is needed because the activity is started from the
                            // Application context rather than from an Activity; CLEAR_TASK removes
                            // the activities already in that task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivitySafely(appListener.application, intent);
                        } else {
                            application.foregroundCount = count + 1;
                        }
                    } else {
                        application.foregroundCount = 1;
                        application.foregroundStartTime = System.currentTimeMillis();
                    }
                }
            }
        }
        @Override
        public void onActivityResumed(Activity activity) {
        }
        @Override
        public void onActivityPaused(Activity activity) {
        }
        @Override
        public void onActivityStopped(Activity activity) {
            startedCount--;
            // Fires only when the last started activity stops. When moving between two activities,
            // the new one starts before the old one stops, so the count never reaches zero and
            // nothing is posted.
            if (startedCount == 0 && !isInBackground) {
                isInBackground = true;
                ForegroundListener currentListener = ForegroundTracker.this.listener;
                if (currentListener != null) {
                    app.log.Logger.e("firebase event >>app_backg<<");
                    Bundle bundle = new Bundle();
                    AnalyticsLogger.getInstance().getFirebaseAnalytics().logEvent("app_backg", bundle);
                    EventBus.getDefault().post(new IntValue(2));
                }
            }
        }
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        public void startActivitySafely(Application application, Intent intent) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Application;->startActivity(Landroid/content/Intent;)V");
            if (intent == null) {
                return;
            }
            application.startActivity(intent);
        }
    };

    public ForegroundListener listener;

    public interface ForegroundListener{

    }


}
