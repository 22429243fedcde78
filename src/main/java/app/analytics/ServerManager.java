/*
 * Keeps the app's registration, server list, country and heartbeat state in step with the backend,
 * and writes the results into static AppConfig fields and MmkvStore. Requests go out as {msgType,
 * data} JSON, either over HTTP through HttpUtils with bounded retries or over the WebSocket
 * reporter. Replies to the WebSocket messages come back through SocketNotifier into update(). A
 * parsed server list is saved, and then selectSmartServer pings the lines on a TaskExecutor thread
 * and picks the active one. detectCountry fills in the country from outside lookups when the
 * backend gives none. The shared instance comes from getInstance, which must run after
 * HotApplication.instance exists.
 */
package app.analytics;

import android.content.Context;

import com.google.gson.Gson;

import location.LocationInfo;
import app.log.Logger;

import app.home.ServerRefreshTask;
import app.net.AppConfig;
import app.net.HttpUtils;
import app.net.TaskExecutor;
import app.net.socket.SocketNotifier;
import app.net.socket.WebSocketManager;
import app.vpn.identity.NetworkUtils;

import com.aldenix.vpnproxy.HotApplication;
import com.aldenix.vpnproxy.bean.LineListBean;
import com.aldenix.vpnproxy.bean.ResponseResult;
import com.aldenix.vpnproxy.ui.ServerListCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Observer so that the object sending socket messages also handles their replies in
 * update(). The counters and flags below are plain instance fields. They are read and written from
 * whichever thread runs each callback.
 */
public class ServerManager implements Observer {
    /**
     * Volatile so that the double-checked read in getInstance sees a fully set-up manager.
     */
    public static volatile ServerManager instance;
    /**
     * Each retry counter counts failed attempts in the current chain for one kind of request. A
     * call that finds its counter above 3 resets it to 0 and gives up, so one chain sends at most
     * four requests, at counts 0, 1, 2 and 3.
     */
    public int addUserRetries = 0;
    public int linesRetries = 0;
    public int heartRetries = 0;
    public HotApplication app;
    public WebSocketManager reporter;
    public Context context;
    /**
     * Holds the last value passed to reportOnOffline: 1 means online, any other value means
     * offline, and -1 means no report has been sent yet. update() uses it to label the on_off_line
     * reply.
     */
    public int onlineState = -1;
    /**
     * Cleared when a lines reply arrives over the socket; nothing in this class sets it to true.
     */
    public boolean linesLoading = false;

    /**
     * Reads the application, its socket client and its context from HotApplication.instance, so
     * the first call must happen after that instance is set.
     */
    public static ServerManager getInstance() {
        if (instance == null) {
            synchronized (ServerManager.class) {
                if (instance == null) {
                    // Published only once set up, so no other thread sees it half built.
                    ServerManager manager = new ServerManager();
                    manager.app = HotApplication.instance;
                    manager.reporter = manager.app.getSocketClient();
                    manager.context = manager.app.getApplicationContext();
                    // From here on update() receives every SocketNotifier event, which is how
                    // replies to reportOnOffline and other socket messages reach this class.
                    SocketNotifier.getInstance().addObserver(manager);
                    instance = manager;
                }
            }
        }
        return instance;
    }

