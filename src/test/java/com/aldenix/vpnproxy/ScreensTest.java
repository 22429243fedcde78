/*
 * Exercises the server list, the settings hub, the about, contact and region screens, and sharing
 * from HomeActivity under Robolectric. Tests that use lines first wait for start-up's smart pick
 * (counted by picks), because AppConfig.lines and the current server come from it. They then click
 * views and check AppConfig statics, drawable resource ids on rows, activity results and started
 * intents or services. Row lookup, tapping and polling are shared helpers, so a layout or id
 * change affects every test that uses them.
 */
package com.aldenix.vpnproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.net.AppConfig;
import app.ui.dialog.AdDialog;
import app.vpn.identity.NetworkUtils;

import com.aldenix.vpnproxy.ui.AboutUsActivty;
import com.aldenix.vpnproxy.ui.ContactUsActivty;
import com.aldenix.vpnproxy.ui.CurrentRegionActivty;
import com.aldenix.vpnproxy.ui.HomeActivity;
import com.aldenix.vpnproxy.ui.ProxyAppActivity;
import com.aldenix.vpnproxy.ui.ServerListAcitivty;
import com.aldenix.vpnproxy.ui.SettingAcitivty;
import com.aldenix.vpnproxy.ui.SpeedTestActivty;
import com.aldenix.vpnproxy.v2ray.HotVpnService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final HotApplication app = HotApplication.instance;

    private static long picks() {
        // Counts "HotV" messages starting with the smart-select prefix. Tests treat a rise in this
        // count as a finished pick.
        return ShadowLog.getLogsForTag("HotV").stream().filter(l -> l.msg.startsWith("【smart select server")).count();
    }

    /**
     * Idles the main looper and sleeps 20 ms real time per round, for up to 20 s of wall clock.
     * The final assert fails the test if the condition still does not hold.
     */
    private static void poll(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static View row(ExpandableListView list, String city) {
        // Idling first lets the list lay out its rows. Only attached children are scanned, so the
        // city must be on screen, and an AssertionError naming the city is thrown otherwise.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_city_name);
            if (name != null && city.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(city);
    }

    private static int icon(View row, int id) {
        // Returns the resource id the background drawable was created from, so checks compare
        // directly with R.drawable ids such as ic_selected or flag_jp.
        return shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static void tap(ExpandableListView list, View row) {
        // getPositionForView supplies the row's flat list position, which the item-click handler
        // receives just as it would from a real tap.
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    private String started() {
        // Consumes the next started activity, so successive calls read successive starts.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void cityTapSelectsLineAndHomeReconnects() throws Exception {
        // Waits for start-up's pick, so AppConfig.lines holds the set the list will show.
        poll(() -> picks() > 0); // start-up lines reply and smart pick
        // Marks Tokyo-2 in Japan as current, so the list must show it selected and Tokyo-1
        // unselected.
        AppConfig.nationName = "Japan";
        AppConfig.line = "Tokyo-2";
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.rl_fast_server).performClick();
        // rl_fast_server starts the list for a result. Its intent builds the list screen here and
        // is passed back to home with the result further down.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        ServerListAcitivty screen = Robolectric.buildActivity(ServerListAcitivty.class, request.intent).setup().get();
        ExpandableListView list = screen.findViewById(R.id.server_list_view);
        // Three nation groups, and four lines in the first.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount()); // Japan, South Korea, United States
        assertEquals(4, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(R.drawable.ic_selected, icon(row(list, "Tokyo-2"), R.id.iv_server_check));
        assertEquals(R.drawable.ic_unselected, icon(row(list, "Tokyo-1"), R.id.iv_server_check));
        assertEquals(R.drawable.flag_jp, icon(row(list, "Tokyo-2"), R.id.iv_flag));

        // The second tap comes within a second of the first and is ignored, so every AppConfig
        // field below must come from Osaka-1.
        tap(list, row(list, "Osaka-1"));
        tap(list, row(list, "Tokyo-1")); // within 1 s: ignored
        assertEquals("Osaka-1", AppConfig.line);
        assertEquals(18003, AppConfig.port);
        assertEquals("127.0.0.1", AppConfig.host);
        assertEquals("JP", AppConfig.nation);
        assertEquals("Japan", AppConfig.nationName);
        // The ping is copied from the entry at index 2 of AppConfig.lines, the tapped line.
        assertEquals(AppConfig.lines.get(2).getPing(), AppConfig.ping);
        assertFalse(AppConfig.tls);
        assertNotNull(NetworkUtils.outboundConfig);
        assertTrue(screen.isFinishing());
        // The screen answers with result code 222 and connectType "singleChoice", which home needs
        // in order to reconnect.
        assertEquals(222, shadowOf(screen).getResultCode());
        assertEquals("singleChoice", shadowOf(screen).getResultIntent().getStringExtra("connectType"));

        // Home handles the result by asking for VPN consent. Answering RESULT_OK must lead it to
        // start HotVpnService.
        shadowOf(home).receiveResult(request.intent, 222, shadowOf(screen).getResultIntent());
        ShadowActivity.IntentForResult consent = shadowOf(home).getNextStartedActivityForResult(); // VPN consent
        shadowOf(home).receiveResult(consent.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        // Drains started services until HotVpnService or null, because other services may be
        // queued before it.
        do {
            service = shadowOf(app).getNextStartedService(); // also holds Firebase's measurement service
        } while (service != null && !service.getComponent().getClassName().equals(HotVpnService.class.getName()));
        assertNotNull(service);
    }

    @Test
    public void smartButtonRepingsAndFastReturnsFastServer() throws Exception {
        poll(() -> picks() > 0);
        int closed;
        // Binding port 0 on loopback gets a free port. Closing it at once leaves a port that is
        // known to refuse connections.
        try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        // Every line except index 1 gets the closed port, so only that line can answer a ping.
        for (int i = 0; i < AppConfig.lines.size(); i++) {
            if (i != 1) {
                AppConfig.lines.get(i).setPort(closed); // only Tokyo-2 answers
            }
        }
        ServerListAcitivty smart = Robolectric.buildActivity(ServerListAcitivty.class).setup().get();
        // The smart button replaces the adapter's list when its pick finishes, so polling on a
        // change of reference waits for that.
        Object before = smart.adapter.list;
        smart.findViewById(R.id.smart_server_button).performClick();
        poll(() -> smart.adapter.list != before);
        assertEquals("Tokyo-2", AppConfig.line);
        assertTrue(AppConfig.ping > 0);
        ExpandableListView list = smart.findViewById(R.id.server_list_view);
        assertEquals(R.drawable.ic_selected, icon(row(list, "Tokyo-2"), R.id.iv_server_check));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, tapping fast shows an AdDialog instead of returning a result.
        shadowOf(cm).setActiveNetworkInfo(null);
        ServerListAcitivty screen = Robolectric.buildActivity(ServerListAcitivty.class).setup().get();
        screen.findViewById(R.id.fast_layout).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AdDialog);
        shadowOf(cm).setActiveNetworkInfo(network);
        // Even with the network restored, a second tap within a second is ignored, so the screen
        // stays open.
        screen.findViewById(R.id.fast_layout).performClick(); // within 1 s: ignored
        assertFalse(screen.isFinishing());

        long picked = picks();
        // A fresh screen avoids the one-second tap guard left by the screen above.
        screen = Robolectric.buildActivity(ServerListAcitivty.class).setup().get();
        screen.findViewById(R.id.fast_layout).performClick();
        // Fast returns 222 with connectType "fastServer" and starts a background pick.
        assertEquals(222, shadowOf(screen).getResultCode());
        assertEquals("fastServer", shadowOf(screen).getResultIntent().getStringExtra("connectType"));
        // Waiting for that pick keeps it from finishing during a later test.
        poll(() -> picks() > picked); // its background pick ends inside this test
    }

    @Test
    public void settingsHubOpensEachScreenAndBackCloses() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.rl_setting).performClick();
        assertEquals(SettingAcitivty.class.getName(), started());
        SettingAcitivty settings = Robolectric.buildActivity(SettingAcitivty.class).setup().get();
        // buttons[i] must start screens[i]. started() consumes each start, so every click is
        // checked on its own.
        int[] buttons = {R.id.split_button, R.id.speed_test_button, R.id.contact_button, R.id.about_button};
        Class<?>[] screens = {ProxyAppActivity.class, SpeedTestActivty.class, ContactUsActivty.class, AboutUsActivty.class};
        for (int i = 0; i < buttons.length; i++) {
            settings.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), started());
        }
        settings.findViewById(R.id.setting_back_button).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aboutContactAndRegionShowAndCloseWithBack() {
        Activity about = Robolectric.buildActivity(AboutUsActivty.class).setup().get();
        // The version label must show exactly this string.
        assertEquals("1.3.2.1026.2", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        // Every screen here must finish when its back_button is clicked.
        for (Activity screen : new Activity[]{about, Robolectric.buildActivity(ContactUsActivty.class).setup().get(),
                Robolectric.buildActivity(CurrentRegionActivty.class).setup().get()}) {
            screen.findViewById(R.id.back_button).performClick();
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void shareSendsStoreLink() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.rl_share).performClick();
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared plain text must contain the store link for the app's package.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.aldenix.vpnproxy"));
    }
}
