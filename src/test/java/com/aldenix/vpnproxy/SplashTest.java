/*
 * Tests SplashActivity: it preloads ads and moves to HomeActivity about twelve seconds after
 * start, it shows a no-network dialog without blocking that move, and logo taps toggle the
 * EASTER_EGG flag in MmkvStore. Fake main-looper time controls the countdown. Real sleeps are used
 * where AppLovin answers on other threads and where the tap window follows the wall clock.
 */
package com.aldenix.vpnproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import app.analytics.MmkvStore;
import app.ui.dialog.AdDialog;

import com.aldenix.vpnproxy.ui.HomeActivity;
import com.aldenix.vpnproxy.ui.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private final HotApplication app = HotApplication.instance;

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("HotV").stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void preloadsAdsThenCountsTwelveSecondsIntoHome() throws Exception {
        // The start time is read before setup, because setup already advances fake time through
        // the logo animation.
        long start = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Fake time: setup already ran the 6 s logo animation, so the count is measured from start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + 11500 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The AppLovin init posts the sticky ready event; the splash then requests its ads.
        long deadline = System.currentTimeMillis() + 15000;
        while (!(logged("spl_loc_request") && logged("native_loc_request")) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(logged("spl_loc_request") && logged("native_loc_request"));

        // One more second passes the twelve-second mark. Home starts, the splash finishes, and its
        // splash ad is logged as not ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(logged("spl_loc_noready"));
    }

    @Test
    public void noNetworkShowsDialogAndStillProceeds() {
        // No active network makes the splash show an AdDialog. After 13 s it must still have
        // started Home.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AdDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nineQuickLogoTapsFlipHideMode() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View logo = splash.findViewById(R.id.logo_image);
        // Eight quick taps, then a pause of over 2 s, so the count starts over.
        for (int i = 0; i < 8; i++) {
            logo.performClick();
        }
        // The window runs on the wall clock: a tap after 2 s starts the count over.
        Thread.sleep(2100);
        for (int i = 0; i < 8; i++) {
            logo.performClick();
        }
        // Eight taps since the reset leave the flag off, and the ninth turns it on with its toast.
        assertFalse(MmkvStore.store.getBoolean("EASTER_EGG", false));
        logo.performClick();
        assertTrue(MmkvStore.store.getBoolean("EASTER_EGG", false));
        assertEquals("开启隐藏模式。", ShadowToast.getTextOfLatestToast());

        // Started again with the flag on, nine taps turn it off.
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 9; i++) {
            splash.findViewById(R.id.logo_image).performClick();
        }
        assertFalse(MmkvStore.store.getBoolean("EASTER_EGG", true));
        assertEquals("关闭隐藏模式。", ShadowToast.getTextOfLatestToast());
    }
}
