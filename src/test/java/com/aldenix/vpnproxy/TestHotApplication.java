/*
 * Prepares the process before the app's own onCreate runs. It grants permissions, hands
 * Robolectric a bound measurement service, initializes Firebase, sets an ANDROID_ID and resets
 * static singletons. It then starts the local server once per JVM and copies its URLs into
 * serverUrl, apiUrl and speedTestUrl. super.onCreate comes last, so everything the app sets up at
 * start sees these values. installVpnSystemService is called by tests that connect. It registers
 * dynamic-proxy binders for the vpn_management and package services and records the configuration
 * of each establishVpn call.
 */
package com.aldenix.vpnproxy;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.IVpnManager;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import app.ads.max.MaxAdsTool;
import app.analytics.AnalyticsLogger;
import app.analytics.NetworkStateReceiver;
import app.analytics.ServerManager;
import app.net.HttpUtils;
import app.net.socket.SocketNotifier;
import app.vpn.callback.V2RayManager;
import app.vpn.identity.NetworkUtils;

import com.aldenix.vpnproxy.ui.TransitionAcitivty;
import com.google.android.gms.measurement.AppMeasurementService;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import localserver.LocalServer;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Robolectric's stand-in for the host: it creates this instead of HotApplication (Test + the app
 * class name) and does what Android and the library providers would do before onCreate. It also
 * points the app at the local server and clears the singletons an earlier test left in this JVM.
 */
public class TestHotApplication extends HotApplication {
    /**
     * Static, so one server outlives each application instance and serves every test in the JVM.
     * Tests read its URLs and received heartbeats from here.
     */
    public static LocalServer server;

    @Override
    public void onCreate() {
        // Robolectric grants no manifest permissions; Firebase measurement needs these at its first start.
        shadowOf(this).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.WAKE_LOCK", "android.permission.ACCESS_WIFI_STATE");
        // No Play services: measurement binds its in-process service, which Robolectric must be handed.
        Intent i = new Intent("com.google.android.gms.measurement.START").setClass(this, AppMeasurementService.class);
        // The service is created through Robolectric so its onBind binder is available.
        AppMeasurementService svc = Robolectric.buildService(AppMeasurementService.class, i).create().get();
        // Any bindService call for this component now gets that binder.
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, AppMeasurementService.class), svc.onBind(i));
        // What FirebaseInitProvider does on a device.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(this);
        // A device has an ANDROID_ID; Robolectric's settings start without one.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c9d7f3b2a10");
        // Runs before super.onCreate, so the app builds fresh singletons for this test instead of
        // reusing ones bound to an earlier application.
        resetSingletons();
        try {
            // A failure to start is rethrown unchecked, because onCreate cannot throw checked
            // exceptions.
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

    /**
     * Robolectric has no VPN system service, so VpnService.Builder.establish() gets no tunnel. This
     * hands the host one whose tunnel is a plain file, and returns the settings each establish got
     * (com.android.internal.net.VpnConfig).
     */
    public static java.util.List<Object> installVpnSystemService() throws Exception {
        // The proxy adds to this list on every establishVpn call. The caller keeps the same list,
        // so it can read configs after connecting, for example configs.get(0) for the first
        // tunnel.
        java.util.List<Object> configs = new java.util.ArrayList<>();
        // The tunnel descriptor is opened read-write on this temporary file.
        File tun = File.createTempFile("tun", null);
        IVpnManager vpn = (IVpnManager) Proxy.newProxyInstance(IVpnManager.class.getClassLoader(), new Class<?>[]{IVpnManager.class},
                (proxy, method, args) -> {
                    // Every other IVpnManager call is answered with null.
                    if (!method.getName().equals("establishVpn")) {
                        return null;
                    }
                    // args[0] is the configuration object establishVpn received.
                    configs.add(args[0]);
                    return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
                });
        ShadowServiceManager.addBinderService("vpn_management", IVpnManager.class, vpn);
        // Builder.addDisallowedApplication asks the package service, which Robolectric does not register.
        android.content.pm.IPackageManager pm = (android.content.pm.IPackageManager) Proxy.newProxyInstance(
                IVpnManager.class.getClassLoader(), new Class<?>[]{android.content.pm.IPackageManager.class}, (proxy, method, args) -> null);
        ShadowServiceManager.addBinderService("package", android.content.pm.IPackageManager.class, pm);
        return configs;
    }

    /**
     * Nulls static instances so their getters build new ones, and drops observers and listeners
     * that earlier activities left. It also stops V2Ray before putting in a new V2RayPoint.
     * Finally, it clears EventBus's default instance by reflection: getDefault() then builds a new
     * bus, so sticky events and subscribers from earlier tests are gone.
     */
    private static void resetSingletons() {
        MaxAdsTool.instance = null;
        AnalyticsLogger.instance = null;
        ServerManager.instance = null;
        SocketNotifier.getInstance().deleteObservers();
        NetworkStateReceiver.NetworkStateHolder.INSTANCE.listeners.clear();
        TransitionAcitivty.instance = null;
        HttpUtils.client = null;
        NetworkUtils.outboundConfig = null;
        V2RayManager.stop();
        V2RayManager.point = new libv2ray.V2RayPoint();
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
