/* Replacement of the meeting system server: signed token login and the auto-login URL of a meeting for an employee. */
package host;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class MeetingService {

    public static void install(Server server) {
        server.route("POST", "/meeting/api/oauth/token", MeetingService::token);
        server.route("POST", "/meeting/api/user/auto-login/url", MeetingService::autoLoginUrl);
    }

    private static JSONObject meeting() {
        return Server.area("meeting");
    }

    private static String setting(String key, String fallback) {
        return meeting().getString(key) != null ? meeting().getString(key) : fallback;
    }

    private static Server.Reply answer(int code, String message, Object data) {
        JSONObject body = new JSONObject(true);
        body.put("code", code);
        body.put("message", message);
        body.put("data", data);
        return new Server.Reply(200, body);
    }

    private static String md5(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** sign = md5(client-id + sign key + timestamp). */
    private static Server.Reply token(Server.Req req) throws Exception {
        String clientId = setting("clientId", "yrpg-meeting");
        if (!clientId.equals(req.header("client-id"))) {
            return answer(40001, "unknown client-id", null);
        }
        if (!md5(clientId + setting("signKey", "yrpg-meeting-key") + req.header("timestamp")).equals(req.header("sign"))) {
            return answer(40002, "sign does not match", null);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        JSONObject tokens = meeting().getJSONObject("tokens");
        if (tokens == null) {
            tokens = new JSONObject();
            meeting().put("tokens", tokens);
        }
        tokens.put(token, clientId);
        JSONObject data = new JSONObject(true);
        data.put("access_token", token);
        data.put("expires_in", 7200);
        return answer(0, "success", data);
    }

    /** data is the hex of the request JSON; sign = md5(data + sign key + timestamp). */
    private static Server.Reply autoLoginUrl(Server.Req req) throws Exception {
        JSONObject tokens = meeting().getJSONObject("tokens");
        if (tokens == null || !tokens.containsKey(req.header("Authorization"))) {
            return answer(40100, "access token is invalid", null);
        }
        String data = req.json().getString("data");
        if (data == null || !md5(data + setting("signKey", "yrpg-meeting-key") + req.header("timestamp")).equals(req.header("sign"))) {
            return answer(40002, "sign does not match", null);
        }
        JSONObject request = JSON.parseObject(new String(HexFormat.of().parseHex(data), StandardCharsets.UTF_8));
        String employee = request.getJSONObject("user_info").getString("employee_code");
        String meetingId = request.getJSONObject("redirect_params").getString("meeting_id");
        JSONObject meetings = meeting().getJSONObject("meetings");
        if (meetings == null || !meetings.containsKey(meetingId)) {
            return answer(40400, "meeting " + meetingId + " not found", null);
        }
        JSONObject found = meetings.getJSONObject(meetingId);
        if (found.getJSONArray("attendees") != null && !found.getJSONArray("attendees").contains(employee)) {
            return answer(40300, "employee " + employee + " is not an attendee of meeting " + meetingId, null);
        }
        String ticket = UUID.randomUUID().toString().replace("-", "");
        JSONObject url = new JSONObject(true);
        url.put("pc_url", Server.base() + "/meeting/web/" + request.getString("redirect_type") + "?meeting_id=" + meetingId + "&ticket=" + ticket);
        return answer(0, "success", url);
    }
}