    /**
     * Registers the device with the backend over HTTP and stores the returned uuid as
     * AppConfig.userId and under pref_user_id. On a transport failure it calls itself again with
     * the counter raised. For example, after four failures in a row four posts have gone out, and
     * the fifth call only resets the counter to 0.
     */
    public void addUser() {
        if (addUserRetries > 3) {
            addUserRetries = 0;
            return;
        }
        Map<String, Object> message = new HashMap<>();
        message.put("msgType", "add_user");
        Map<String, Object> data = new HashMap<>();
        data.put("rdid", AppConfig.rdid);
        data.put("brand", android.os.Build.BRAND);
        data.put("androidVersion", android.os.Build.VERSION.RELEASE);
        data.put("appVersion", "1.3.2.1026.2");
        data.put("isEmulator", NetworkUtils.isEmulator());
        message.put("data", data);
        // Logged before the post, so each attempt, retries included, counts as its own request.
        AnalyticsLogger.getInstance().logApiEagRequest("add_user");
        HttpUtils.postJson(HotApplication.instance.apiUrl + "/api/app/add_user", new Gson().toJson(message), "Authorization", "Bearer YOUR_API_TOKEN",
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.error("okhttp api-add_user onFailure: -->" + e);
                        // Logged with the count before it is raised, so the first failure is
                        // reported as retry 0.
                        AnalyticsLogger.getInstance().logApiEagResponseFailed("add_user", "" + e, addUserRetries);
                        addUserRetries++;
                        addUser();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String resMsg = "";
                        try {
                            resMsg = response.body().string();
                            Logger.debug("okhttp api-add_user onResponse: -->" + resMsg);
                            // parseResponse does not throw on bad JSON; it returns code 0, which
                            // lands in the res_code_not_ok branch. An empty body makes Gson return
                            // null, and the NullPointerException that follows is logged as
                            // parse_exception by the catch.
                            ResponseResult result = parseResponse(resMsg);
                            if (result.getCode() == 200) {
                                // The reset comes before logging, so a success here is always
                                // logged with retry count 0.
                                addUserRetries = 0;
                                AppConfig.userIdResTime = System.currentTimeMillis();
                                AnalyticsLogger.getInstance().logApiEagResponse("success", "add_user", "", addUserRetries);
                                // Gson turns untyped data into a string-keyed map. If data is not
                                // an object, or uuid is not a string, the cast fails and the catch
                                // logs parse_exception.
                                Map<String, String> userMap = (Map<String, String>) result.getData();
                                String uuid = userMap.get("uuid");
                                // A 200 reply without a usable uuid leaves the earlier
                                // AppConfig.userId in place.
                                if (uuid == null || uuid.isEmpty()) {
                                    AnalyticsLogger.getInstance().logApiEagResponse("parse_exception", "add_user", resMsg, addUserRetries);
                                } else {
                                    AppConfig.userId = uuid;
                                    MmkvStore.store.putString("pref_user_id", uuid);
                                }
                            } else {
                                // Only transport failures retry. A non-200 or unreadable reply is
                                // logged, ends the chain and leaves addUserRetries at its current
                                // value.
                                AnalyticsLogger.getInstance().logApiEagResponse("res_code_not_ok", "add_user", resMsg, addUserRetries);
                            }
                        } catch (Exception e) {
                            AnalyticsLogger.getInstance().logApiEagResponse("parse_exception", "add_user", "exception: " + e + " |resMsg: +" + resMsg, addUserRetries);
                        }
                    }
                });
    }

    /**
     * Fetches the server list and the caller's geo data in one HTTP reply, stores both, and then
     * starts server selection. It retries under the same four-attempt limit as addUser.
     */
    public void requestServerLines() {
        if (linesRetries > 3) {
            linesRetries = 0;
            return;
        }
        Map<String, Object> message = new HashMap<>();
        message.put("msgType", "lines");
        Map<String, Object> data = new HashMap<>();
        data.put("rdid", AppConfig.rdid);
        data.put("brand", android.os.Build.BRAND);
        data.put("androidVersion", android.os.Build.VERSION.RELEASE);
        data.put("appVersion", "1.3.2.1026.2");
        message.put("data", data);
        AnalyticsLogger.getInstance().logApiEagRequest("serverList");
        HttpUtils.postJson(HotApplication.instance.apiUrl + "/api/app/lines", new Gson().toJson(message), "Authorization", "Bearer YOUR_API_TOKEN",
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.error("okhttp api-lines onFailure: -->" + e);
                        AnalyticsLogger.getInstance().logApiEagResponseFailed("serverList", "" + e, linesRetries);
                        linesRetries++;
                        requestServerLines();
                        // Runs after every failure, including the one whose retry call gives up at
                        // once. So a country lookup starts whether or not more attempts follow.
                        detectCountry("");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String resMsg = "";
                        try {
                            resMsg = response.body().string();
                            Logger.debug("okhttp api-lines onResponse: -->" + resMsg);
                            ResponseResult result = parseResponse(resMsg);
                            if (result.getCode() == 200) {
                                // Logged before the reset, so the count reported is the number of
                                // failures that came before this success.
                                AnalyticsLogger.getInstance().logApiEagResponse("success", "serverList", "", linesRetries);
                                linesRetries = 0;
                                AppConfig.lineResTime = System.currentTimeMillis();
                                Gson gson = new Gson();
                                // Round-trips the untyped data through JSON to bind it to
                                // LineListBean, because result.getData() holds Gson's generic
                                // maps.
                                LineListBean bean = gson.fromJson(gson.toJson(result.getData()), LineListBean.class);
                                // geoip2 decode
                                HashMap<String, String> geoIp = bean.getGeoIp();
                                // A missing geoIp map throws here and is caught, which falls back
                                // to detectCountry just as an empty code2 does.
                                try {
                                    String country = geoIp.get("country");
                                    String ip = geoIp.get("ip");
                                    String code2 = geoIp.get("code2");
                                    // detectCountry only queues work, so code2 is still written on
                                    // the next line. A successful lookup later overwrites
                                    // AppConfig.countryCode and AppConfig.ip from its own thread.
                                    if (code2 == null || code2.isEmpty()) {
                                        detectCountry("");
                                    }
                                    AppConfig.countryCode = code2;
                                    AppConfig.ip = ip;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    detectCountry("");
                                }
                                // server lines decode
                                List<LineListBean.LineData> lines = bean.getLines();
                                // An absent list becomes empty, so AppConfig.lines is never null
                                // after a 200 reply. selectSmartServer then finds nothing to ping
                                // and reports ping too long.
                                if (lines == null) {
                                    lines = new ArrayList<>();
                                }
                                // Lines with a nation code get a display name and flag from
                                // LocationInfo. Lines without one keep whatever name and flag they
                                // arrived with.
                                for (LineListBean.LineData ld : lines) {
                                    String nation = ld.getNation();
                                    if (nation != null && !nation.isEmpty()) {
                                        LocationInfo info = LocationInfo.of(context, 10, nation);
                                        String country = info.name;
                                        int flag = info.getFlag();
                                        ld.setNationName(country);
                                        ld.setNationFlag(flag);
                                    }
                                }
                                // Must be set before selectSmartServer, which reads this field
                                // rather than taking the list as an argument. The same list is
                                // then saved as JSON under SERVER_LIST.
                                AppConfig.lines = lines;
                                // save server list
                                String lineJson = new Gson().toJson(lines);
                                MmkvStore.store.putString("SERVER_LIST", lineJson);
                                // A null callback means no UI refresh after selection.
                                selectSmartServer(null);
                            } else {
                                AnalyticsLogger.getInstance().logApiEagResponse("res_code_not_ok", "serverList", resMsg, linesRetries);
                                detectCountry("");
                            }
                        } catch (Exception e) {
                            // Any exception above, including one from LocationInfo or MmkvStore,
                            // skips the remaining steps; fields already written to AppConfig keep
                            // their new values.
                            e.printStackTrace();
                            AnalyticsLogger.getInstance().logApiEagResponse("parse_exception", "serverList", "exception: " + e + " |resMsg: +" + resMsg, linesRetries);
                        }
                    }
                });
    }

    /**
     * Posts a heartbeat with rdid, session id and a formatted time. A non-empty lineType adds
     * vpnInfo with status, label, the current AppConfig.line and the network type, and also names
     * the analytics event. lineType must not be null. With logEnabled false, nothing is logged and
     * a failure is not retried, so heartRetries rises only through logged failures.
     */
    public void sendHeartbeat(String lineType, int label, int status, boolean logEnabled) {
        if (heartRetries > 3) {
            heartRetries = 0;
            return;
        }
        Map<String, Object> message = new HashMap<>();
        message.put("msgType", "heart");
        Map<String, Object> data = new HashMap<>();
        data.put("rdid", AppConfig.rdid);
        data.put("sessionId", HotApplication.instance.sessionId);
        data.put("reportTime", NetworkUtils.formatTimestamp(System.currentTimeMillis()));
        // An empty lineType sends a bare keep-alive without vpnInfo, so status and label are not
        // sent.
        if (!lineType.isEmpty()) {
            Map<String, Object> vpnInfo = new HashMap<>();
            vpnInfo.put("status", status);
            vpnInfo.put("line", AppConfig.line);
            vpnInfo.put("label", label);
            vpnInfo.put("networkType", NetworkUtils.getNetworkType(HotApplication.instance.getApplicationContext()).name());
            vpnInfo.put("lineType", lineType);
            data.put("vpnInfo", vpnInfo);
        }
        message.put("data", data);
        if (logEnabled)
            AnalyticsLogger.getInstance().logApiEagRequest(lineType);
        HttpUtils.postJson(HotApplication.instance.apiUrl + "/api/app/heart", new Gson().toJson(message), "Authorization", "Bearer YOUR_API_TOKEN",
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.error("okhttp api-heart onFailure: -->" + logEnabled + "  " + e);
                        if (logEnabled) {
                            AnalyticsLogger.getInstance().logApiEagResponseFailed(lineType, "" + e, heartRetries);
                            heartRetries++;
                            // The retry rebuilds the message, so reportTime and AppConfig.line are
                            // read again rather than reused.
                            sendHeartbeat(lineType, label, status, logEnabled);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String resMsg = "";
                        try {
                            resMsg = response.body().string();
                            Logger.debug("okhttp api-heart onResponse: -->" + logEnabled + "  " + resMsg);
                            ResponseResult result = parseResponse(resMsg);
                            if (result.getCode() == 200) {
                                // A 200 reply clears the counter even for heartbeats that are not
                                // logged.
                                heartRetries = 0;
                                if (logEnabled)
                                    AnalyticsLogger.getInstance().logApiEagResponse("success", lineType, "", heartRetries);
                            } else {
                                // Unlike the other requests, the failure detail logged here is
                                // only the reply code, not the body.
                                if (logEnabled)
                                    AnalyticsLogger.getInstance().logApiEagResponse("res_code_not_ok", lineType, "" + result.getCode(), heartRetries);
                            }
                        } catch (Exception e) {
                            if (logEnabled)
                                AnalyticsLogger.getInstance().logApiEagResponse("parse_exception", lineType, "exception: " + e + " |resMsg: +" + resMsg, heartRetries);
                        }
                    }
                });
    }

    /**
     * check ip country
     *
     * @param ip
     */
    public void detectCountry(String ip) {
        // Queues a lookup of country code and ip on TaskExecutor and returns at once. Every call
        // in this class passes an empty string. Three sources are tried in turn, and each later
        // one runs only after the one before it threw.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String country = "";
                String countryCode = "";
                String url = "http://ip-api.com/json/?lang=zh-CN";
                // A given ip goes into the path, so the service describes that address instead of
                // the requester.
                if (ip != null && !ip.isEmpty()) {
                    url = "http://ip-api.com/json/" + ip + "?lang=zh-CN";
                }
                try {
                    String resMsg = HttpUtils.get(url);
                    Logger.debug("ip to country 1 onResponse : " + resMsg);
                    JSONObject jo = new JSONObject(resMsg);
                    country = jo.optString("country");
                    // getString throws when query or countryCode is missing, which moves control
                    // to the second source. optString on country yields an empty string instead.
                    String ipS = jo.getString("query");
                    countryCode = jo.getString("countryCode");
                    AppConfig.countryCode = countryCode;
                    AppConfig.ip = ip;
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error("ip to country 1 Exception : " + e);
                    // Reached on any failure of the first source, whether network or JSON. Here
                    // optString never throws on missing keys, so any reply that parses as an
                    // object ends the chain, possibly with an empty countryCode and with
                    // AppConfig.ip cleared.
                    String url2 = "https://ipapi.co/json/";
                    try {
                        String resMsg = HttpUtils.get(url2);
                        Logger.debug("ip to country 2 onResponse : " + resMsg);
                        JSONObject jo = new JSONObject(resMsg);
                        country = jo.optString("country_name");
                        countryCode = jo.optString("country_code");
                        AppConfig.countryCode = countryCode;
                        AppConfig.ip = "";
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Logger.error("ip to country 2 Exception : " + ex);
                        String cip = null;
                        try {
                            // Last resort, reached only when the second source also failed. It
                            // recovers just an ip and leaves AppConfig.countryCode unchanged by
                            // this call.
                            URL infoUrl = new URL("http://pv.sohu.com/cityjson?ie=utf-8");
                            URLConnection connection = infoUrl.openConnection();
                            // 定义 BufferedReader输入流来读取URL的响应,设置utf8防止中文乱码
                            String line;
                            StringBuffer result = new StringBuffer();
                            // Read as UTF-8 line by line with the line breaks dropped, so the
                            // reply becomes one string. try-with-resources closes the reader.
                            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"))) {
                                while ((line = in.readLine()) != null) {
                                    result.append(line);
                                }
                            }
                            // Cuts from the first { to the first } inclusive. If either brace is
                            // missing, substring throws and the outer catch logs it without
                            // touching AppConfig.ip. A nested object would be cut short, fail to
                            // parse and leave cip null.
                            String objectString = result.substring(result.indexOf("{"), result.indexOf("}") + 1);
                            if (objectString != null) {
                                try {
                                    JSONObject jo = new JSONObject(objectString);
                                    cip = jo.optString("cip");
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            // Written even when parsing failed, in which case AppConfig.ip becomes
                            // null. A reply without cip gives an empty string through optString.
                            AppConfig.ip = cip;
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            Logger.error("ip to country sohu Exception : " + e1);
                        }
                    }
                }
            }
        });
    }

    /**
     * Picks the active server from AppConfig.lines by TCP ping on a TaskExecutor thread, writes it
     * into AppConfig and builds the outbound through NetworkUtils. JP lines with a ping under 600
     * are preferred, then US lines under 600, and the final choice is random among the three
     * fastest candidates. It returns at once, and does nothing when AppConfig.lines is null.
     */
    public void selectSmartServer(final ServerSelectCallback callback) {
        Logger.debug("【smart server】");
        List<LineListBean.LineData> lines = AppConfig.lines;
        if (lines == null) {
            return;
        }
        // Reset before the background work. It stays 0 if the first JP line gives no reply and no
        // candidate is found.
        AppConfig.ping = 0;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Candidates for the random pick: JP lines first, and US lines only if no JP line
                // qualifies.
                ArrayList<LineListBean.LineData> needPingList = new ArrayList<>();
                // First, JP lines that are not too slow
                boolean jpConnected = false;
                // Every line is pinged here, not only JP ones, and its ping is stored on its
                // LineData. Later readers of AppConfig.lines therefore see these values.
                for (LineListBean.LineData ld : lines) {
                    String host = ld.getHost();
                    String line = ld.getLine();
                    String nation = ld.getNation();
                    String country = ld.getNationName();
                    int port = ld.getPort();
                    boolean tls = ld.isTls();
                    // Only a positive result counts as an answer below; zero or a negative value
                    // is treated as no reply.
                    long ping = NetworkUtils.pingHost(host, port);
                    ld.setPing(ping);
                    Logger.debug("【server tcp ping】 line:" + line + ", host:" + host + ", ping:" + ping);
                    // The nation is lower-cased first, so JP and jp both match.
                    if (nation != null && "jp".equals(nation.toLowerCase())) {
                        if (ping > 0 && ping < 600) {// waiting ping list
                            needPingList.add(ld);
                        }
                        if (!jpConnected && ping > 0) {// the first JP line becomes the current server if it answered
                            AppConfig.host = host;
                            AppConfig.port = port;
                            AppConfig.nation = nation;
                            if (country != null) {
                                AppConfig.nationName = country;
                            }
                            AppConfig.line = line;
                            AppConfig.ping = ping;
                            AppConfig.tls = tls;
                            NetworkUtils.buildOutbound(AppConfig.userId, AppConfig.host, AppConfig.port, NetworkUtils.buildWsPath(AppConfig.host), AppConfig.tls);
                        }
                        // Set for the first JP line whether or not it answered, so only the first
                        // JP line in list order can be applied above. The random pick below
                        // replaces it whenever candidates exist.
                        jpConnected = true;
                    }
                }
                // Sorts ascending by ping. The long difference fits an int because every
                // candidate's ping lies between 1 and 599. For example, 120 against 85 gives 35,
                // so the 85 line sorts first.
                Collections.sort(needPingList, new Comparator() {// sort by ping
                    @Override
                    public int compare(Object o1, Object o2) {
                        LineListBean.LineData ld1 = (LineListBean.LineData) o1;
                        LineListBean.LineData ld2 = (LineListBean.LineData) o2;
                        return (int) (ld1.getPing() - ld2.getPing());
                    }
                });
                // Second, US
                if (needPingList.isEmpty()) {
                    // Runs only when there are no JP candidates. It pings every line a second time
                    // and overwrites the pings from the first pass, but keeps only US lines.
                    for (LineListBean.LineData ld : lines) {
                        String host = ld.getHost();
                        String line = ld.getLine();
                        String nation = ld.getNation();
                        int port = ld.getPort();
                        long ping = NetworkUtils.pingHost(host, port);
                        ld.setPing(ping);
                        Logger.debug("【server tcp ping us】 line:" + line + ", host:" + host + ", ping:" + ping);
                        if (nation != null && "us".equals(nation.toLowerCase())) {
                            if (ping > 0 && ping < 600) {// waiting ping list
                                needPingList.add(ld);
                            }
                        }
                    }
                    Collections.sort(needPingList, new Comparator() {// sort by ping
                        @Override
                        public int compare(Object o1, Object o2) {
                            LineListBean.LineData ld1 = (LineListBean.LineData) o1;
                            LineListBean.LineData ld2 = (LineListBean.LineData) o2;
                            return (int) (ld1.getPing() - ld2.getPing());
                        }
                    });
                }
                // Third, pick one of the three fastest at random
                if (!needPingList.isEmpty()) {
                    int selected = 0;
                    Random random = new Random();
                    // The index is drawn from the first min(size, 3) entries. A size of 2 gives
                    // nextInt(2), so 0 or 1; a size of 5 gives nextInt(3), so one of the three
                    // lowest pings.
                    if (needPingList.size() < 3) {
                        selected = random.nextInt(needPingList.size());
                    } else {
                        selected = random.nextInt(3);
                    }
                    String host = needPingList.get(selected).getHost();
                    int port = needPingList.get(selected).getPort();
                    String nation = needPingList.get(selected).getNation();
                    String country = needPingList.get(selected).getNationName();
                    String line = needPingList.get(selected).getLine();
                    long ping = needPingList.get(selected).getPing();
                    boolean tls = needPingList.get(selected).isTls();
                    // Writes the same fields and makes the same buildOutbound call as the first-JP
                    // path, so this pick replaces that one. nationName keeps its old value when
                    // the candidate has none.
                    AppConfig.host = host;
                    AppConfig.port = port;
                    AppConfig.nation = nation;
                    if (country != null) {
                        AppConfig.nationName = country;
                    }
                    AppConfig.line = line;
                    AppConfig.ping = ping;
                    AppConfig.tls = tls;
                    NetworkUtils.buildOutbound(AppConfig.userId, AppConfig.host, AppConfig.port, NetworkUtils.buildWsPath(AppConfig.host), AppConfig.tls);
                } else {
                    // exception feedback
                    AnalyticsLogger.getInstance().logExceptionCollect("ping too long");
                }
                // tell ui refresh current server
                if (callback != null) {
                    // ServerSelectCallback declares nothing, so the callback is cast to
                    // ServerListCallback to reach its activity, and any other implementation
                    // throws ClassCastException here. The refresh is skipped while the activity
                    // has no adapter.
                    ServerListCallback cb = (ServerListCallback) callback;
                    if (cb.activity.adapter != null) {
                        cb.activity.runOnUiThread(new ServerRefreshTask(cb));
                    }
                }
                // clear testing sockets
                try {
                    // Holds the NetworkUtils.class lock while closing and clearing openSockets. If
                    // a close throws, the loop ends and the clear is skipped.
                    synchronized (NetworkUtils.class) {
                        for (Socket socket : NetworkUtils.openSockets) {
                            socket.close();
                        }
                        NetworkUtils.openSockets.clear();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Logger.debug("【smart select server-->】 " + AppConfig.host + "|" + AppConfig.port + "|"
                        + AppConfig.nationName + "|" + AppConfig.nation + "|" + AppConfig.line + "|" + AppConfig.ping);
            }
        });
    }

    /**
     * Wraps data in the {msgType, data} envelope; reportOnOffline uses it for the socket, while
     * the HTTP methods build the same shape inline.
     */
    public String buildMessage(String msgType, HashMap<String, Object> data) {
        Gson gson = new Gson();
        HashMap<String, Object> info = new HashMap<>();
        info.put("msgType", msgType);
        info.put("data", data);
        return gson.toJson(info);
    }

    /**
     * Sends an online or offline report over the WebSocket reporter rather than HTTP, so its reply
     * comes back through update() instead of a callback. An onOffline of 1 means online and any
     * other value means offline. onlineState is written first because update() reads it to label
     * the reply, so a second report sent before the first reply arrives relabels that reply as
     * well.
     */
    public void reportOnOffline(Context context, int onOffline, int label, String onlineTime) {
        onlineState = onOffline;
        final HashMap<String, Object> info = new HashMap<>();
        info.put("rdid", AppConfig.rdid);
        info.put("lineType", onOffline == 1 ? "online" : "offline");
        info.put("line", AppConfig.line);
        info.put("networkType", NetworkUtils.getNetworkType(context).name());
        info.put("sessionId", HotApplication.instance.sessionId);
        info.put("label", label);
        info.put("onlineTime", onlineTime);
        String msg = buildMessage("on_off_line", info);
        reporter.send(msg, onOffline == 1 ? "online" : "offline");
    }

    /**
     * Does not throw on malformed JSON: that input becomes a result with code 0, msgType exception
     * and the raw text as data. Empty input makes Gson return null; update() checks for that, and
     * the HTTP callbacks leave it to their catch blocks.
     */
    public ResponseResult parseResponse(String txt) {
        Gson gson = new Gson();
        try {
            return gson.fromJson(txt, ResponseResult.class);
        } catch (Exception e) {
            ResponseResult result = new ResponseResult();
            result.setCode(0);
            result.setMsgType("exception");
            result.setData(txt);
            return result;
        }
    }

    /**
     * Handles SocketNotifier events. The payload is parsed once to read its msgType, and each
     * branch parses it again to get its own result.
     */
    @Override
    public void update(Observable o, Object arg) {
        // The cast is unchecked, so an Observable passing a non-Event argument makes update throw
        // ClassCastException.
        SocketNotifier.Event event = (SocketNotifier.Event) arg;
        // Failure events are ignored; all other events carry a String payload.
        if (event.type != SocketNotifier.EventType.FAILURE) {
            String body = (String) event.payload;
            ResponseResult parsed = parseResponse(body);
            // A null parse result from an empty body and a missing msgType both become an empty
            // string, because a switch on a null String throws.
            String msgType = parsed == null || parsed.getMsgType() == null ? "" : parsed.getMsgType();
            // Message types other than these four, and replies without one, are ignored.
            switch (msgType) {
                // Handled as in addUser's HTTP reply, but logged through logEagResponse without a
                // retry count and never retried.
                case "add_user":
                    // response to userId
                    Logger.debug("add-user onResponse -->" + body);
                    try {
                        ResponseResult result = parseResponse(body);
                        if (result.getCode() == 200) {
                            AppConfig.userIdResTime = System.currentTimeMillis();
                            AnalyticsLogger.getInstance().logEagResponse("success", "add_user", "");
                            Map<String, String> userMap = (Map<String, String>) result.getData();
                            String uuid = userMap.get("uuid");
                            if (uuid == null || uuid.isEmpty()) {
                                AnalyticsLogger.getInstance().logEagResponse("parse_exception", "add_user", body);
                            } else {
                                AppConfig.userId = uuid;
                                MmkvStore.store.putString("pref_user_id", uuid);
                            }
                        } else {
                            AnalyticsLogger.getInstance().logEagResponse("res_code_not_ok", "add_user", body);
                        }
                    } catch (Exception e) {
                        AnalyticsLogger.getInstance().logEagResponse("parse_exception", "add_user", "exception: " + e + " |resMsg: +" + body);
                    }
                    break;
                case "geoip2":
                    // Response to ip country
                    Logger.debug("ip country onResponse -->" + body);
                    // A non-200 reply, an empty code2 or data that is not a map all fall back to
                    // detectCountry. As in the HTTP lines reply, code2 is still written even while
                    // that lookup is queued.
                    ResponseResult result = parseResponse(body);
                    if (result.getCode() == 200) {// sync ip to local
                        try {
                            Map<String, String> map = (Map<String, String>) result.getData();
                            String country = map.get("country");
                            String ip = map.get("ip");
                            String code2 = map.get("code2");
                            if (code2 == null || code2.isEmpty()) {
                                detectCountry("");
                            }
                            AppConfig.countryCode = code2;
                            AppConfig.ip = ip;
                        } catch (Exception e) {
                            e.printStackTrace();
                            detectCountry("");
                        }
                    } else {
                        detectCountry("");
                    }
                    break;
                case "lines":
                    Logger.debug("lines onResponse -->" + body);
                    try {
                        ResponseResult result2 = parseResponse(body);
                        // Cleared for every lines reply before the code is checked, so a non-200
                        // reply also ends loading.
                        linesLoading = false;
                        if (result2.getCode() == 200) {
                            AnalyticsLogger.getInstance().logEagResponse("success", "serverList", "");
                            AppConfig.lineResTime = System.currentTimeMillis();
                            Gson gson2 = new Gson();
                            // Unlike the HTTP path, this branch ignores geoIp and does not call
                            // detectCountry on a bad reply. Otherwise it names, stores, saves and
                            // selects the lines in the same order.
                            LineListBean data = gson2.fromJson(gson2.toJson(result2.getData()), LineListBean.class);
                            List<LineListBean.LineData> lines = data.getLines();
                            if (lines == null) {
                                lines = new ArrayList<>();
                            }
                            for (LineListBean.LineData ld : lines) {
                                String nation = ld.getNation();
                                if (nation != null && !nation.isEmpty()) {
                                    LocationInfo info = LocationInfo.of(context, 10, nation);
                                    String country = info.name;
                                    int flag = info.getFlag();
                                    ld.setNationName(country);
                                    ld.setNationFlag(flag);
                                }
                            }
                            AppConfig.lines = lines;
                            // save server list
                            String lineJson = new Gson().toJson(lines);
                            MmkvStore.store.putString("SERVER_LIST", lineJson);
                            selectSmartServer(null);
                        } else {
                            AnalyticsLogger.getInstance().logEagResponse("res_code_not_ok", "serverList", body);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AnalyticsLogger.getInstance().logEagResponse("parse_exception", "serverList", "exception: " + e + " |resMsg: +" + body);
                    }
                    break;
                case "on_off_line":
                    // onlineState is the latest value passed to reportOnOffline, not a value tied
                    // to this particular reply.
                    Logger.debug("online-offline onResponse --> onOffline status " + onlineState + "|" + body);
                    try {
                        ResponseResult result2 = parseResponse(body);
                        if (result2.getCode() == 200) {
                            AnalyticsLogger.getInstance().logEagResponse("success", onlineState == 1 ? "online" : "offline", "");
                        } else {
                            AnalyticsLogger.getInstance().logEagResponse("res_code_not_ok", onlineState == 1 ? "online" : "offline", body);
                        }
                    } catch (Exception e) {
                        AnalyticsLogger.getInstance().logEagResponse("parse_exception", onlineState == 1 ? "online" : "offline", "exception: " + e + " |resMsg: +" + body);
                    }
                    break;
            }
        }
    }

    /**
     * 自定义server选择回调接口，在ping完成后执行界面刷新
     */
    public interface ServerSelectCallback {

    }
}
