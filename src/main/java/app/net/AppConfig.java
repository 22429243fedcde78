/*
 * Holds process-wide mutable state as public static fields that any class reads and writes
 * directly, with no locking or change notification, so each reader sees whatever was written last.
 * Fields without an initializer start as null, 0 or false; only line, nationName and appKey start
 * with a value. Values outlive any one screen and, in a shared JVM, any one test.
 */
package app.net;

import com.aldenix.vpnproxy.bean.LineListBean;

import java.util.List;

/**
 * Process-wide settings and state, one static field per thing.
 */
public class AppConfig {
    /** Server lines: built-in or stored at start-up, replaced by each lines reply. */
    public static List<LineListBean.LineData> lines;

    // The current server.
    public static String host;
    public static int port;
    public static boolean tls;
    public static long ping;
    /** Line name, e.g. Tokyo-1. */
    public static String line = "";
    /** Country code of the server, e.g. JP. */
    public static String nation;
    public static String nationName = "";

    // The user, from geo-IP, add_user and the device.
    public static String countryCode;
    public static String ip;
    public static String userId;
    /**
     * HomeBannerBlockTest writes this field and countryCode directly before clicking Connect, so
     * Home's checks take the values the fields hold at that moment.
     */
    public static String rdid;

    // H5 links from the remote config.
    public static String localUrl;
    public static String remoteUrl;
    public static double remoteProb;

    /** Position label of the interstitial about to show. */
    public static String adLocation;
    /** Position of the MREC being shown. */
    public static String adPosition;

    // Timestamps of the start-up steps.
    public static long openAppTime;
    public static long initApiTime;
    public static long splashFinishTime;
    public static long lineResTime;
    public static long userIdResTime;
    public static long lastActiveTime;

    public static String otherVpnType;
    public static String footerTitle;
    public static String footerSubtitle;
    /** add_user runs while this is the placeholder its callers compare with. */
    public static String appKey = "YOUR_APP_KEY";
}
