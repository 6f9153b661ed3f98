/* Part of the server replacement: the image system (token login, file upload by multipart or by URL, scan bills, status, view URL). */
package host;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ImageService {

    private static final String SCAN = "/imgsys/bill/outside/scanbill/";

    public static void install(Server server) {
        server.route("POST", "/archivebase/scan/login/token", ImageService::token);
        server.route("POST", "/imgsys/bill/outside/file/upload", req -> withToken(req, ImageService::upload));
        server.route("POST", "/imgsys/bill/outside/file/uploadByUrl", req -> withToken(req, ImageService::uploadByUrl));
        server.route("POST", SCAN + "add", req -> withToken(req, ImageService::add));
        server.route("POST", SCAN + "getInfo", req -> withToken(req, ImageService::getInfo));
        server.route("POST", SCAN + "delete", req -> withToken(req, ImageService::delete));
        server.route("POST", SCAN + "updateStatus", req -> withToken(req, ImageService::updateStatus));
        server.route("POST", SCAN + "getUrl", req -> withToken(req, ImageService::getUrl));
        server.route("GET", "/files/download", ImageService::download);
    }

    private static JSONObject image() {
        return Server.area("image");
    }

    private static JSONObject part(String name) {
        JSONObject p = image().getJSONObject(name);
        if (p == null) {
            p = new JSONObject(true);
            image().put(name, p);
        }
        return p;
    }

    static JSONObject answer(String errcode, String description, Object data) {
        JSONObject body = new JSONObject(true);
        body.put("errcode", errcode);
        body.put("description", description);
        body.put("data", data);
        return body;
    }

    private static Server.Reply ok(Object data) {
        return new Server.Reply(200, answer("0000", "success", data));
    }

    private static Server.Reply fail(String errcode, String description) {
        return new Server.Reply(200, answer(errcode, description, null));
    }

    /** Issues a token to a caller that names its client and a signature. */
    private static Server.Reply token(Server.Req req) {
        JSONObject login = req.json();
        if (login == null || isEmpty(login.getString("clientId")) || isEmpty(login.getString("sign"))) {
            return fail("1001", "clientId and sign are required");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        part("tokens").put(token, login.getString("clientId"));
        JSONObject data = new JSONObject(true);
        data.put("accessToken", token);
        data.put("expiresIn", 7200);
        return ok(data);
    }

    private static Server.Reply withToken(Server.Req req, Server.Handler next) throws Exception {
        String token = req.query.get("access_token");
        if (token == null || !part("tokens").containsKey(token)) {
            return fail("1002", "access_token is invalid or expired");
        }
        return next.handle(req);
    }

    private static String keep(String name, byte[] content) {
        String fileId = "F" + (part("files").size() + 1);
        JSONObject file = new JSONObject(true);
        file.put("fileId", fileId);
        file.put("fileName", name);
        file.put("size", content.length);
        file.put("content", new String(content, StandardCharsets.ISO_8859_1));
        part("files").put(fileId, file);
        return fileId;
    }

    private static Server.Reply fileAnswer(String fileId) {
        JSONObject data = new JSONObject(true);
        data.put("fileId", fileId);
        return ok(data);
    }

    /** multipart/form-data with a "file" part. */
    private static Server.Reply upload(Server.Req req) {
        String type = String.valueOf(req.header("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return fail("2001", "a multipart file is required");
        }
        String boundary = "--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim();
        String raw = new String(req.body, StandardCharsets.ISO_8859_1);
        for (String section : raw.split(java.util.regex.Pattern.quote(boundary))) {
            int split = section.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = section.substring(0, split);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"file\"; filename=\"([^\"]*)\"").matcher(head);
            if (m.find()) {
                String content = section.substring(split + 4);
                content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
                if (content.isEmpty()) {
                    return fail("2002", "the file is empty");
                }
                return fileAnswer(keep(new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8),
                        content.getBytes(StandardCharsets.ISO_8859_1)));
            }
        }
        return fail("2001", "a multipart file is required");
    }

    /** Fetches the file from the URL and keeps it. */
    private static Server.Reply uploadByUrl(Server.Req req) {
        JSONObject body = req.json();
        String url = body.getString("url");
        if (isEmpty(url) || isEmpty(body.getString("fileName"))) {
            return fail("2003", "url and fileName are required");
        }
        byte[] content;
        try (InputStream in = new URL(url).openStream()) {
            content = in.readAllBytes();
        } catch (Exception e) {
            return fail("2004", "the file could not be fetched from " + url);
        }
        return fileAnswer(keep(body.getString("fileName"), content));
    }

    /** Serves the files the data file lists under server.image.downloads (name -> text), so that uploads by URL have a source. */
    private static Server.Reply download(Server.Req req) {
        JSONObject downloads = part("downloads");
        String name = req.query.get("name");
        return downloads.containsKey(name) ? new Server.Reply(200, downloads.getString(name)) : new Server.Reply(404, "");
    }

    private static JSONObject bill(String billNo) {
        return part("bills").getJSONObject(billNo);
    }

    /** Binds uploaded files to the scan bill (made on first use); files uploaded from outside have fscanType 2. */
    private static Server.Reply add(Server.Req req) {
        JSONObject body = req.json();
        String billNo = body.getString("fscanBillNo");
        if (isEmpty(billNo)) {
            return fail("3001", "fscanBillNo is required");
        }
        JSONArray files = body.getJSONArray("scanOutsideFileVoList");
        JSONArray bound = new JSONArray();
        for (Object o : files == null ? new JSONArray() : files) {
            JSONObject f = (JSONObject) o;
            if (!part("files").containsKey(f.getString("fileId"))) {
                return fail("3002", "unknown fileId " + f.getString("fileId"));
            }
            JSONObject line = new JSONObject(true);
            line.putAll(f);
            line.put("fscanType", 2);
            line.put("fileName", part("files").getJSONObject(f.getString("fileId")).getString("fileName"));
            bound.add(line);
        }
        JSONObject bill = bill(billNo);
        if (bill == null) {
            bill = new JSONObject(true);
            bill.put("fscanBillNo", billNo);
            bill.put("fscanStatus", 0);
            bill.put("scanOutsideFileVoList", new JSONArray());
            part("bills").put(billNo, bill);
        }
        bill.getJSONArray("scanOutsideFileVoList").addAll(bound);
        return ok(null);
    }

    private static Server.Reply getInfo(Server.Req req) {
        JSONObject bill = bill(req.json().getString("fscanBillNo"));
        if (bill == null) {
            // A scan bill not made yet reads as one with no files.
            bill = new JSONObject(true);
            bill.put("fscanBillNo", req.json().getString("fscanBillNo"));
            bill.put("scanOutsideFileVoList", new JSONArray());
        }
        return ok(bill);
    }

    private static Server.Reply delete(Server.Req req) {
        JSONObject body = req.json();
        JSONObject bill = bill(body.getString("fscanBillNo"));
        JSONArray ids = body.getJSONArray("fileIds");
        if (bill == null) {
            return ids == null || ids.isEmpty() ? ok(null) : fail("3003", "no scan bill " + body.getString("fscanBillNo"));
        }
        bill.getJSONArray("scanOutsideFileVoList").removeIf(f -> ids != null && ids.contains(((JSONObject) f).getString("fileId")));
        return ok(null);
    }

    private static Server.Reply updateStatus(Server.Req req) {
        JSONObject body = req.json();
        JSONObject bill = bill(body.getString("fscanBillNo"));
        if (bill == null) {
            return fail("3003", "no scan bill " + body.getString("fscanBillNo"));
        }
        if (body.getInteger("fscanStatus") == null) {
            return fail("3004", "fscanStatus is required");
        }
        bill.put("fscanStatus", body.getInteger("fscanStatus"));
        bill.put("rejectReason", body.getString("rejectReason"));
        return ok(null);
    }

    /** A view address for the comma-separated scan bills, all of which must exist. */
    private static Server.Reply getUrl(Server.Req req) {
        String billNos = req.json().getString("scanBillNo");
        Map<String, Object> missing = new LinkedHashMap<>();
        for (String no : String.valueOf(billNos).split(",")) {
            if (bill(no) == null) {
                missing.put(no, no);
            }
        }
        if (isEmpty(billNos) || !missing.isEmpty()) {
            return fail("3003", "no scan bill " + missing.keySet());
        }
        JSONObject data = new JSONObject(true);
        data.put("url", Server.base() + "/imgsys/view?scanBillNo=" + billNos + "&token=" + req.query.get("access_token"));
        return ok(data);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
