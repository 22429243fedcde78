package com.aldenix.vpnproxy;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import app.ads.max.MaxAdsTool;
import app.analytics.AnalyticsLogger;
import app.analytics.NetworkStateReceiver;
import app.analytics.ServerManager;
import app.net.HttpUtils;
import app.net.socket.SocketNotifier;
import app.vpn.identity.NetworkUtils;

import com.aldenix.vpnproxy.ui.TransitionAcitivty;
import com.google.android.gms.measurement.AppMeasurementService;
import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;

import localserver.LocalServer;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;

/**
 * Robolectric's stand-in for the host: it creates this instead of HotApplication (Test + the app
 * class name) and does what Android and the library providers would do before onCreate. It also
 * points the app at the local server and clears the singletons an earlier test left in this JVM.
 */
public class TestHotApplication extends HotApplication {
    public static LocalServer server;

    @Override
    public void onCreate() {
        // Robolectric grants no manifest permissions; Firebase measurement needs these at its first start.
        shadowOf(this).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.WAKE_LOCK", "android.permission.ACCESS_WIFI_STATE");
        // No Play services: measurement binds its in-process service, which Robolectric must be handed.
        Intent i = new Intent("com.google.android.gms.measurement.START").setClass(this, AppMeasurementService.class);
        AppMeasurementService svc = Robolectric.buildService(AppMeasurementService.class, i).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, AppMeasurementService.class), svc.onBind(i));
        // What FirebaseInitProvider does on a device.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(this);
        resetSingletons();
        try {
            if (server == null) {
                server = LocalServer.start(LocalServer.DEFAULT_DATA_FILE);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        serverUrl = server.wsUrl();
        apiUrl = server.httpUrl();
        speedTestUrl = server.speedTestUrl();
        super.onCreate();
    }

    private static void resetSingletons() {
        MaxAdsTool.instance = null;
        AnalyticsLogger.instance = null;
        ServerManager.instance = null;
        SocketNotifier.getInstance().deleteObservers();
        NetworkStateReceiver.NetworkStateHolder.INSTANCE.listeners.clear();
        TransitionAcitivty.instance = null;
        HttpUtils.client = null;
        NetworkUtils.outboundConfig = null;
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
