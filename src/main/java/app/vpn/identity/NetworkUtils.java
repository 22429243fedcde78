/*
 * Gathers the static helpers used around the connection. getNetworkType and isVpnRunning report
 * state. pingHost times TCP connects to candidate servers and keeps every probe socket in
 * openSockets for later closing. buildOutbound writes the V2Ray outbound JSON into outboundConfig,
 * which HotVpnService reads when it starts. The remaining methods are stateless formatters and
 * launchers, and openSockets is changed under the class lock in pingHost.
 */
package app.vpn.identity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import app.ui.dialog.AdDialog;
import app.vpn.callback.V2RayManager;

import com.aldenix.vpnproxy.R;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network state, server probes, the outbound config of the chosen server and small formatters.
 */
public class NetworkUtils {

    /** Callback handed to AdvertisingIdTask. */
    public interface Marker {
    }

    /**
     * NETWORK_NO means there is no active connected network; NETWORK_UNKNOWN means a connected
     * network of a type not listed, for example Bluetooth or VPN.
     */
    public enum NetworkType {
        NETWORK_WIFI, NETWORK_MOBILE, NETWORK_ETHERNET, NETWORK_UNKNOWN, NETWORK_NO
    }

    /** V2Ray outbound config of the chosen server; null until a server is chosen. */
    public static String outboundConfig;

    /** Probe sockets, left open until ServerManager closes them after a pick. */
    public static List<Socket> openSockets = new ArrayList<>();

    public static NetworkType getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A missing active network and one that exists but is not yet connected both count as
        // NETWORK_NO.
        if (info == null || !info.isConnected()) {
            return NetworkType.NETWORK_NO;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.NETWORK_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.NETWORK_MOBILE;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.NETWORK_ETHERNET;
            default:
                return NetworkType.NETWORK_UNKNOWN;
        }
    }

    public static boolean isVpnRunning() {
        // This reflects the core, not the system VPN, so another app's VPN reads as false.
        return V2RayManager.isRunning();
    }

    /** Shows the no-network notice; only its close view dismisses it. */
    public static AdDialog showNoNetworkDialog(Activity activity) {
        AdDialog dialog = new AdDialog(activity);
        dialog.show();
        dialog.ratingView.setText("Reminder");
        dialog.iconView.setBackgroundResource(R.drawable.icon_alert);
        dialog.subtitleView.setText("No network connection. Please check your network settings.");
        dialog.buttonLayout.setVisibility(View.GONE);
        dialog.closeView.setVisibility(View.VISIBLE);
        dialog.closeView.setOnClickListener(v -> dialog.dismiss());
        return dialog;
    }

    /**
     * TCP connect time to host:port in ms, at least 1 when it connects; -1 when it does not
     * within 3 s.
     */
    public static long pingHost(String host, int port) {
        // The socket is created outside the try so the finally block can record it whether or not
        // the connect succeeds.
        Socket socket = new Socket();
        long start = System.nanoTime();
        try {
            socket.connect(new InetSocketAddress(host, port), 3000);
        } catch (Exception e) {
            // A timeout, a refused connection and an unresolved host all give -1; finally still
            // adds the socket before this returns.
            return -1;
        } finally {
            // The list is changed under the class lock so concurrent probes do not corrupt the
            // ArrayList; failed sockets are kept as well.
            synchronized (NetworkUtils.class) {
                openSockets.add(socket);
            }
        }
        // Nanoseconds are converted to ms and floored at 1, so a 400 µs connect, which divides to
        // 0, reads as 1. The time includes the name lookup done by the InetSocketAddress
        // constructor, which the 3 s connect timeout does not cover.
        return Math.max(1, (System.nanoTime() - start) / 1000000);
    }

    /** Builds the VMess-over-WebSocket outbound for the server, plus the direct outbound. */
    public static void buildOutbound(String userId, String host, int port, String wsPath, boolean tls) {
        try {
            JSONObject user = new JSONObject().put("id", userId).put("alterId", 0).put("security", "auto");
            JSONObject server = new JSONObject().put("address", host).put("port", port).put("users", new JSONArray().put(user));
            JSONObject stream = new JSONObject().put("network", "ws").put("security", tls ? "tls" : "none")
                    .put("wsSettings", new JSONObject().put("path", wsPath));
            // "proxy" is the tag V2RayManager gives its own traffic row.
            JSONObject proxy = new JSONObject().put("tag", "proxy").put("protocol", "vmess")
                    .put("settings", new JSONObject().put("vnext", new JSONArray().put(server)))
                    .put("streamSettings", stream);
            // freedom sends traffic out unproxied, and V2RayManager leaves this tag out of its
            // rows.
            JSONObject direct = new JSONObject().put("tag", "direct").put("protocol", "freedom");
            // Only outbounds are written here; V2RayManager adds stats and policy before the core
            // runs.
            outboundConfig = new JSONObject().put("outbounds", new JSONArray().put(proxy).put(direct)).toString();
        } catch (JSONException e) {
            // On a JSON error the config is cleared, so the next HotVpnService.start broadcasts 32
            // instead of using an earlier server.
            outboundConfig = null;
        }
    }

    public static String buildWsPath(String host) {
        // For example, host "a.example" gives "/ws/a.example"; the host is inserted unchanged.
        return "/ws/" + host;
    }

    /** 3725 gives "01:02:05". */
    public static String formatDuration(int seconds) {
        // Hours are not wrapped, so 90000 gives "25:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String formatTimestamp(long millis) {
        // SimpleDateFormat keeps mutable state, so one is made per call. The time is shown in the
        // device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets this start an activity from a context that is not an activity, such as the
        // application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isEmulator() {
        // A device counts as an emulator when any of these build strings matches a marker common
        // on emulator images.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.contains("sdk");
    }
}
