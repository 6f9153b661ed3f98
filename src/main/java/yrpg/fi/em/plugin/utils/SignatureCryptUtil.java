package yrpg.fi.em.plugin.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Base64;

/**
 * Signature of the travel service's middleware (汇联易中间件). The middleware is reached with the
 * travel service's client id and secret: the signature is Base64 of "timestamp:md5(clientId +
 * secret + timestamp)", URL-encoded, and callers put it after "signature=" in the URL.
 */
public class SignatureCryptUtil {

    public static String getSignature() throws UnsupportedEncodingException {
        String clientId = System.getProperty("yrpg.fi.em.slhly.url.clientId");
        String securet = System.getProperty("yrpg.fi.em.slhly.url.securet");
        // 毫秒时间戳，中间件据此判断签名是否过期
        String timestamp = String.valueOf(System.currentTimeMillis());
        String plain = timestamp + ":" + MeetingApiUtil.getMD5Hash(clientId + securet + timestamp);
        String signature = Base64.getEncoder().encodeToString(plain.getBytes("UTF-8"));
        return URLEncoder.encode(signature, "UTF-8");
    }
}
