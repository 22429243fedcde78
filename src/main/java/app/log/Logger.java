/*
 * Gives callers several named entry points onto android.util.Log, all writing under one tag, so
 * one logcat filter shows every line logged through it. d and debug write at debug level, e and
 * error at error level, and verbose at verbose level. info, event, service and status all write at
 * info level, so those four are told apart only by their text.
 */
package app.log;

import android.util.Log;

/**
 * The app's one logger, over android.util.Log. The method names are the ones the callers use; each
 * writes one line under the "HotV" tag.
 */
public class Logger {
    /**
     * HomeBannerBlockTest waits for log lines under this tag, so a change here must be made there
     * as well.
     */
    private static final String TAG = "HotV";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void verbose(String msg) {
        Log.v(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    /** Analytics event lines. */
    public static void event(String msg) {
        Log.i(TAG, msg);
    }

    /** VPN service lines. */
    public static void service(String msg) {
        Log.i(TAG, msg);
    }

    /** VPN status lines. */
    public static void status(String msg) {
        Log.i(TAG, msg);
    }
}
