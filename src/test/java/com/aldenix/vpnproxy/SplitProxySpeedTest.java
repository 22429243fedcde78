/*
 * Tests two screens in Robolectric: the split-proxy app list and the speed test. The list test
 * installs two user apps, a system app and this app's own package into the shadow package manager.
 * It then checks that row clicks and select-all store the unchecked package names as a JSON array
 * under PROXY_PACKAGE_LIST in MmkvStore. The speed tests point AppConfig at a loopback
 * ServerSocket that accepts but never answers, and set the received-byte counter through
 * ShadowTrafficStats. All checks run the main looper through idle or waitFor; waitFor also sleeps,
 * so work on other threads moves on in real time.
 */
package com.aldenix.vpnproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.analytics.MmkvStore;
import app.net.AppConfig;
import app.net.SpeedTestClient;
import app.net.TrafficMonitor;

import com.aldenix.vpnproxy.ui.ProxyAppActivity;
import com.aldenix.vpnproxy.ui.SpeedTestActivty;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class SplitProxySpeedTest {

    @Test
    public void splitProxyListsUserAppsAndStoresUnchecked() throws Exception {
        HotApplication app = HotApplication.instance;
        install(app, "com.example.mail", 0);
        install(app, "com.example.maps", 0);
        // FLAG_SYSTEM marks this one as a system app, which the list has to leave out.
        install(app, "com.android.systemtool", ApplicationInfo.FLAG_SYSTEM);
        // This app itself, as a device lists it.
        PackageInfo self = new PackageInfo();
        self.packageName = app.getPackageName();
        self.applicationInfo = app.getApplicationInfo();
        // Installing the app's own package makes the "not this app" rule something the count of 2
        // below actually tests.
        shadowOf(app.getPackageManager()).installPackage(self);

        // open() returns only once every adapter item has a laid-out row, so getChildAt can reach
        // both apps.
        ProxyAppActivity activity = open();
        RecyclerView list = activity.recyclerView;
        // User apps only: neither the system app nor this app.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("com.example.mail", activity.packageList.get(0).getPackageName());
        // The label is the package name because install() sets nonLocalizedLabel to it.
        assertEquals("com.example.mail", ((TextView) list.getChildAt(0).findViewById(R.id.tv_app_name)).getText().toString());

        // Both apps start checked and nothing is stored. Unchecking mail adds its name to the
        // stored list, so the list holds the apps taken out of the proxy.
        list.getChildAt(0).performClick();
        // The row's image is read only after the posted UI work has run.
        idle();
        assertEquals(R.drawable.ic_app_unselected, resOf(list.getChildAt(0).findViewById(R.id.iv_app_check)));
        assertEquals("[\"com.example.mail\"]", stored());
        list.getChildAt(0).performClick();
        idle();
        assertEquals(R.drawable.ic_app_selected, resOf(list.getChildAt(0).findViewById(R.id.iv_app_check)));
        assertEquals("[]", stored());

        // With both rows checked, select-all unchecks every app and stores both names. The second
        // click checks them all again and empties the list, with no idle needed before reading the
        // store.
        activity.selectAllButton.performClick();
        idle();
        assertEquals("[\"com.example.mail\",\"com.example.maps\"]", stored());
        assertEquals(R.drawable.ic_app_unselected, resOf(list.getChildAt(1).findViewById(R.id.iv_app_check)));
        activity.selectAllButton.performClick();
        assertEquals("[]", stored());

        // Reopened with maps unchecked: it comes first, unchecked, and select-all is off.
        list.getChildAt(1).performClick();
        // A fresh activity reads the stored list, which now holds only maps.
        ProxyAppActivity again = open();
        assertEquals("com.example.maps", again.packageList.get(0).getPackageName());
        assertFalse(again.packageList.get(0).getCheck());
        assertFalse(again.allSelected);
        // proxy_all_nocheck is shown because not every app is checked.
        assertEquals(R.drawable.proxy_all_nocheck, resOf(again.selectAllButton));
    }

    @Test
    public void speedTestShowsDialAverageAndPingThenExitAd() throws Exception {
        HotApplication app = HotApplication.instance;
        // Port 0 gives a free port on loopback. The socket queues connections in its backlog of 50
        // but never reads or writes, so a call to it hangs until it is cancelled.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            AppConfig.host = "127.0.0.1";
            AppConfig.port = server.getLocalPort();
            // The download waits behind a call nobody answers, so the test can drive the samples.
            SpeedTestClient.instance = null;
            OkHttpClient http = SpeedTestClient.getInstance().client;
            // With one request allowed, the unanswered call below takes the only slot, and the
            // speed test's download waits in the queue behind it.
            http.dispatcher().setMaxRequests(1);
            Call hold = http.newCall(new Request.Builder().url("http://127.0.0.1:" + server.getLocalPort()).build());
            hold.enqueue(new Callback() {
                public void onFailure(Call call, IOException e) {
                }

                public void onResponse(Call call, Response response) {
                }
            });

            SpeedTestActivty activity = Robolectric.buildActivity(SpeedTestActivty.class).setup().get();
            // The monitor's first sample waits until the click has set its listener.
            CountDownLatch clicked = new CountDownLatch(1);
            activity.speedTester.handler.post(() -> {
                try {
                    clicked.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            });
            // The check at the next step expects lastRxBytes to equal 1000 * 1000 after this
            // counter is set to 1000.
            ShadowTrafficStats.setTotalRxBytes(1000);
            activity.startButton.performClick();
            clicked.countDown();
            assertFalse(activity.startButton.isEnabled());
            // Waits until the first sample is stored and a ping time above zero is recorded.
            waitFor(() -> activity.speedTester.lastRxBytes == 1000 * 1000L && activity.pingTime > 0);

            // 3000 KB more a second later (the looper's frames move the clock a little, so the
            // speed is taken over the monitor's own sample times).
            long before = activity.speedTester.lastSampleTime;
            // 3072000 bytes is 3000 × 1024, that is 3000 KB.
            ShadowTrafficStats.setTotalRxBytes(1000 + 3072000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            waitFor(() -> activity.sampleCount == 2);
            // The speed in bytes per second is the byte delta × 1000 / ms between samples. Over
            // exactly 1000 ms that gives 3072000 B/s, which is 2.93 MB and prints as "2.9".
            double speed = 3072000 * 1000.0 / (activity.speedTester.lastSampleTime - before);
            // Gives the dashboard 400 ms of looper time before its value is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            // Both values are compared in MB at one decimal, so small timing differences between
            // samples do not fail the test.
            assertEquals(String.format(Locale.US, "%.1f", speed / (1024 * 1024)), String.format(Locale.US, "%.1f", activity.dashboard.value));

            // Cancelling frees the dispatcher slot, so the queued download runs. The re-enabled
            // start button marks the end of the test run.
            hold.cancel();
            waitFor(activity.startButton::isEnabled);
            // The download leaves a 4194304-byte (4 MiB) file named test in the cache directory.
            assertEquals(4194304, new File(app.getCacheDir(), "test").length());
            // Average of the first sample (0), this one and the final one (0).
            assertEquals(3, activity.sampleCount);
            // The shown result is the mean of three samples. For example, 3072000 B/s / 3 =
            // 1024000 B/s, formatted by TrafficMonitor.formatSpeed with false.
            assertEquals(TrafficMonitor.formatSpeed(speed / 3, false), activity.unitText.getText().toString());
            // The ping is shown as the millisecond count followed by "ms".
            assertEquals(activity.pingTime + "ms", activity.speedValueText.getText().toString());

            activity.findViewById(R.id.back_button).performClick();
            assertTrue(activity.isFinishing());
            // Leaving after a finished test marks the ad location as speedTest, and with no
            // interstitial loaded it logs adsNoReady.
            assertEquals("speedTest", AppConfig.adLocation);
            assertTrue(logged("firebase >>adsNoReady<< "));
        }
    }

    @Test
    public void speedTestWithoutNetworkShowsDialog() {
        HotApplication app = HotApplication.instance;
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SpeedTestActivty activity = Robolectric.buildActivity(SpeedTestActivty.class).setup().get();
        activity.startButton.performClick();
        // The no-network dialog appears, and the start button stays enabled because no test began.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.startButton.isEnabled());
        // No test ran, so leaving asks for no interstitial.
        activity.findViewById(R.id.back_button).performClick();
        assertFalse(logged("firebase >>adsNoReady<< "));
    }

    private static ProxyAppActivity open() throws Exception {
        ProxyAppActivity activity = Robolectric.buildActivity(ProxyAppActivity.class).setup().get();
        // Rows are all bound only when the list fits on screen, which holds for these two apps.
        waitFor(() -> activity.adapter != null && activity.recyclerView.getChildCount() == activity.adapter.getItemCount());
        return activity;
    }

    /**
     * Adds a package to the shadow package manager; flags decides whether it counts as a system
     * app.
     */
    private static void install(Context context, String name, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = name;
        info.applicationInfo.flags = flags;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private static int resOf(View view) {
        // The resource id the background drawable was created from tells which checkbox or
        // select-all image is showing.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static String stored() {
        // An empty string is returned when nothing has been stored yet.
        return MmkvStore.store.getString("PROXY_PACKAGE_LIST", "");
    }

    private static boolean logged(String prefix) {
        // Matches by prefix on tag HotV, so text after the event name is ignored.
        return ShadowLog.getLogsForTag("HotV").stream().anyMatch(l -> l.msg.startsWith(prefix));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work on other threads runs in real time). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 2000 rounds of about 10 ms each, roughly 20 s, before the assertion fails.
        for (int i = 0; !condition.call(); i++) {
            assertTrue("timed out", i < 2000);
            idle();
            Thread.sleep(10);
        }
        // A last idle runs whatever the step that met the condition posted.
        idle();
    }
}
