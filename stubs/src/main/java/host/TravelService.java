/* Part of the server replacement: the travel service's open API (oauth/token with Basic credentials, cost center items, application invalid). */
package host;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class TravelService {

    public static final String CLIENT_ID = "yrpg-client";
    public static final String SECRET = "yrpg-secret";

    public static void install(Server server) {
        server.route("POST", "/hly/oauth/token", TravelService::token);
        server.route("POST", "/hly/api/open/costCenterItem", req -> costCenterItem(req, true));
        server.route("PUT", "/hly/api/open/costCenterItem", req -> costCenterItem(req, false));
        server.route("POST", "/hly/api/open/application/invalid", TravelService::invalid);
    }

    private static JSONObject travel() {
        return Server.area("travel");
    }

    private static Server.Reply token(Server.Req req) {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (travel().getOrDefault("clientId", CLIENT_ID) + ":" + travel().getOrDefault("secret", SECRET)).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(req.header("Authorization"))) {
            return new Server.Reply(401, "{\"error\":\"invalid_client\",\"error_description\":\"Bad client credentials\"}");
        }
        if (!"client_credentials".equals(req.form().get("grant_type"))) {
            return new Server.Reply(400, "{\"error\":\"unsupported_grant_type\"}");
        }
        String token = UUID.randomUUID().toString();
        tokens().add(token);
        JSONObject body = new JSONObject(true);
        body.put("access_token", token);
        body.put("token_type", "bearer");
        // The reply always says the token lasts 7199 seconds, but checkToken only checks that the
        // token is in the stored list. So unlike a real OAuth token server, no token issued here
        // ever expires.
        body.put("expires_in", 7199);
        body.put("scope", req.form().get("scope"));
        return new Server.Reply(200, body);
    }

    private static JSONArray tokens() {
        JSONArray tokens = travel().getJSONArray("tokens");
        if (tokens == null) {
            tokens = new JSONArray();
            travel().put("tokens", tokens);
        }
        return tokens;
    }

    /** A call with an unknown access_token (query or Bearer header) is refused with 401. */
    public static Server.Reply checkToken(Server.Req req) {
        String token = req.query.get("access_token");
        String bearer = req.header("Authorization");
        if (token == null && bearer != null) {
            token = bearer.replaceFirst("^Bearer\\s+", "");
        }
        return tokens().contains(token) ? null : new Server.Reply(401, "{\"error\":\"invalid_token\"}");
    }

    public static JSONObject answer(String errorCode, String message, Object data) {
        JSONObject body = new JSONObject(true);
        body.put("errorCode", errorCode);
        body.put("message", message);
        if (data != null) {
            body.put("data", data);
        }
        return body;
    }

    /** POST adds an item whose code is new; PUT changes an item that exists. A code listed in server.travel.itemStatus (code -> HTTP status) is answered with that status. */
    private static Server.Reply costCenterItem(Server.Req req, boolean create) {
        Server.Reply refused = checkToken(req);
        if (refused != null) {
            return refused;
        }
        JSONObject item = req.json();
        String code = item.getString("code");
        JSONObject itemStatus = travel().getJSONObject("itemStatus");
        if (itemStatus != null && itemStatus.containsKey(code)) {
            return new Server.Reply(itemStatus.getIntValue(code), "{\"error\":\"service unavailable\"}");
        }
        if (code == null || code.isEmpty()) {
            return new Server.Reply(200, answer("120001", "code is required", null));
        }
        JSONObject items = travel().getJSONObject("costCenterItems");
        if (items == null) {
            items = new JSONObject(true);
            travel().put("costCenterItems", items);
        }
        if (create && items.containsKey(code)) {
            return new Server.Reply(200, answer("120002", "cost center item " + code + " already exists", null));
        }
        if (!create && !items.containsKey(code)) {
            return new Server.Reply(200, answer("120003", "cost center item " + code + " does not exist", null));
        }
        items.put(code, item);
        return new Server.Reply(200, answer("0000", "success", item));
    }

    /** Marks a request of server.travel.applications (businessCode -> record) invalid; a record's invalidReply is answered as it is instead. */
    private static Server.Reply invalid(Server.Req req) {
        Server.Reply refused = checkToken(req);
        if (refused != null) {
            return refused;
        }
        String code = req.query.get("businessCode");
        JSONObject apps = travel().getJSONObject("applications");
        JSONObject app = apps == null || code == null ? null : apps.getJSONObject(code);
        if (app == null) {
            return new Server.Reply(200, answer("130001", "application " + code + " does not exist", null));
        }
        if (app.getString("invalidReply") != null) {
            return new Server.Reply(200, app.getString("invalidReply"));
        }
        if ("invalid".equals(app.getString("status"))) {
            return new Server.Reply(200, answer("130002", "application " + code + " is already invalid", null));
        }
        app.put("status", "invalid");
        app.put("invalidBy", req.query.get("employeeID"));
        return new Server.Reply(200, answer("0000", "success", null));
    }
}
