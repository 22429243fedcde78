/*
 * Drives Home's connect button through the VPN consent request (code 111), the start of
 * HotVpnService, the connected screen, the disconnect dialog and the traffic notification. setUp
 * installs the fake VPN system service, which captures each VpnConfig. It then waits until
 * start-up has picked a server and builds Home. connect() chains consent, a service built from the
 * recorded start intent, 8 s of looper time and a wait for the online heartbeat. Checks read HotV
 * log events and the heartbeats the shared local server received, filtered by this app's
 * sessionId.
 */
package com.aldenix.vpnproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import app.analytics.MmkvStore;
import app.model.StringPair;
import app.model.TextValue;
import app.net.AppConfig;
import app.ui.dialog.AdDialog;
import app.vpn.callback.V2RayManager;
import app.vpn.identity.NetworkUtils;

import com.aldenix.vpnproxy.bean.LineListBean;
import com.aldenix.vpnproxy.ui.HomeActivity;
import com.aldenix.vpnproxy.ui.TransitionAcitivty;
import com.aldenix.vpnproxy.v2ray.HotVpnService;
import com.android.internal.net.VpnConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import libv2ray.V2RayPoint;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Connect, disconnect and traffic stats, from Home's connect button. */
@RunWith(RobolectricTestRunner.class)
public class VpnConnectTest {
    private final HotApplication app = HotApplication.instance;
    /**
     * Filled by the fake VPN service each time establishVpn is called.
     */
    private List<Object> configs;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        configs = TestHotApplication.installVpnSystemService();
        // Start-up's smart pick over the local server's lines.
        waitFor(() -> ServerDataTest.count(ServerDataTest.PICKED) > 0);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void connectStartsVpnAndShowsConnected() throws Exception {
        // Stored apps are kept out of the tunnel, as the check on disallowedApplications below
        // shows.
        MmkvStore.store.putString("PROXY_PACKAGE_LIST", "[\"com.example.mail\"]");
        // The placeholder is kept so the test can tell when Glide has replaced it.
        Drawable noFlag = home.flagImage.getDrawable();
        NetworkUtils.outboundConfig = null; // no server picked: the cached jp/us pick
        connect();

        assertTrue(logged("use_cache_server"));
        // Case-insensitive match for jp or us.
        assertTrue(AppConfig.nation.matches("(?i)jp|us"));
        assertTrue(NetworkUtils.isVpnRunning());
        // the split-proxy app stays out of the tunnel
        assertTrue(((VpnConfig) configs.get(0)).disallowedApplications.contains("com.example.mail"));
        assertTrue(logged("connect_ok"));
        assertEquals(R.drawable.connected_btn_bg, shadowOf(home.connectButton.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.connected_outer_ring_bg, shadowOf(home.ringOuter.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, home.timerText.getVisibility());
        assertEquals(AppConfig.line, home.statusText.getText().toString());
        assertFalse(home.fastServerButton.isEnabled());
        // Glide swaps the layout's placeholder for the server's flag
        waitFor(() -> home.flagImage.getDrawable() != null && home.flagImage.getDrawable() != noFlag);
        // the traffic monitor's ticks drive the timer
        waitFor(() -> !"00:00:00".equals(home.timerText.getText().toString()));
        // After connecting, ONLINE_OFFLINE holds 1.
        assertEquals(1, MmkvStore.store.getInt("ONLINE_OFFLINE", 0));
        Map<?, ?> online = heart("online");
        // The heartbeat's label comes back as the Double 1.0.
        assertEquals(1.0, online.get("label"));
        assertEquals(AppConfig.line, online.get("line"));
        // Runs the keep-alive task at once instead of waiting. It logs connection_time_5 and opens
        // the transition screen with isConnected true.
        home.keepAliveTask.run();
        assertTrue(logged("connection_time_5"));
        Intent transition = shadowOf(home).getNextStartedActivity();
        assertEquals(TransitionAcitivty.class.getName(), transition.getComponent().getClassName());
        assertTrue(transition.getBooleanExtra("isConnected", false));
    }

    @Test
    public void connectWithoutNetworkOrLineStops() {
        // consent declined: nothing starts
        tapConnectAndConsent(Activity.RESULT_CANCELED);
        // With consent declined, no loading dialog shows and no service start is recorded.
        assertFalse(home.loadingDialog.isShowing());
        assertNull(nextVpnStart());

        ConnectivityManager cm = home.getSystemService(ConnectivityManager.class);
        // The current network is saved so it can be put back after the offline check.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the connect attempt fail with the no-network dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        tapConnectAndConsent(Activity.RESULT_OK);
        AdDialog dialog = (AdDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No network connection. Please check your network settings.", dialog.subtitleView.getText().toString());
        assertTrue(logged("connect_failed"));
        assertFalse(home.loadingDialog.isShowing());
        assertNull(nextVpnStart());

        // network back, but no server picked and no jp/us line to pick
        shadowOf(cm).setActiveNetworkInfo(network);
        NetworkUtils.outboundConfig = null;
        // Keeps only lines whose nation is neither jp nor us, so the fallback pick has nothing to
        // choose.
        List<LineListBean.LineData> others = new ArrayList<>();
        for (LineListBean.LineData line : AppConfig.lines) {
            if (!line.getNation().matches("(?i)jp|us")) {
                others.add(line);
            }
        }
        AppConfig.lines = others;
        tapConnectAndConsent(Activity.RESULT_OK);
        assertEquals("Please Connect To Another Server.", ShadowToast.getTextOfLatestToast());
        // outboundConfig stays null because no line could be picked.
        assertNull(NetworkUtils.outboundConfig);
        assertFalse(home.loadingDialog.isShowing());
        assertNull(nextVpnStart());
    }

    @Test
    public void disconnectAsksThenStopsVpn() throws Exception {
        HotVpnService service = connect();
        // Throws away any activity start left over from connecting, so the later read sees only
        // the disconnect transition.
        shadowOf(home).getNextStartedActivity();

        // No: the dialog closes, the VPN stays up
        tapConnect();
        AdDialog ask = (AdDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to disconnect?", ask.subtitleView.getText().toString());
        // A click on the dialog's nameView answers no.
        ask.nameView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertTrue(NetworkUtils.isVpnRunning());

        // Yes: command 4 stops the service, whose 41 turns Home back
        EventBus.getDefault().removeAllStickyEvents();
        tapConnect();
        AdDialog confirm = (AdDialog) ShadowDialog.getLatestDialog();
        // A click on the dialog's priceView answers yes.
        confirm.priceView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        assertFalse(NetworkUtils.isVpnRunning());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // 41 is the service state after stopping, and it switches Home back to its connecting
        // look.
        assertEquals(41, service.state);
        assertEquals(R.drawable.connecting_btn_bg, shadowOf(home.connectButton.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.connecting_ring_loading, shadowOf(home.ringOuter.getBackground()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, home.timerText.getVisibility());
        assertTrue(home.fastServerButton.isEnabled());
        assertTrue(home.connectDuration > 0);
        assertEquals(NetworkUtils.formatDuration(home.connectDuration), EventBus.getDefault().getStickyEvent(TextValue.class).text);
        assertNotNull(EventBus.getDefault().getStickyEvent(StringPair.class));
        assertTrue(logged("connect_info"));
        Intent transition = shadowOf(home).getNextStartedActivity();
        assertFalse(transition.getBooleanExtra("isConnected", true));
        // The offline heartbeat reaches the local server later than the UI change, so the test
        // waits for it.
        waitFor(() -> heart("offline") != null);
        assertEquals(1.0, heart("offline").get("label"));
    }

    @Test
    public void trafficRowsReachNotificationAndIdleRepeatSkips() throws Exception {
        Map<String, Long> stats = new ConcurrentHashMap<>();
        // Each queued value is removed as it is read, so the next query for that key returns 0.
        // This produces the idle sample checked below.
        V2RayManager.point = new V2RayPoint() {
            @Override
            public long queryStats(String tag, String direction) {
                Long bytes = stats.remove(tag + " " + direction);
                return bytes == null ? 0 : bytes;
            }
        };
        connect();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The task divides by the real time since its last sample: 60 s here, and speeds a little
        // over 3.0, 6.0 and 2.0 KB/s keep those readings for a second more of real time.
        stats.put("proxy uplink", (long) (3.04 * 1024 * 60));
        stats.put("proxy downlink", (long) (6.04 * 1024 * 60));
        stats.put("direct downlink", (long) (2.04 * 1024 * 60));
        // Backdating the last sample makes the task divide by about 60 s.
        V2RayManager.lastSampleTime = System.currentTimeMillis() - 60000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // direct uplink was never queued, so it reads 0 and shows as 0.0 B/s.
        assertEquals("proxy\t•  3.0 KB/s↑  6.0 KB/s↓\ndirect\t•  0.0 B/s↑  2.0 KB/s↓\n", text(nm));

        // one idle sample shows zero rows, the next one in a row leaves them
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("proxy\t•  0.0 B/s↑  0.0 B/s↓\ndirect\t•  0.0 B/s↑  0.0 B/s↓\n", text(nm));
        Notification idle = shadowOf(nm).getNotification(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The same object means the second idle sample in a row posted no new notification 1.
        assertSame(idle, shadowOf(nm).getNotification(1));
    }

    /** Taps connect, grants consent, runs the service, the 7 s animation and the online report. */
    private HotVpnService connect() throws Exception {
        tapConnectAndConsent(Activity.RESULT_OK);
        // startCommand passes flags 0 and start id 1 to the service built from the recorded start
        // intent.
        HotVpnService service = Robolectric.buildService(HotVpnService.class, nextVpnStart()).create().startCommand(0, 1).get();
        // 8 s of looper time covers the 7 s connect animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        waitFor(() -> heart("online") != null);
        // the report's 11 s sleep moved the clock: run what came due
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** The next start of HotVpnService (Firebase starts its own services too), or null. */
    private Intent nextVpnStart() {
        Intent start;
        // Consumes recorded service starts until one for HotVpnService appears, and returns null
        // once none are left.
        do {
            start = shadowOf(app).getNextStartedService();
        } while (start != null && !HotVpnService.class.getName().equals(start.getComponent().getClassName()));
        return start;
    }

    /** Taps connect and answers the VPN consent the system asks for (request 111). */
    private void tapConnectAndConsent(int resultCode) {
        tapConnect();
        ShadowActivity.IntentForResult consent = shadowOf(home).getNextStartedActivityForResult();
        // 111 is the request code Home uses to ask for VPN consent.
        assertEquals(111, consent.requestCode);
        shadowOf(home).receiveResult(consent.intent, resultCode, null);
        // Runs whatever Home posted in reply to the consent result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapConnect() {
        home.findViewById(R.id.btn_connect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** vpnInfo of this run's heart of that lineType the local server got, or null. */
    private Map<?, ?> heart(String lineType) {
        for (Map<String, Object> heart : TestHotApplication.server.heartbeats()) {
            Map<?, ?> info = (Map<?, ?>) heart.get("vpnInfo");
            // The server is shared across tests, so only heartbeats with this app's sessionId
            // count. Heartbeats without vpnInfo are skipped.
            if (app.sessionId.equals(heart.get("sessionId")) && info != null && lineType.equals(info.get("lineType"))) {
                return info;
            }
        }
        return null;
    }

    private static String text(NotificationManager nm) {
        // The traffic notification is posted with id 1.
        return shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static boolean logged(String event) {
        // Matches the event between ">>" and "<<" anywhere in the message, so extra parameters are
        // ignored.
        return ShadowLog.getLogsForTag("HotV").stream().anyMatch(log -> log.msg.contains(">>" + event + "<<"));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A 20 s real-time deadline. Each round sleeps 20 ms, then runs the main looper.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
