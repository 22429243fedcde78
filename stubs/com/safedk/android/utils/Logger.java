package com.safedk.android.utils;

import android.util.Log;

/** Plain stand-in for the SafeDK SDK's logger (the SDK is not served): writes to the log. */
public class Logger {
    public static void d(String msg) {
        Log.d("SafeDK", msg);
    }
}
