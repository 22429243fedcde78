/*
 * Robolectric tests of two Home gates, driving the real HomeActivity and HotVpnService. The first
 * checks that the link banner shows for an http URL in AppConfig.localUrl but not for an ftp one,
 * that clicking it opens a browser view, and that it hides once the service has run. The second
 * waits for the start-up server pick and checks that China country values block Home with a notice
 * that cannot be cancelled and also block Connect. It then checks that an allow-listed rdid, or
 * hide mode, lets Connect through. Both depend on shared AppConfig and MmkvStore state.
 */
package com.aldenix.vpnproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import app.analytics.MmkvStore;
import app.net.AppConfig;
import app.ui.dialog.AdDialog;

import com.aldenix.vpnproxy.ui.HomeActivity;
import com.aldenix.vpnproxy.v2ray.HotVpnService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HomeBannerBlockTest {
    /**
     * Started activities and services are read from this application's shadow.
     */
    private final HotApplication app = HotApplication.instance;

    @After
    public void clearConfig() {
        // AppConfig outlives the test in this JVM.
        AppConfig.localUrl = null;
        AppConfig.countryCode = null;
    }

    @Test
    public void linkBannerShowsWhileVpnOffAndOpensBrowser() throws Exception {
        AppConfig.localUrl = "ftp://127.0.0.1/h5";
        // An ftp URL leaves the banner hidden.
        assertEquals(View.GONE, Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.link_banner).getVisibility());

        AppConfig.localUrl = "http://127.0.0.1/h5";
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View banner = home.findViewById(R.id.link_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        // Read from the application's shadow, where Robolectric records the started intent.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/h5"), browser.getData());

        // Connecting hides it.
        TestHotApplication.installVpnSystemService();
        home.findViewById(R.id.btn_connect).performClick();
        // Connect first asks for VPN consent, and answering RESULT_OK plays the user's approval.
        ShadowActivity.IntentForResult consent = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Intent service;
        // Started services are queued in order, so others are skipped until HotVpnService's intent
        // appears. If it never appears, getNextStartedService returns null and the loop throws.
        do {
            service = shadowOf(app).getNextStartedService(); // also holds Firebase's measurement service
        } while (!service.getComponent().getClassName().equals(HotVpnService.class.getName()));
        // The service runs its onCreate and onStartCommand from the captured intent, which drives
        // start and its status broadcast.
        Robolectric.buildService(HotVpnService.class, service).create().startCommand(0, 1);
        // Idling the main looper delivers the pending broadcast to Home before the visibility
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void chinaUserIsBlockedOnHomeAndConnect() throws Exception {
        // The start-up lines reply sets the country; wait for it and its smart pick.
        long deadline = System.currentTimeMillis() + 20000;
        while (ShadowLog.getLogsForTag("HotV").stream().noneMatch(l -> l.msg.startsWith("【smart select server"))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Set after the wait so the lines reply cannot overwrite it.
        AppConfig.countryCode = "CN";
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AdDialog dialog = (AdDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        // The close view (it exits the app) is the only way out.
        assertEquals(View.VISIBLE, dialog.closeView.getVisibility());
        assertNotNull(shadowOf(dialog.closeView).getOnClickListener());
        assertNotEquals(View.VISIBLE, dialog.buttonLayout.getVisibility());

        // Each blocked click must open a new notice instead of reusing the previous one.
        for (String country : new String[]{"中国", "China"}) {
            AppConfig.countryCode = country;
            home.findViewById(R.id.btn_connect).performClick();
            assertNotSame(dialog, ShadowDialog.getLatestDialog());
            dialog = (AdDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
        }
        // None of the blocked clicks reached the consent request.
        assertNull(shadowOf(home).getNextStartedActivityForResult());

        // An allow-listed device connects.
        AppConfig.rdid = "5613e87653fadcff";
        // countryCode is still "China" from the loop, so only the rdid changes here.
        home.findViewById(R.id.btn_connect).performClick();
        assertEquals(111, shadowOf(home).getNextStartedActivityForResult().requestCode);

        // So does one with hide mode on, from Home's start.
        AppConfig.rdid = "5a1e0c9d7f3b2a10";
        MmkvStore.store.encode("EASTER_EGG", true);
        Dialog before = ShadowDialog.getLatestDialog();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // No new dialog means the block notice did not show when Home started.
        assertSame(before, ShadowDialog.getLatestDialog());
        home.findViewById(R.id.btn_connect).performClick();
        assertEquals(111, shadowOf(home).getNextStartedActivityForResult().requestCode);
    }
}
