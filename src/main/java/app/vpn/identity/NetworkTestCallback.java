/*
 * OkHttp callback for a connectivity check. A failure logs the exception together with the current
 * network type. A response logs its HTTP status and closes the response. Neither path changes any
 * state.
 */
package app.vpn.identity;

import android.content.Context;

import app.log.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Result of the reachability check made 10 s after the socket opens; it only logs.
 */
public class NetworkTestCallback implements Callback {
    public final Context context;

    public NetworkTestCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Logger.error("network check failed --->" + e + " " + NetworkUtils.getNetworkType(context).name());
    }

    @Override
    public void onResponse(Call call, Response response) {
        Logger.debug("network check --->" + response.code());
        // Closing hands the connection back to OkHttp; the body is never read.
        response.close();
    }
}
