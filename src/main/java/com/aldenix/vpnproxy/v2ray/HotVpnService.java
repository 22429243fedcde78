/*
 * Runs as a foreground VpnService. onCreate registers the command receiver, creates the
 * notification channel and goes foreground. Each onStartCommand calls start, which tears down any
 * previous core and tunnel, builds a new tunnel that leaves out this app and the user's unchecked
 * apps, and hands NetworkUtils.outboundConfig to V2RayManager. The service is also the
 * TrafficCallback, so traffic rows reach its notification through report. Every exit goes through
 * stop, which releases resources, leaves the foreground, stops the service and broadcasts a status
 * that state records.
 */
package com.aldenix.vpnproxy.v2ray;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.analytics.MmkvStore;
import app.log.Logger;
import app.vpn.callback.TrafficCallback;
import app.vpn.callback.V2RayManager;
import app.vpn.identity.NetworkUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.InetAddress;
import java.util.ArrayList;

/**
 * The VPN service: builds the tunnel, runs the core with the chosen server's outbound and tells
 * HomeActivity the status on "com.aldenix.vpnproxy.action.activity" (31 connected, 32 failed,
 * 41 stopped). Command 4 on "com.aldenix.vpnproxy.action.service" stops it.
 */
public class HotVpnService extends VpnService implements TrafficCallback {
    /**
     * Changing this id creates a new channel, and the user's settings for the old one do not carry
     * over.
     */
    private static final String CHANNEL_ID = "hot_vpn";
    /**
     * startForeground and report use the same id, so traffic updates replace the foreground
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Held open for the whole life of the tunnel; release closes it and sets it to null.
     */
    public ParcelFileDescriptor tunFd;
    /** Last status broadcast: 31, 32 or 41. */
    public int state;

    public final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0 and is ignored; only 4 has an effect.
            int what = intent.getIntExtra("key", 0);
            Logger.service("【Hot V Service】 command：" + what);
            if (what == 4) {
                stop(41);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Not exported, so only broadcasts from this app, like ServiceLauncher's, reach the
        // receiver.
        ContextCompat.registerReceiver(this, commandReceiver, new IntentFilter("com.aldenix.vpnproxy.action.service"), ContextCompat.RECEIVER_NOT_EXPORTED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // The service is foreground from creation and shows "Connecting" until start reports.
        startForeground(NOTIFICATION_ID, buildNotification("Connecting"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        start();
        // NOT_STICKY means the system does not restart a killed service with a null intent; start
        // does not read the intent in any case.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // This runs only while the core is still up, so a service already ended through stop does
        // not broadcast 41 a second time.
        if (V2RayManager.isRunning()) {
            stop(41);
        }
        // Registered in onCreate, so each instance unregisters here exactly once.
        unregisterReceiver(commandReceiver);
        super.onDestroy();
    }

    @Override
    public Service getService() {
        return this;
    }

    /** Builds the tunnel and runs the core; any failure broadcasts 32 and stops the service. */
    @Override
    public void start() {
        // A start while connected (a new server was chosen) replaces the running core and tunnel.
        release();
        // The field is read once, so the whole start works from a single config value.
        String config = NetworkUtils.outboundConfig;
        if (config == null) {
            Logger.e("【Hot V Service】 no outbound config");
            stop(32);
            return;
        }
        try {
            // Literal addresses: getByName parses them without a lookup.
            Builder builder = new Builder()
                    .setSession(getApplicationInfo().loadLabel(getPackageManager()).toString())
                    .setMtu(1500)
                    .addAddress(InetAddress.getByName("10.10.10.1"), 24)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .addDnsServer(InetAddress.getByName("8.8.8.8"));
            // This app stays outside the tunnel, so its own traffic, the core's included, leaves
            // directly instead of re-entering the tunnel.
            builder.addDisallowedApplication(getPackageName());
            // The apps unchecked on the split proxy screen stay outside the tunnel.
            for (String packageName : excludedPackages()) {
                try {
                    builder.addDisallowedApplication(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    // A package uninstalled after it was unchecked is skipped, and the other
                    // packages are still excluded.
                    Logger.d("【Hot V Service】 not installed: " + packageName);
                }
            }
            // establish returns null when VPN consent is missing or has been revoked, which the
            // null check below catches.
            tunFd = builder.establish();
        } catch (Exception e) {
            // release has already set tunFd to null, so an exception here leaves it null and the
            // check below turns it into status 32.
            Logger.e("【Hot V Service】 establish failed: " + e);
        }
        if (tunFd == null) {
            Logger.e("【Hot V Service】 no tunnel");
            stop(32);
            return;
        }
        // A core failure after the tunnel exists still goes through stop, which also closes the
        // tunnel.
        if (!V2RayManager.start(this, config)) {
            stop(32);
            return;
        }
        // The notification text changes before the activity hears 31.
        report("Connected");
        broadcastStatus(31);
    }

    @Override
    public boolean hasState(int v2rayState) {
        // Compares the argument with the last status broadcast, not with the core's live state.
        return state == v2rayState;
    }

    /** Shows the result (the traffic rows) in the foreground notification. */
    @Override
    public void report(String result) {
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification(result));
    }

    /** Stops the core and the tunnel, leaves the foreground and tells the activity the status. */
    public void stop(int status) {
        // release comes first, so the core and tunnel are down before the activity learns the
        // status.
        release();
        // STOP_FOREGROUND_REMOVE also takes the notification away.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        broadcastStatus(status);
    }

    private void release() {
        // The core is stopped before the tunnel it reads from is closed.
        V2RayManager.stop();
        if (tunFd != null) {
            try {
                tunFd.close();
            } catch (Exception e) {
                Logger.e("【Hot V Service】 close tun: " + e);
            }
            // Set to null even when close threw, so the next start builds a new tunnel.
            tunFd = null;
        }
    }

    private void broadcastStatus(int status) {
        // state is set before sending, so hasState already matches when a receiver reacts.
        state = status;
        sendBroadcast(new Intent("com.aldenix.vpnproxy.action.activity").setPackage(getPackageName()).putExtra("key", status));
    }

    /** PROXY_PACKAGE_LIST: JSON array of the unchecked package names. */
    private ArrayList<String> excludedPackages() {
        // The empty default means nothing is stored, so no app is excluded.
        String json = MmkvStore.store.decodeString("PROXY_PACKAGE_LIST", "");
        if (json == null || json.isEmpty()) {
            return new ArrayList<>();
        }
        // The TypeToken lets Gson produce an ArrayList of String instead of a raw list.
        return new Gson().fromJson(json, new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    private Notification buildNotification(String text) {
        // Ongoing notifications cannot be swiped away, and BigTextStyle shows all the traffic rows
        // instead of one cut-off line.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setOngoing(true)
                .build();
    }
}
