package com.tenjin.android;

import android.content.Context;
import android.util.Log;

/**
 * Plain stand-in for the Tenjin attribution SDK, which is not served: it sends nothing and only
 * logs the calls the app makes.
 */
public class TenjinSDK {
    public enum AppStoreType { googleplay }

    private static TenjinSDK instance;

    /**
     * Ignores context and apiKey. Tenjin's own getInstance keeps the key for the requests it
     * sends.
     */
    public static TenjinSDK getInstance(Context context, String apiKey) {
        if (instance == null) {
            instance = new TenjinSDK();
        }
        return instance;
    }

    public void setAppStore(AppStoreType type) {
        Log.d("TenjinSDK", "setAppStore " + type);
    }

    public void connect() {
        Log.d("TenjinSDK", "connect");
    }

    public void eventWithName(String name) {
        Log.d("TenjinSDK", "event " + name);
    }
}
