/*
 * Receives connectivity broadcasts, waits one second, then compares the network type with the last
 * one seen. On a change it logs a Firebase event, stores the new type and notifies every
 * registered listener. A lost connection calls onNetworkLost, and any other new type calls
 * onNetworkChanged. RegisterReceiverTask and UnregisterReceiverTask edit the listener set, and the
 * holder's single instance is the one registered with the system.
 */
package app.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;

import app.vpn.identity.NetworkUtils;

import app.log.Logger;

import java.util.HashSet;
import java.util.Set;

public class NetworkStateReceiver extends BroadcastReceiver {

    public static final int DEFAULT_VALUE = 0;

    public interface NetworkChangeListener {
        void onNetworkChanged(NetworkUtils.NetworkType newNetwork);
        void onNetworkLost();
    }

    public Set<NetworkChangeListener> listeners = new HashSet<>();
    public NetworkUtils.NetworkType currentNetwork;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // Each broadcast starts a fresh one-second timer and stores it in debounceTimer, so
            // the network type is read only when that timer finishes.
            debounceTimer = new CountDownTimer(1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {}

                @Override
                public void onFinish() {

                    NetworkUtils.NetworkType newNetwork = NetworkUtils.getNetworkType(context);

                    // Returning here keeps repeated broadcasts for an unchanged network from
                    // logging or notifying.
                    if (currentNetwork == newNetwork) {
                        return;
                    }
                    // currentNetwork must already be set, as RegisterReceiverTask does on the
                    // owner before registering.
                    String beforName = currentNetwork.name();
                    String afterName = newNetwork.name();
                    Logger.e("firebase >>network_transit<< ");
                    Bundle bundle = new Bundle();
                    bundle.putString("bef_network", beforName);
                    bundle.putString("after_network", afterName);
                    AnalyticsLogger.getInstance().getFirebaseAnalytics().logEvent("network_transit", bundle);
                    // Updated before listeners run, so a listener that reads currentNetwork sees
                    // the new type.
                    currentNetwork = newNetwork;

                    if (newNetwork == NetworkUtils.NetworkType.NETWORK_NO) {

                        for (NetworkChangeListener listener : listeners) {
                            listener.onNetworkLost();
                        }
                    } else {

                        for (NetworkChangeListener listener : listeners) {
                            listener.onNetworkChanged(newNetwork);
                        }
                    }

                }
            };
            debounceTimer.start();
        }
    }

    public static class NetworkStateHolder {

        public static final NetworkStateReceiver INSTANCE = new NetworkStateReceiver();
    }
    public CountDownTimer debounceTimer;
}
