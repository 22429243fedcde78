package localserver;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * A small local stand-in for the VPN API server, the socket gateway, the line servers and the
 * speed-test host, which cannot be reached here. It works from a data file: it hands out a user id
 * per rdid, serves the configured lines and the caller's country, records heartbeats and
 * on/off-line reports, and streams a generated test file. On each line's host and port it accepts
 * TCP connections and closes them, so the app's ping gets an answer. Binds 127.0.0.1 only.
 */
public class LocalServer {
    public static final String DEFAULT_DATA_FILE = "stubs/localserver/server-data.json";

    private final MockWebServer server = new MockWebServer();
    private final Gson gson = new Gson();
    private final Data data;
    /**
     * RecordedRequest in mockwebserver 4.12.0 keeps no remote address (the socket is only used to
     * build the request URL), so the caller's address is taken as the server's own loopback
     * address: the app and this server share the machine.
     */
    private String callerIp;

    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> heartbeats = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> onOffLines = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> socketOpens = new CopyOnWriteArrayList<>();
    private final List<ServerSocket> lineSockets = new CopyOnWriteArrayList<>();

    /**
     * The data file's shape. Lines use LineListBean.LineData's JSON keys.
     */
    static class Data {
        String token;
        long speedTestBytes;
        Map<String, Map<String, String>> geoIp;
        List<Line> lines;
    }

    static class Line {
        String line;
        String host;
        int port;
        boolean tls;
        String nation;
        int weight;
    }

    private LocalServer(Data data) {
        this.data = data;
    }

