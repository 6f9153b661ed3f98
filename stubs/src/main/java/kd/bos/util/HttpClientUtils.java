/* Stand-in for the kd.bos host platform: plain HTTP calls with the JDK client. */
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpClientUtils {

    public static String postjson(String url, Map<String, String> header, String body, int connectTimeout, int readTimeout) throws IOException {
        return send("POST", url, header, body, connectTimeout, readTimeout);
    }

    public static String postjson(String url, Map<String, String> header, String body) throws IOException {
        return send("POST", url, header, body, 20000, 40000);
    }

    static String send(String method, String url, Map<String, String> header, String body, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        if (header != null) {
            header.forEach(conn::setRequestProperty);
        }
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = conn.getResponseCode();
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(buf);
            in.close();
        }
        String text = buf.toString(StandardCharsets.UTF_8);
        if (status >= 400) {
            throw new IOException("HTTP " + status + ": " + text);
        }
        return text;
    }
}
