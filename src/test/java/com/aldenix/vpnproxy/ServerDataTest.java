/*
 * Checks the data start-up and AdvertisingIdTask obtain: the device id, remote config, line list,
 * user id, country and heartbeat, fetched over HTTP or over the WebSocket gateway of the
 * LocalServer held by TestHotApplication. Results are read from AppConfig statics, MmkvStore
 * entries and the records the local server keeps. Work runs on other threads, so await idles the
 * main looper until a log count or server record shows up. clearServerData empties what a run sets
 * before rerunning the task, so assertServerData proves the new run refilled it.
 */
package com.aldenix.vpnproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.analytics.LineDataListType;
import app.analytics.MmkvStore;
import app.analytics.ServerManager;
import app.net.AppConfig;
import app.net.socket.WebSocketManager;
import app.vpn.identity.AdvertisingIdTask;

import com.aldenix.vpnproxy.bean.LineListBean;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Start-up, then the user id, lines, country and heartbeat over the API and over the
 * socket gateway of the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerDataTest {
    /**
     * Prefix logged by each finished smart pick. count matches by containment, so the chosen line
     * that follows it is ignored. SmartPickTest imports it.
     */
    static final String PICKED = "【smart select server-->】";

    @Test
    public void startUpReadsLinesDeviceIdAndRemoteConfig() {
        HotApplication app = HotApplication.instance;
        // Offline, the remote config fetch fails three times; start-up's own lines reply is in.
        await(() -> count("get_remote_config_failed") >= 3 && count(PICKED) > 0);
        assertEquals("5a1e0c9d7f3b2a10", AppConfig.rdid);
        // The device id must equal the fixed value and be the one stored under UNIQUE_ID.
        assertEquals(AppConfig.rdid, MmkvStore.store.getString("UNIQUE_ID", null));
        // The registered tracker reports going to the background.
        long background = count("app_backg");
        // Stopping a plain Activity moves the app to the background, which the registered tracker
        // reports with one more app_backg event.
        Robolectric.buildActivity(Activity.class).setup().stop();
        assertEquals(background + 1, count("app_backg"));

        // A later start reads the stored list and H5 config. Its task takes the socket path to a
        // closed port, so no lines reply replaces the list.
        AppConfig.localUrl = AppConfig.remoteUrl = null;
        MmkvStore.store.putBoolean("IS_USE_API", false);
        // A single stored line, so a size of 1 proves the stored list replaced the built-in one.
        MmkvStore.store.putString("SERVER_LIST", new Gson().toJson(List.of(SmartPickTest.line("Stored-1", "US", 1, false))));
        MmkvStore.store.putString("H5_AD", "[{\"network_place\":\"local\",\"url\":\"http://127.0.0.1/l\"},"
                + "{\"network_place\":\"remote\",\"url\":\"http://127.0.0.1/r\",\"prob\":0.3}]");
        start(app);
        assertEquals(1, AppConfig.lines.size());
        assertEquals("Stored-1", AppConfig.lines.get(0).getLine());
        assertEquals("http://127.0.0.1/l", AppConfig.localUrl);
        assertEquals("http://127.0.0.1/r", AppConfig.remoteUrl);
        // Delta 0 requires exactly 0.3.
        assertEquals(0.3, AppConfig.remoteProb, 0);
        // An empty stored list keeps the built-in one.
        MmkvStore.store.putString("SERVER_LIST", "[]");
        start(app);
        // Seven built-in lines, from Tokyo-1 in Japan first to Ohio-1 in the United States last,
        // each with its flag drawable.
        assertEquals(7, AppConfig.lines.size());
        LineListBean.LineData first = AppConfig.lines.get(0);
        LineListBean.LineData last = AppConfig.lines.get(6);
        assertEquals("Tokyo-1", first.getLine());
        assertEquals("Japan", first.getNationName());
        assertEquals(R.drawable.flag_jp, first.getNationFlag());
        assertEquals("Ohio-1", last.getLine());
        assertEquals("United States", last.getNationName());
        assertEquals(R.drawable.flag_us, last.getNationFlag());
    }

    @Test
    public void apiStoresUserLinesCountryAndHeartbeat() {
        HotApplication app = HotApplication.instance;
        LocalServer server = TestHotApplication.server;
        // Start-up's run sends the heartbeat; after its pick, the same task runs again from scratch.
        await(() -> count(PICKED) > 0 && server.heartbeats().stream().anyMatch(h -> app.sessionId.equals(h.get("sessionId"))));
        long picks = clearServerData();
        // Reruns the task from scratch after clearing. A new pick and a set userId mark the end of
        // the run.
        new AdvertisingIdTask(app, System.currentTimeMillis(), new AppCallback(app)).run();
        await(() -> count(PICKED) > picks && AppConfig.userId != null);
        assertServerData(server);

        // A non-200 reply is not retried and leaves the user id.
        String uuid = AppConfig.userId;
        long replies = count("api-add_user onResponse");
        ServerManager manager = ServerManager.getInstance();
        // This path gets a non-200 reply. Exactly one more onResponse, and no retry, follows.
        app.apiUrl = server.httpUrl() + "/v0";
        manager.addUser();
        await(() -> count("api-add_user onResponse") == replies + 1);
        // Server down: the request and 3 retries, then the counter is reset and nothing more goes out.
        app.apiUrl = "http://127.0.0.1:1";
        manager.addUser();
        await(() -> count("api-add_user onFailure") == 4 && manager.addUserRetries == 0);
        // No reply arrived on the failing path, and the user id stays as the non-200 reply left
        // it.
        assertEquals(replies + 1, count("api-add_user onResponse"));
        assertEquals(uuid, AppConfig.userId);
    }

    @Test
    public void socketSendsQueuedMessagesAndUpdatesFromReplies() {
        HotApplication app = HotApplication.instance;
        LocalServer server = TestHotApplication.server;
        await(() -> count(PICKED) > 0);
        long picks = clearServerData();
        // Sent while the socket is closed: it waits in the queue for the open.
        ServerManager.getInstance().reportOnOffline(app, 1, 3, "00:00:11");
        app.useApi = false;
        new AdvertisingIdTask(app, System.currentTimeMillis(), new AppCallback(app)).run();
        await(() -> count(PICKED) > picks && AppConfig.userId != null && AppConfig.countryCode != null
                && server.onOffLines().stream().anyMatch(m -> app.sessionId.equals(m.get("sessionId"))));
        // The socket open must carry exactly the device id and the sessionId.
        assertTrue(server.socketOpens().contains(Map.of("rdid", AppConfig.rdid, "sessionId", app.sessionId)));
        assertServerData(server);

        // The gateway closes the socket normally (OkHttp reports it): the next start opens a new one.
        WebSocketManager socket = app.socketClient;
        int opens = server.socketOpens().size();
        // Calling the listener's onClosing with code 1000 stands in for a normal close by the
        // gateway. The task run after it must record a new open and bring state back to 1.
        socket.socketListener.onClosing(socket.socket, 1000, "bye");
        new AdvertisingIdTask(app, System.currentTimeMillis(), new AppCallback(app)).run();
        await(() -> server.socketOpens().size() > opens && socket.state == 1);
    }

    @Test
    public void gatewayDownReconnectsEvery10Seconds() {
        HotApplication app = HotApplication.instance;
        await(() -> count(PICKED) > 0);
        // Port 1 makes every connection fail. Nulling socketClient makes the task build a new
        // manager, which the test then reads.
        app.serverUrl = "ws://127.0.0.1:1";
        app.socketClient = null;
        app.useApi = false;
        new AdvertisingIdTask(app, System.currentTimeMillis(), new AppCallback(app)).run();
        WebSocketManager socket = app.socketClient;
        // State 2 is reached after the first failed attempt.
        await(() -> socket.state == 2);
        // No new attempt before 10 s of main-looper time, one after.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(socket.mainHandler.hasCallbacks(socket.reconnectTask));
        assertEquals(1, socket.retryCount);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> socket.retryCount == 2 && socket.state == 2);
    }

    /**
     * A second HotApplication start over the same context and store. Its socket fails within the
     * test, so the reconnect it schedules ends with the test's looper.
     */
    private static void start(HotApplication app) {
        // The new instance is attached to the same base context, so it reads the store the test
        // just wrote.
        HotApplication next = new HotApplication();
        next.attachBaseContext(app.getBaseContext());
        next.serverUrl = "ws://127.0.0.1:1";
        next.useApi = false;
        next.onCreate();
        // Waiting for state 2 makes the socket fail within the calling test.
        await(() -> next.socketClient != null && next.socketClient.state == 2);
    }

    /** Clears what the server data sets; returns the picks so far. */
    private static long clearServerData() {
        // Nulls the values a run sets and empties their stored copies, so only a new run can make
        // assertServerData pass.
        AppConfig.userId = AppConfig.countryCode = AppConfig.ip = null;
        AppConfig.lines = null;
        MmkvStore.store.putString("pref_user_id", "").putString("SERVER_LIST", "");
        return count(PICKED);
    }

    private static void assertServerData(LocalServer server) {
        // The user id the server issued for this device id must be in AppConfig and in the store.
        String uuid = server.users().get(AppConfig.rdid);
        assertEquals(uuid, AppConfig.userId);
        assertEquals(uuid, MmkvStore.store.getString("pref_user_id", null));
        assertEquals("JP", AppConfig.countryCode);
        assertEquals("127.0.0.1", AppConfig.ip);
        // The stored line list is parsed back with LineDataListType, and both it and
        // AppConfig.lines must hold the server's seven lines.
        List<LineListBean.LineData> stored = new Gson().fromJson(MmkvStore.store.decodeString("SERVER_LIST"), new LineDataListType().getType());
        for (List<LineListBean.LineData> lines : List.of(AppConfig.lines, stored)) {
            assertEquals(7, lines.size());
            assertEquals("127.0.0.1", lines.get(0).getHost());
            assertEquals("Japan", lines.get(0).getNationName());
        }
    }

    static long count(String text) {
        // Matches by containment, so a short event name counts every message that includes it.
        return ShadowLog.getLogsForTag("HotV").stream().filter(l -> l.msg.contains(text)).count();
    }

    /** Runs the main looper until the condition holds; the work it waits on runs on other threads. */
    static void await(BooleanSupplier condition) {
        // 20 s of wall clock. Each round idles the main looper, then parks 20 ms so the other
        // threads can progress.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(20_000_000);
        }
    }
}
