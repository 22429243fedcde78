package com.safedk.android.internal;

import android.content.Context;

/** Plain stand-in for the SafeDK SDK's start-up hook (the SDK is not served): does nothing. */
public class DexBridge {
    public static void appClassOnCreateBefore(Context context) {
    }
}