    public static LocalServer start(String dataFilePath) throws IOException {
        Data data;
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFilePath), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, Data.class);
        } catch (JsonParseException e) {
            throw new IOException("bad data file " + dataFilePath, e);
        }
        LocalServer localServer = new LocalServer(data);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        localServer.callerIp = loopback.getHostAddress();
        localServer.server.setDispatcher(localServer.new Router());
        localServer.server.start(loopback, 0);
        for (Line line : data.lines) {
            localServer.answerPings(line);
        }
        return localServer;
    }

    /**
     * Stands in for a line's server: accepts each TCP connection on its host and port and closes it.
     */
    private void answerPings(Line line) throws IOException {
        ServerSocket socket = new ServerSocket(line.port, 50, InetAddress.getByName(line.host));
        lineSockets.add(socket);
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    socket.accept().close();
                } catch (IOException e) {
                    // closed by shutdown(), or one connection failed
                }
            }
        }, "line " + line.line);
        thread.setDaemon(true);
        thread.start();
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + server.getPort();
    }

    public String speedTestUrl() {
        return httpUrl() + "/100mb.bin";
    }

    public List<Map<String, Object>> heartbeats() {
        return heartbeats;
    }

    public List<Map<String, Object>> onOffLines() {
        return onOffLines;
    }

    public List<Map<String, String>> socketOpens() {
        return socketOpens;
    }

    public Map<String, String> users() {
        return users;
    }

    public void shutdown() {
        try {
            for (ServerSocket socket : lineSockets) {
                socket.close();
            }
            server.shutdown();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        LocalServer localServer = start(DEFAULT_DATA_FILE);
        System.out.println("api:        " + localServer.httpUrl() + "/api/app/{add_user,lines,heart}");
        System.out.println("socket:     " + localServer.wsUrl() + "/ws/greeting");
        System.out.println("speed test: " + localServer.speedTestUrl());
        Thread.currentThread().join();
    }

    private class Router extends Dispatcher {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            String path = request.getRequestUrl().encodedPath();
            String method = request.getMethod();
            if (path.equals("/ws/greeting") && "GET".equals(method)) {
                return upgrade(request);
            }
            if (path.endsWith(".bin") && "GET".equals(method)) {
                return download();
            }
            if (path.equals("/api/app/add_user") || path.equals("/api/app/lines") || path.equals("/api/app/heart")) {
                String type = path.substring("/api/app/".length());
                if (!"POST".equals(method)) {
                    return json(405, reply(405, type, "method not allowed"));
                }
                if (!("Bearer " + data.token).equals(request.getHeader("Authorization"))) {
                    return json(401, reply(401, type, "unauthorized"));
                }
                Map<String, Object> message = parse(request.getBody().readUtf8());
                if (message == null) {
                    return json(400, reply(400, type, "bad request"));
                }
                Map<String, Object> result = handle(type, dataOf(message), null, true);
                return json(((Number) result.get("code")).intValue(), result);
            }
            return json(404, reply(404, "unknown", "not found"));
        }
    }

    private MockResponse upgrade(RecordedRequest request) {
        String rdid = request.getHeader("rdid");
        String sessionId = request.getHeader("sessionId");
        if (rdid == null || rdid.isEmpty() || sessionId == null || sessionId.isEmpty()) {
            return json(401, reply(401, "unknown", "rdid and sessionId headers required"));
        }
        Map<String, String> open = new LinkedHashMap<>();
        open.put("rdid", rdid);
        open.put("sessionId", sessionId);
        socketOpens.add(Collections.unmodifiableMap(open));
        return new MockResponse().withWebSocketUpgrade(new Gateway(rdid));
    }

    /**
     * One per socket. Every text message gets exactly one text reply, because the app drops one
     * queued message per reply.
     */
    private class Gateway extends WebSocketListener {
        private final String headerRdid;

        Gateway(String headerRdid) {
            this.headerRdid = headerRdid;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            Map<String, Object> message = parse(text);
            Object type = message == null ? null : message.get("msgType");
            Map<String, Object> result;
            if (type instanceof String) {
                result = handle((String) type, dataOf(message), headerRdid, false);
            } else {
                result = reply(400, "unknown", "bad message");
            }
            webSocket.send(gson.toJson(result));
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }
    }

    /**
     * Answers one message, over HTTP or the socket; only the HTTP lines reply carries msg and
     * geoIp. A socket add_user without data.rdid falls back to the socket's rdid header.
     */
    private Map<String, Object> handle(String type, Map<String, Object> in, String headerRdid, boolean http) {
        Map<String, Object> out = new LinkedHashMap<>();
        switch (type) {
            case "add_user":
                Object rdid = in.get("rdid");
                String key = rdid instanceof String && !((String) rdid).isEmpty() ? (String) rdid : headerRdid;
                if (key == null) {
                    return reply(400, type, "rdid required");
                }
                out.put("uuid", users.computeIfAbsent(key, k -> UUID.randomUUID().toString()));
                break;
            case "lines":
                if (http) {
                    out.put("msg", "ok");
                    out.put("geoIp", geoIp());
                }
                out.put("lines", data.lines);
                break;
            case "geoip2":
                out.putAll(geoIp());
                break;
            case "heart":
                heartbeats.add(in);
                break;
            case "on_off_line":
                onOffLines.add(in);
                break;
            default:
                return reply(400, type, "unknown msgType");
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", 200);
        result.put("msgType", type);
        result.put("data", out);
        return result;
    }

    /**
     * The caller's address and its entry in the table, or the "default" entry.
     */
    private Map<String, String> geoIp() {
        Map<String, String> entry = data.geoIp.get(callerIp);
        if (entry == null) {
            entry = data.geoIp.get("default");
        }
        Map<String, String> geo = new LinkedHashMap<>();
        geo.put("country", entry.get("country"));
        geo.put("ip", callerIp);
        geo.put("code2", entry.get("code2"));
        return geo;
    }

    /**
     * Generated bytes, never compressed, so the reply is the same whatever Accept-Encoding says;
     * setBody sets Content-Length.
     */
    private MockResponse download() {
        Buffer body = new Buffer();
        byte[] chunk = new byte[8192];
        for (int i = 0; i < chunk.length; i++) {
            chunk[i] = (byte) i;
        }
        long left = data.speedTestBytes;
        while (left > 0) {
            int n = (int) Math.min(chunk.length, left);
            body.write(chunk, 0, n);
            left -= n;
        }
        return new MockResponse()
                .setHeader("Content-Type", "application/octet-stream")
                .setBody(body);
    }

    /**
     * A JSON object as a map, or null when the text is not one.
     */
    private Map<String, Object> parse(String text) {
        try {
            Object value = gson.fromJson(text, Object.class);
            return value instanceof Map ? (Map<String, Object>) value : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static Map<String, Object> dataOf(Map<String, Object> message) {
        Object value = message.get("data");
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    private static Map<String, Object> reply(int code, String type, String msg) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("msg", msg);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", code);
        result.put("msgType", type);
        result.put("data", out);
        return result;
    }

    private MockResponse json(int status, Map<String, Object> body) {
        return new MockResponse()
                .setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(gson.toJson(body));
    }
}
