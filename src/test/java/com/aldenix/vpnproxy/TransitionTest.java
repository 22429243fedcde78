/*
 * Tests the transition screen that HomeActivity.startTransition opens for a result, in both the
 * disconnected and connected states. Each test builds Home, takes the recorded request intent and
 * builds TransitionAcitivty from it, since Robolectric does not start it. The static AppConfig
 * URLs and remoteProb set by a test are reset after each one. Log checks need an exact message on
 * tag HotV.
 */
package com.aldenix.vpnproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.model.StringPair;
import app.net.AppConfig;

import com.aldenix.vpnproxy.ui.HomeActivity;
import com.aldenix.vpnproxy.ui.TransitionAcitivty;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TransitionTest {

    /**
     * These fields are static and survive between tests in the same JVM.
     */
    @After
    public void clearUrls() {
        AppConfig.localUrl = null;
        AppConfig.remoteUrl = null;
        AppConfig.remoteProb = 0;
    }

    @Test
    public void disconnectedResultShowsSessionOpensH5AndBackReloadsHomeMrec() {
        HotApplication app = HotApplication.instance;
        AppConfig.localUrl = "http://127.0.0.1/h5";
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // One traffic sample on Home: 1 s connected, 2 KB/s up, 1 KB/s down (sticky events).
        home.speedListener.onSpeedChanged(2048, 1024);
        // false asks for the disconnected variant.
        HomeActivity.startTransition(home, false);
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        TransitionAcitivty screen = Robolectric.buildActivity(TransitionAcitivty.class, request).setup().get();

        assertEquals(R.mipmap.ic_disconnect_transit, shadowOf(screen.statusIcon.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, screen.hintText.getVisibility());
        assertEquals("Disconnected", screen.titleText.getText().toString());
        assertEquals("00:00:01", text(screen, R.id.tv_connect_time));
        assertEquals("2.0 KB", text(screen, R.id.tv_upload_speed));
        assertEquals("1.0 KB", text(screen, R.id.tv_download_speed));

        View h5 = screen.findViewById(R.id.iv_h5_button);
        // In the disconnected case the H5 button shows because localUrl is set; a click opens it
        // in an ACTION_VIEW intent.
        assertEquals(View.VISIBLE, h5.getVisibility());
        h5.performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(AppConfig.localUrl, browser.getDataString());

        screen.findViewById(R.id.iv_back).performClick();
        assertTrue(screen.isFinishing());
        // Back finishes the screen with result code 333.
        assertEquals(333, shadowOf(screen).getResultCode());
        // Clearing the log means only events that follow Home receiving the result can pass the
        // checks below.
        ShadowLog.clear();
        shadowOf(home).receiveResult(request, 333, shadowOf(screen).getResultIntent());
        // Home shows the MREC it preloaded at start and preloads the next one.
        assertTrue(logged("firebase >>adsShow<< native_loc_imp  main_native"));
        assertTrue(logged("firebase >>adsRequest<< native_loc_request"));
    }

    @Test
    public void connectedResultOpensRemotePageByProbability() {
        HotApplication app = HotApplication.instance;
        AppConfig.localUrl = "http://127.0.0.1/h5";
        AppConfig.remoteUrl = "http://127.0.0.1/remote";
        // A probability of 1.0 means the remote page always opens when no interstitial is ready.
        AppConfig.remoteProb = 1.0;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeActivity.startTransition(home, true);
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        TransitionAcitivty screen = Robolectric.buildActivity(TransitionAcitivty.class, request).setup().get();

        assertEquals(R.mipmap.ic_connect_transit, shadowOf(screen.statusIcon.getBackground()).getCreatedFromResId());
        // In the connected case both the hint and the H5 button are hidden.
        assertEquals(View.GONE, screen.hintText.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.iv_h5_button).getVisibility());
        // "0 KB/s" is shown before any speed event arrives.
        assertEquals("0 KB/s", text(screen, R.id.tv_upload_speed));
        // Live speeds while connected, untrimmed.
        EventBus.getDefault().postSticky(new StringPair("3.0 KB/s", "5.0 KB/s"));
        assertEquals("3.0 KB/s", text(screen, R.id.tv_upload_speed));
        assertEquals("5.0 KB/s", text(screen, R.id.tv_download_speed));
        // No interstitial ready: the remote page opens (remoteProb 1.0).
        assertTrue(logged("firebase >>adsNoReady<< int_rem_noready"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(AppConfig.remoteUrl, browser.getDataString());

        // With probability 0 a second screen opens no page and logs conH5TransitFailed instead.
        AppConfig.remoteProb = 0;
        // Drops the remote-page start from the first screen, so the null check sees only the
        // second build.
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(TransitionAcitivty.class, request).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(logged("firebase >>conH5TransitFailed<< "));
    }

    private static String text(TransitionAcitivty screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean logged(String line) {
        return ShadowLog.getLogsForTag("HotV").stream().anyMatch(l -> l.msg.equals(line));
    }
}
