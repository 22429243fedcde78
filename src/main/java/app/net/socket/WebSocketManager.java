/*
 * Keeps one OkHttp WebSocket to a configured URL and queues each outgoing text with a tag until a
 * text reply arrives. connect() builds the client and request on first use and opens the socket.
 * After that, socketListener drives the flow: onOpen marks the state connected and, when a
 * callback is set, resends the queue and starts the optional heartbeat. onMessage drops the oldest
 * queued entry, and the close callbacks clear the queue. onFailure and failed sends call
 * scheduleReconnect(), which posts reconnectTask to the main thread ten seconds later. state is
 * shared by OkHttp threads and the main thread and is written only through setState().
 */
package app.net.socket;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.log.Logger;
import app.analytics.AnalyticsLogger;
import app.net.HttpUtils;
import app.vpn.identity.NetworkTestCallback;
import app.vpn.identity.NetworkUtils;

import com.aldenix.vpnproxy.HotApplication;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketManager {
    public Context context;
    public String URL, rdid, sessionId;
    public OkHttpClient client;
    public WebSocket socket;
    public Request request;
    /**
     * -1 means closed or never opened, 0 a connect started by reconnect(), 1 CONNECTED and 2
     * RECONNECT_PENDING; connect() alone does not change it.
     */
    public int state = -1;
    public Handler mainHandler;
    public ResponseCallback callback;
    /**
     * Parallel lists: index i of mQueueMSG and of pendingTags belong to the same send() call, so
     * both are changed together under mQueueMSG's monitor.
     */
    public ArrayList<String> mQueueMSG = new ArrayList<>();
    public ArrayList<String> pendingTags = new ArrayList<>();
    public boolean autoReconnect;
    /**
     * Rises with each scheduled reconnect and returns to 0 on open; openCount counts opens and is
     * sent as the label of the ws_reconnect event.
     */
    public int retryCount = 0;
    public int openCount = 0;
    public Lock lock;

    public boolean heartbeatEnabled;
    public String heartbeatMessage;

    public WebSocketManager(Config config) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.context = config.context;
        this.URL = config.url;
        this.rdid = config.rdid;
        this.sessionId = config.sessionId;
        this.autoReconnect = config.autoReconnect;
        this.heartbeatEnabled = config.heartbeatEnabled;
        this.heartbeatMessage = config.heartbeatMessage;
        this.client = config.client;
        this.lock = new ReentrantLock();
    }

    /**
     * Does nothing while a connect is under way (0) or the socket is connected; from -1 or
     * RECONNECT_PENDING it sets the state to 0 and connects.
     */
    public final synchronized void reconnect() {
        int state = this.state;
        if (state == 0 || state == State.CONNECTED) {
            return;
        }
        setState(0);
        connect();
    }

    public final void connect() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .proxy(Proxy.NO_PROXY)
                    .build();
        }
        // Built once with the rdid and sessionId headers read at that moment; later calls keep
        // those headers and reapply only URL, so a changed URL takes effect but changed ids do
        // not.
        if (request == null) {
            request = new Request.Builder()
                    .url(URL)
                    .addHeader("rdid", rdid)
                    .addHeader("sessionId", sessionId)
                    .build();
        } else {
            request = request.newBuilder().url(URL).build();
        }

        // Cancels every call queued or running on this client's dispatcher, including unrelated
        // calls when the Config supplies a shared client.
        client.dispatcher().cancelAll();

        try {
            // If the thread is interrupted while waiting, no socket is opened and only a failure
            // is logged.
            lock.lockInterruptibly();
            try {
                client.newWebSocket(request, socketListener);
                // 记录日志
                AnalyticsLogger.getInstance().logWsRequest();
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            // 记录异常日志
            AnalyticsLogger.getInstance().logWsFailed("Request error: " + e);
        }
    }

    /**
     * Queues the message before checking the connection, so text sent while disconnected is resent
     * by onOpen. Returns true only when the socket is connected and OkHttp accepts the frame;
     * otherwise it returns false and the entry stays queued.
     */
    public final boolean send(Object msg, String tag) {
        boolean result = false;
        Logger.verbose("WebSocket Manager send msg --->" + msg);
        synchronized (mQueueMSG) {
            mQueueMSG.add((String) msg);
            pendingTags.add(tag);
        }
        // Logged for every tagged send, whether or not the socket is connected.
        if (!TextUtils.isEmpty(tag)) {
            // Firebase eag request
            Logger.verbose("firebase event >>eag_real_request<<");
            Bundle bundle = new Bundle();
            bundle.putString("type", tag);
            AnalyticsLogger.getInstance().getFirebaseAnalytics().logEvent("eag_real_request", bundle);
        }

        if (socket != null && state == State.CONNECTED) {
            if (!TextUtils.isEmpty(tag)) {
                // 记录实际eag日志
                AnalyticsLogger.getInstance().logEagRequest(tag, false);
            }
            if (msg instanceof String) {
                result = socket.send((String) msg);
            } else if (msg instanceof ByteString) {
                result = socket.send((ByteString) msg);
            }

            // OkHttp returns false when the socket is closing or closed or its outgoing buffer is
            // full; that case starts a delayed reconnect.
            if (!result) {
                scheduleReconnect();
            }
        }
        return result;
    }

    public WebSocketListener socketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, final Response response) {
            Logger.info("WebSocket Manager onOpen --->" + response);
            socket = webSocket;
            setState(State.CONNECTED);
            openCount += 1;
            // Clears any pending reconnect and any heartbeat loop, so the restart below leaves
            // only one heartbeat running.
            mainHandler.removeCallbacks(reconnectTask);
            mainHandler.removeCallbacks(heartbeatTask);
            retryCount = 0;
            if (callback != null) {

                // OkHttp calls the listener on its own threads, so the replay and callback move to
                // the main thread; the else branch handles a call already on it.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 记录成功日志
                            synchronized (mQueueMSG) {
                                AnalyticsLogger.getInstance().logWsSuccess(mQueueMSG.toString());
                                // Resends each queued message in order without removing it;
                                // entries leave only through onMessage. Example: queue [a, b]
                                // sends a then b, and the first reply removes a.
                                for (int i = 0; i < mQueueMSG.size(); i++) {
                                    String tag = pendingTags.get(i);
                                    String pendMsg = mQueueMSG.get(i);
                                    // 重发
                                    socket.send(pendMsg);
                                    // eag real request
                                    if (!TextUtils.isEmpty(tag)) {
                                        AnalyticsLogger.getInstance().logEagRequest(tag, true);
                                    }
                                }
                            }
                            callback.onResponse(response);
                        }
                    });
                    // Starts at once and repeats every 30 s; only this branch starts it, and only
                    // when a callback is set.
                    if (heartbeatEnabled) {
                        mainHandler.postDelayed(heartbeatTask, 0);
                    }
                } else {
                    // 记录成功日志
                    synchronized (mQueueMSG) {
                        AnalyticsLogger.getInstance().logWsSuccess(mQueueMSG.toString());
                        for (int i = 0; i < mQueueMSG.size(); i++) {
                            String tag = pendingTags.get(i);
                            String pendMsg = mQueueMSG.get(i);
                            // 重发
                            socket.send(pendMsg);
                            // eag real request
                            if (!TextUtils.isEmpty(tag)) {
                                AnalyticsLogger.getInstance().logEagRequest(tag, true);
                            }
                        }
                    }
                    callback.onResponse(response);
                }
            }
            /**
             * 连接成功10秒后,检查网络。
             * Started on the main thread: CountDownTimer needs a Looper, which OkHttp's thread lacks.
             */
            mainHandler.post(() -> new CountDownTimer(10 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    // Rechecked when the 10 s run out because the socket may have closed in the
                    // meantime. The probe uses a copy of the HttpUtils client with 5 s timeouts
                    // and the same cache, and NetworkTestCallback handles the result.
                    if (socket != null && state == State.CONNECTED) {
                        NetworkTestCallback mNetworkCallback = new NetworkTestCallback(HotApplication.instance.getApplicationContext());
                        OkHttpClient client1 = HttpUtils.getClient()
                                .newBuilder()
                                .connectTimeout(5 * 1000, TimeUnit.MILLISECONDS)
                                .writeTimeout(5 * 1000, TimeUnit.MILLISECONDS)
                                .readTimeout(5 * 1000, TimeUnit.MILLISECONDS)
                                .cache(HttpUtils.getClient().cache())
                                .build();
                        Request request = new Request.Builder()
                                .url("https://www.google.com")
                                .build();

                        Call call = client1.newCall(request);
                        call.enqueue(mNetworkCallback);
                    }
                    cancel();

                }

            }.start());
        }

        @Override
        public void onMessage(WebSocket webSocket, final String text) {

            Logger.debug("WebSocket Manager onMessage text --->" + text);
            synchronized (mQueueMSG) {
                // Each text reply removes the oldest message and tag, so replies match sends only
                // if the server answers each one, in order; an empty queue stays untouched.
                if (!mQueueMSG.isEmpty()) {
                    mQueueMSG.remove(0);
                }
                if (!pendingTags.isEmpty()) {
                    pendingTags.remove(0);
                }
            }
            // Forwarded through SocketNotifier rather than callback, yet only when a callback is
            // set.
            if (callback != null) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            SocketNotifier.getInstance().notifyMessage(text);
                        }
                    });
                } else {
                    SocketNotifier.getInstance().notifyMessage(text);
                }
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, final ByteString bytes) {
            Logger.debug("WebSocket Manager onMessage bytes --->" + bytes);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            Logger.debug("WebSocket Manager onClosing --->" + code + "  " + reason);
            // Closing discards queued messages and tags, so they are not resent after a reconnect,
            // and leaves the connected state so reconnect() opens a new socket.
            setState(-1);
            synchronized (mQueueMSG) {
                mQueueMSG.clear();
                pendingTags.clear();
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Logger.debug("WebSocket Manager onClosed --->" + code + "  " + reason);
            // Same handling as onClosing, so whichever close callback arrives leaves state -1 and
            // the queue empty; neither one schedules a reconnect.
            setState(-1);
            synchronized (mQueueMSG) {
                mQueueMSG.clear();
                pendingTags.clear();
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, final Throwable t, final Response response) {
            Logger.error("WebSocket Manager onFailure --->" + t);
            // With autoReconnect off, nothing is retried and only observers are told.
            scheduleReconnect();
            if (callback != null) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 上报失败日志
                            AnalyticsLogger.getInstance().logWsFailed("" + t);
                            SocketNotifier.getInstance().notifyFailure(t, response);
                        }
                    });
                } else {
                    // 上报失败日志
                    AnalyticsLogger.getInstance().logWsFailed("" + t);
                    SocketNotifier.getInstance().notifyFailure(t, response);
                }
            }
        }
    };

    /**
     * Each call posts another reconnectTask at a fixed 10 s delay without removing earlier ones;
     * onOpen removes them all. RECONNECT_PENDING lets reconnect() proceed.
     */
    public final void scheduleReconnect() {
        if (!autoReconnect) {
            return;
        }
        setState(State.RECONNECT_PENDING);
        retryCount++;
        mainHandler.postDelayed(reconnectTask, 10 * 1000);
    }

    /**
     * Runs on the main thread and logs ws_reconnect with openCount and the current network type
     * before reconnect().
     */
    public Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            /**
             * eag websocket 连接重连次数统计
             */
            Logger.verbose("firebase event -->>ws_reconnect<<");
            Bundle bundle = new Bundle();
            bundle.putInt("label", openCount);
            bundle.putString("networkType", NetworkUtils.getNetworkType(HotApplication.instance).name());
            AnalyticsLogger.getInstance().getFirebaseAnalytics().logEvent("ws_reconnect", bundle);

            reconnect();
        }
    };
    /**
     * Uses an empty tag, so no eag events are logged. While disconnected, each tick still appends
     * the heartbeat to the queue for the next open to resend.
     */
    public Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            WebSocketManager.this.send(heartbeatMessage, "");
            mainHandler.postDelayed(heartbeatTask, 30 * 1000);
        }
    };

    public synchronized void setState(int state) {
        this.state = state;
    }

    /**
     * Read once by the constructor; by default auto-reconnect is on and the heartbeat is off, with
     * an empty message.
     */
    public static final class Config {
        public OkHttpClient client;
        public String url;
        public String rdid;
        public String sessionId;
        public Context context;
        public boolean autoReconnect = true;
        public boolean heartbeatEnabled = false;
        public String heartbeatMessage = "";

        public Config(Context context) {
            this.context = context;
        }
    }

    class State {
        public static final int CONNECTED = 1;
        public static final int RECONNECT_PENDING = 2;
    }
}
