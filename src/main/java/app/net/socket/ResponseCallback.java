/*
 * Receives an OkHttp Response; WebSocketManager calls onResponse after its socket opens.
 */
package app.net.socket;

import okhttp3.Response;

public abstract class ResponseCallback {
    public abstract void onResponse(Response response);
}
