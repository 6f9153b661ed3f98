package yrpg.fi.em.plugin.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;

import org.json.JSONObject;

import yrpg.fi.em.plugin.operate.AbandonHlyBillOpPlugin;

/**
 * Helpers for the meeting system (会议系统) and the other JSON APIs called the same way: token,
 * JSON post, API log row, hexadecimal payload and MD5 signature.
 */
public class MeetingApiUtil {

    private static final String client_id = System.getProperty("yrpg.fi.em.meetingclient_id");
    private static final String URL = System.getProperty("yrpg.fi.em.meetingurl");
    private static final String sign_key = System.getProperty("yrpg.fi.em.meetingsign_key");

    /**
     * 获取会议系统token. The reply carries code ("0" is success) and data.access_token.
     */
    public static JSONObject getToken() {
        String url = URL + "/api/oauth/token";
        // The timestamp is in whole seconds; the string to sign is client_id + sign key + timestamp.
        String time = String.valueOf(new Date().getTime() / 1000);
        Map<String, String> header = new HashMap<String, String>();
        header.put("Accept", "application/vnd.hotelgg.v1+json");
        header.put("Content-Type", "application/json");
        header.put("client-id", client_id);
        header.put("timestamp", time);
        header.put("sign", getMD5Hash(client_id + sign_key + time));
        JSONObject body = new JSONObject();
        body.put("grant_type", "client_credentials");
        String result = getHttp(body.toString(), url, header);
        Map<String, Object> logMap = new HashMap<>();
        logMap.put("opname", "MeetingGetToken");
        logMap.put("opdesc", url);
        logMap.put("request", body.toString());
        // 日志中不记录访问令牌
        JSONObject logResult = new JSONObject(result);
        if (logResult.optJSONObject("data") != null && logResult.getJSONObject("data").has("access_token")) {
            logResult.getJSONObject("data").put("access_token", "******");
        }
        logMap.put("response", logResult.toString());
        logMap.put("thirdappname", "会议系统");
        logMap.put("status", "true");
        logMap.put("username", "");
        saveApiLog(logMap);
        return new JSONObject(result);
    }

    /**
     * Posts the JSON body with the given headers and returns the reply text; a failed call throws.
     */
    public static String getHttp(String body, String url, Map<String, String> header) {
        try {
            return HttpClientUtils.postjson(url, header, body, 20000, 40000);
        } catch (Exception e) {
            throw new KDBizException("调用接口异常：" + url + "，错误原因：" + e.getMessage());
        }
    }

    /**
     * @param logMap
     * @return 保存接口日志数据 返回id
     */
    public static long saveApiLog(Map<String, Object> logMap) {
        // Callers pass the current user's id; the log keeps it as text.
        logMap.put("username", logMap.get("username") == null ? "" : logMap.get("username").toString());
        return AbandonHlyBillOpPlugin.saveApiLog(logMap);
    }

    /**
     * 字符串转十六进制: the UTF-8 bytes of the text as lower-case hex digits, e.g. "{}" gives "7b7d".
     */
    public static String convertHexadecimal(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * MD5 of the UTF-8 text as 32 lower-case hex digits.
     */
    public static String getMD5Hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
