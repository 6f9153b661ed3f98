/* Part of the host stand-in: the one small HTTP server (127.0.0.1, ephemeral port) that replaces the outside servers; each area registers its routes. */
package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Server {

    public interface Handler {
        Reply handle(Req req) throws Exception;
    }

    public static class Reply {
        public final int status;
        public final String body;

        public Reply(int status, Object body) {
            this.status = status;
            this.body = body instanceof String ? (String) body : JSON.toJSONString(body);
        }
    }

    public static class Req {
        public String method;
        public String path;
        public Map<String, String> query = new LinkedHashMap<>();
        public Map<String, List<String>> headers;
        public byte[] body;

        public String header(String name) {
            for (Map.Entry<String, List<String>> h : headers.entrySet()) {
                if (h.getKey() != null && h.getKey().equalsIgnoreCase(name)) {
                    return h.getValue().get(0);
                }
            }
            return null;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JSONObject json() {
            return JSON.parseObject(text());
        }

        public Map<String, String> form() {
            return parse(text());
        }
    }

    private static Server instance;
    private static JSONObject state = new JSONObject();
    private static final List<String> CALLS = new ArrayList<>();

    private final HttpServer http;
    private final Map<String, Handler> routes = new LinkedHashMap<>();

    private static final Object HANDLING = new Object();

    private Server() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
    }

    /** Starts the server once per JVM and returns its base address, e.g. http://127.0.0.1:41234 */
    public static synchronized String start() {
        if (instance == null) {
            try {
                instance = new Server();
                // each area adds its routes
                TravelService.install(instance);
                ImageService.install(instance);
                MiddlewareService.install(instance);
                MeetingService.install(instance);
            } catch (Exception e) {
                throw new IllegalStateException("server replacement did not start", e);
            }
        }
        return base();
    }

    public static String base() {
        return "http://127.0.0.1:" + instance.http.getAddress().getPort();
    }

    /** Clears the recorded calls and takes the areas' starting state (the data file's "server" part). */
    public static synchronized void reset(JSONObject start) {
        state = start == null ? new JSONObject() : (JSONObject) JSON.parse(start.toJSONString());
        CALLS.clear();
    }

    /** The area's part of the state, made on first use. */
    public static synchronized JSONObject area(String name) {
        JSONObject a = state.getJSONObject(name);
        if (a == null) {
            a = new JSONObject();
            state.put(name, a);
        }
        return a;
    }

    public static List<String> calls() {
        return CALLS;
    }

    /** method "*" takes any method. */
    public void route(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    private void serve(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod();
        req.path = ex.getRequestURI().getPath();
        req.query = parse(ex.getRequestURI().getRawQuery());
        req.headers = ex.getRequestHeaders();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(buf);
        req.body = buf.toByteArray();
        Handler h = routes.getOrDefault(req.method + " " + req.path, routes.get("* " + req.path));
        Reply reply;
        synchronized (Server.class) {
            String shown = req.body.length > 300 ? "(" + req.body.length + " bytes)" : req.text();
            CALLS.add(req.method + " " + req.path + (shown.isEmpty() ? "" : " " + shown.replaceAll("\\s+", " ")));
        }
        // A GET only reads, so it runs outside the lock: an upload by URL may fetch from this server.
        Object lock = "GET".equals(req.method) ? new Object() : HANDLING;
        synchronized (lock) {
            try {
                reply = h == null ? new Reply(404, "{\"error\":\"no such path\"}") : h.handle(req);
            } catch (Exception e) {
                reply = new Reply(500, "{\"error\":\"" + e.getClass().getSimpleName() + ": " + e.getMessage() + "\"}");
            }
        }
        byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.body.startsWith("{") || reply.body.startsWith("[") ? "application/json;charset=utf-8" : "text/plain;charset=utf-8");
        ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static Map<String, String> parse(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
