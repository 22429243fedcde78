/*
 * Drives HomeActivity and the back-splash and exit screens through Robolectric lifecycle steps,
 * connectivity broadcasts and ad calls, then checks the results through counted "HotV" log lines,
 * started intents and the maps held by MaxAdsTool. The tests share the singletons
 * HotApplication.instance, MaxAdsTool and the NetworkStateReceiver holder, and replace entries in
 * their maps to make an ad ready or to record calls. Ads SDK callbacks arrive on other threads, so
 * waitFor alternates fake main-looper time with short real sleeps until the expected log count
 * shows up.
 */
package com.aldenix.vpnproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import app.ads.max.MaxAdsTool;
import app.analytics.NetworkStateReceiver;
import app.vpn.identity.NetworkUtils;

import com.aldenix.vpnproxy.ui.BackAppSplashActivity;
import com.aldenix.vpnproxy.ui.ExitAppActivty;
import com.aldenix.vpnproxy.ui.HomeActivity;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LifecycleAdsTest {

    @Test
    public void backgroundAndReturnShowBackSplashAndManyReturnsOpenExit() throws Exception {
        HotApplication app = HotApplication.instance;
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // loadNativeAd stores the view it shows in shownMrecs under its unit id. Checking VISIBLE
        // here is what lets the later GONE check prove that going to the background hid it.
        home.get().loadNativeAd("main_native");
        MaxAdView shown = MaxAdsTool.getInstance().shownMrecs.get("NATIVE_HOME_AD_UNIT_ID");
        assertEquals(View.VISIBLE, shown.getVisibility());

        MaxAdsTool tool = MaxAdsTool.getInstance();
        // The copy is taken before backgrounding, so the replaceAll below can find the entries the
        // background preload created: any entry not identical to its value here.
        Map<String, MaxInterstitialAd> before = new HashMap<>(tool.interstitialAds);
        // Pause then stop sends the app to the background. That step must log one app_backg event,
        // hide the MREC, and request a splash interstitial, which fails while offline.
        home.pause().stop();
        assertEquals(1, count("firebase event >>app_backg<<"));
        assertEquals(View.GONE, shown.getVisibility());
        assertEquals(1, count("firebase >>adsRequest<< spl_loc_request"));
        waitFor(() -> count("firebase >>adsFailed<< spl_loc_failed") == 1);
        // The interstitial the background preload stored reports ready.
        int[] shows = {0};
        // Entries unchanged since the snapshot are kept. Each new one is swapped for a subclass
        // whose isReady is always true and whose showAd only counts calls, so the back splash
        // finds a ready ad without the SDK.
        tool.interstitialAds.replaceAll((unit, ad) -> ad == before.get(unit) ? ad : new MaxInterstitialAd(unit, home.get()) {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void showAd() {
                shows[0]++;
            }
        });

        // Coming back to the foreground makes the application start BackAppSplashActivity rather
        // than showing the ad in place.
        home.restart().resume();
        assertEquals(1, count("firebase event >>app_foreg<<"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(BackAppSplashActivity.class.getName(), next.getComponent().getClassName());
        // The splash is built from the intent the application started, so it receives the same
        // extras.
        ActivityController<BackAppSplashActivity> back = Robolectric.buildActivity(BackAppSplashActivity.class, next).setup();
        // Two seconds of looper time let the back splash show the ready ad and finish. shows[0] ==
        // 1 proves showAd ran exactly once, and no not-ready event was logged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(back.get().isFinishing());
        assertEquals(1, shows[0]);
        assertEquals(0, count("firebase >>adsNoReady<< spl_loc_noready"));
        back.pause().stop().destroy();

        // Quick returns: the exit screen opens once more than 6 fall within 10 s.
        int returns = 1;
        // returns already counts the return above. The loop never idles the looper, so the returns
        // fall close together in time, and the cap of 10 keeps the loop bounded if the exit screen
        // never opens.
        boolean exit = false;
        while (!exit && returns < 10) {
            // Clearing first makes getNextStartedActivity return only the activity this return
            // started.
            shadowOf(app).clearNextStartedActivities();
            home.pause().stop();
            home.restart().resume();
            returns++;
            next = shadowOf(app).getNextStartedActivity();
            exit = next.getComponent().getClassName().equals(ExitAppActivty.class.getName());
        }
        assertTrue(exit);
        // The exit screen must open on the 7th or 8th return counted this way, not earlier and not
        // after the loop's cap.
        assertTrue("opened after " + returns + " returns", returns > 6 && returns <= 8);
        // The abnormal-return event is logged once. The loop stops at the first exit, so this
        // cannot show whether later returns would log it again.
        assertEquals(1, count("firebase event >>abnormal_back_app<<"));
    }

    @Test
    public void networkChangeReachesListenersAfterOneSecond() {
        HotApplication app = HotApplication.instance;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Setup registered home as a listener on the holder's single receiver.
        NetworkStateReceiver receiver = NetworkStateReceiver.NetworkStateHolder.INSTANCE;
        assertTrue(receiver.listeners.contains(home));
        List<String> heard = new ArrayList<>();
        // Records each callback in order as the type name or "lost", so one list checks both the
        // content and the order of deliveries.
        receiver.listeners.add(new NetworkStateReceiver.NetworkChangeListener() {
            public void onNetworkChanged(NetworkUtils.NetworkType type) {
                heard.add(type.name());
            }

            public void onNetworkLost() {
                heard.add("lost");
            }
        });

        // Same type as at registration: nothing.
        boolean wifi = NetworkUtils.getNetworkType(app) == NetworkUtils.NetworkType.NETWORK_WIFI;
        // Same network type as at registration. Even after 1100 ms, past the one-second delay,
        // nothing arrives, so an unchanged type is dropped.
        broadcast(app, 1100);
        assertTrue(heard.isEmpty());

        // Switches to the other type: mobile if the device was on Wi-Fi, else Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // 900 ms is under the one-second delay, so nothing has arrived yet. The further 200 ms
        // (1100 ms in all) delivers exactly one change.
        broadcast(app, 900);
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of(wifi ? "NETWORK_MOBILE" : "NETWORK_WIFI"), heard);
        // count matches the whole message, so the trailing space is part of the expected line.
        assertEquals(1, count("firebase >>network_transit<< "));

        // No active network counts as lost. It lands at index 1, after the type change, and logs a
        // second transit event.
        shadowOf(cm).setActiveNetworkInfo(null);
        broadcast(app, 1100);
        assertEquals("lost", heard.get(1));
        assertEquals(2, count("firebase >>network_transit<< "));
    }

    @Test
    public void adsReachSdkAndFallBackWhenLoadsFail() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        MaxAdsTool tool = MaxAdsTool.getInstance();
        // Home's first MREC: nothing preloaded, so not-ready; the SDK view it requests fails offline.
        assertEquals(1, count("firebase >>adsNoReady<< native_loc_noready"));
        assertEquals(1, count("firebase >>adsRequest<< native_loc_request"));
        waitFor(() -> count("firebase >>adsFailed<< native_loc_failed") == 1);
        // The next show puts the preloaded view into the container and restarts its refresh.
        boolean[] refreshing = {false};
        // Overriding startAutoRefresh records that showing the view restarted its refresh, without
        // the SDK doing any work.
        MaxAdView mrec = new MaxAdView("NATIVE_HOME_AD_UNIT_ID", MaxAdFormat.MREC, home) {
            @Override
            public void startAutoRefresh() {
                refreshing[0] = true;
            }
        };
        // Putting the view into mrecAds under home's unit id makes it the preloaded view for the
        // next show.
        tool.mrecAds.put("NATIVE_HOME_AD_UNIT_ID", mrec);
        home.loadNativeAd("main_native");
        // assertSame requires the container's first child to be this exact object, not a new view
        // made for the unit.
        assertSame(mrec, home.adContainer.getChildAt(0));
        assertEquals(View.VISIBLE, mrec.getVisibility());
        assertTrue(refreshing[0]);
        assertEquals(1, count("firebase >>adsShow<< native_loc_imp  main_native"));

        // Interstitial: each failed load is retried, at most 3 times.
        home.loadInterstitialAd();
        // 4 failures means the first request plus 3 retries.
        waitFor(() -> count("firebase >>adsFailed<< int_rem_failed") == 4);
        // Five more seconds with the count still at 4, and 4 requests, shows that no fifth attempt
        // is made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(4, count("firebase >>adsFailed<< int_rem_failed"));
        assertEquals(4, count("firebase >>adsRequest<< int_rem_request"));
        boolean[] fallback = {false};
        // No ready interstitial exists, so the fallback must already have run when
        // showInterstitial returns.
        tool.showInterstitial("INTERSTITIAL_AD_UNIT_ID", false, () -> fallback[0] = true);
        assertTrue(fallback[0]);
    }

    /**
     * Sends CONNECTIVITY_ACTION, then advances the main looper by idleMillis. Callers pick a value
     * below or above the receiver's one-second delay.
     */
    private static void broadcast(Context context, long idleMillis) {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idleMillis));
    }

    /**
     * Uses exact equality on the message, unlike ServerDataTest.count, which only requires the
     * text to be contained.
     */
    private static long count(String line) {
        return ShadowLog.getLogsForTag("HotV").stream().filter(l -> l.msg.equals(line)).count();
    }

    /** Moves the main looper on until the condition holds (the ads SDK answers on its own threads). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 1000 rounds of 100 ms looper time plus 10 ms real sleep: about 10 s of wall
        // clock and 100 s of fake time before the assertion fails with "timed out".
        for (int i = 0; !condition.call(); i++) {
            assertTrue("timed out", i < 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
