/* Replacement of the travel service's middleware server: closing a bill, end-date push, order-status and failed-push checks, each checking the URL signature. */
package host;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class MiddlewareService {

    /** A signature older than this (ms) is refused. */
    private static final long MAX_AGE = 5 * 60 * 1000;

    public static void install(Server server) {
        server.route("POST", "/mid/closebill", req -> signed(req, MiddlewareService::closebill));
        server.route("POST", "/mid/pushEndDate", req -> signed(req, MiddlewareService::pushEndDate));
        server.route("POST", "/mid/checkOrderStatus", req -> signed(req, r -> ok(matching("orders", r.json().getString("businessCode")))));
        server.route("POST", "/mid/checkFailedPush", req -> signed(req, r -> ok(matching("failedPushes", r.json().getString("businessCode")))));
    }

    private static JSONObject mid() {
        return Server.area("middleware");
    }

    private static Server.Reply answer(String code, String message, Object data) {
        JSONObject body = new JSONObject(true);
        body.put("returnCode", code);
        body.put("returnMessage", message);
        body.put("data", data);
        return new Server.Reply(200, body);
    }

    private static Server.Reply ok(Object data) {
        return answer("1000", "success", data);
    }

    /** signature = Base64("timestamp:md5(clientId + secret + timestamp)"), with the travel service's client. */
    private static Server.Reply signed(Server.Req req, Server.Handler next) throws Exception {
        String signature = req.query.get("signature");
        String[] parts = null;
        try {
            parts = new String(Base64.getDecoder().decode(signature), StandardCharsets.UTF_8).split(":");
        } catch (RuntimeException e) {
            // not Base64: refused below
        }
        if (parts == null || parts.length != 2 || !parts[0].matches("\\d+")) {
            return answer("4001", "signature is missing or malformed", null);
        }
        String secret = mid().getString("secret") != null ? mid().getString("secret") : TravelService.SECRET;
        String clientId = mid().getString("clientId") != null ? mid().getString("clientId") : TravelService.CLIENT_ID;
        byte[] md5 = MessageDigest.getInstance("MD5").digest((clientId + secret + parts[0]).getBytes(StandardCharsets.UTF_8));
        if (!HexFormat.of().formatHex(md5).equals(parts[1])) {
            return answer("4002", "signature does not match", null);
        }
        if (Math.abs(System.currentTimeMillis() - Long.parseLong(parts[0])) > MAX_AGE) {
            return answer("4003", "signature expired", null);
        }
        JSONObject app = application(req.json().getString("businessCode"));
        if (app != null && app.getString("middlewareReply") != null) {
            return new Server.Reply(200, app.getString("middlewareReply"));
        }
        return next.handle(req);
    }

    /** The travel service's applications (server.travel.applications, businessCode -> record); a record's middlewareReply is answered as it is to every signed call about it. */
    private static JSONObject application(String businessCode) {
        JSONObject apps = Server.area("travel").getJSONObject("applications");
        return apps == null || businessCode == null ? null : apps.getJSONObject(businessCode);
    }

    private static Server.Reply closebill(Server.Req req) {
        JSONObject body = req.json();
        JSONObject app = application(body.getString("businessCode"));
        if (app == null) {
            return answer("2001", "application " + body.getString("businessCode") + " not found", null);
        }
        app.put("status", body.getString("status"));
        app.put("closedBy", body.getString("employeeID"));
        return ok(null);
    }

    private static Server.Reply pushEndDate(Server.Req req) {
        JSONObject body = req.json();
        JSONObject app = application(body.getString("businessCode"));
        if (app == null) {
            return answer("2001", "application " + body.getString("businessCode") + " not found", null);
        }
        if (body.getString("endDate") == null || !body.getString("endDate").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")) {
            return answer("2002", "endDate must be yyyy-MM-dd HH:mm:ss", null);
        }
        app.put("endDate", body.getString("endDate"));
        return ok(null);
    }

    /** Records of server.middleware.<list> whose businessCode is the one asked for. */
    private static JSONArray matching(String list, String businessCode) {
        JSONArray found = new JSONArray();
        JSONArray all = mid().getJSONArray(list);
        if (all != null) {
            for (Object o : all) {
                if (((JSONObject) o).getString("businessCode").equals(businessCode)) {
                    found.add(o);
                }
            }
        }
        return found;
    }
}
