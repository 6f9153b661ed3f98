/*
 * A static HTTP client for an external image system, whose base address is the only state it
 * holds. getToken logs in and returns an access token, and every other method takes such a token
 * and adds it to its endpoint URL as the access_token query parameter. Files are uploaded either
 * as bytes or by URL, each returning a fileId; those ids, together with a bill number, are
 * attached with bandingBill, listed with getInfo, removed with deleteImage, and the bill is then
 * given a status with updateImageStatus or a viewing URL with getImageUrl. Each call treats
 * errcode "0000" as success and turns any other code, or any transport failure, into a
 * KDBizException.
 */
package yrpg.fi.em.common.imagesys;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

import yrpg.fi.em.common.imagesys.bo.ImageSystemBody;
import yrpg.fi.em.common.imagesys.bo.ScanOutsideFile;

public class ImageSystem {

    /**
     * Read once from the system property yrpg.imagesys.home when the class is initialized, and
     * prefixed to every endpoint path, so changing the property later has no effect on this class.
     */
    private static String IMAGE_SYSTEM_UAT= System.getProperty("yrpg.imagesys.home");

    /**
     * function :获取影像系统token
     */
    public static String getToken() {
        String loginUrl = IMAGE_SYSTEM_UAT + "/archivebase/scan/login/token";
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=utf-8");
        // The login body is a fixed JSON literal with nothing taken from the caller, so every call
        // sends the same credentials and timestamp.
        String postString = "{\n" +
                "\"clientId\": \"<CLIENT_ID>\",\n" +
                "\"sign\": \"<SIGN>\",\n" +
                "\"timestamp\": 1723631171,\n" +
                "\"fphoneNumber\": \"10000000000\",\n" +
                "\"ftaxNo\": \"123456789012345\",\n" +
                "\"language\": \" zh-CN\",\n" +
                "\"fsource\": \"99\"\n" +
                "}";
        String responseStr = "";
        String errorCode = "";
        String token = "";
        try {
            //1、获取token
            responseStr = HttpClientUtils.postjson(loginUrl, header, postString, 20000, 40000);

        } catch (Exception e) {
            throw new KDBizException("获取影像系统token异常,错误原因:" + e.getMessage());
        }

        // An empty response skips parsing and returns the empty token, not an exception. A missing
        // errcode reads as null, which fails the "0000" test and throws.
        if (StringUtils.isNotEmpty(responseStr)) {
            JSONObject jsonObject = JSONObject.parseObject(responseStr);
            errorCode = jsonObject.getString("errcode");
            if (!"0000".equals(errorCode)) {
                throw new KDBizException("获取影像系统token异常,错误代码:" + errorCode);
            }
            // The token is read from data.accessToken.
            token = jsonObject.getJSONObject("data").getString("accessToken");
        }
        return token;
    }


    /**
     * 上传影像系统
     */
    public static String uploadImage(String token, File file) {
        // The token is concatenated into the query string as given, without URL encoding.
        String requestUrl = IMAGE_SYSTEM_UAT + "/imgsys/bill/outside/file/upload?access_token=" + token;
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "multipart/form-data;charset=utf-8");
        String errorCode = "";
        String fileId = "";
        Map<String, Object> map = new HashMap<>();

        // Hutool's HttpUtil.post sends a map that holds a File value as a multipart form, with
        // file and hashType as form fields.
        map.put("file", file);
        map.put("hashType", 2);
        String responseStr = "";
        try {
            responseStr = HttpUtil.post(requestUrl,map);

        } catch (Exception e) {
            throw new KDBizException("上传影像系统异常,错误原因:" + e.getMessage());
        } finally {
            // 删除文件
            if (file.exists() && file.isFile()) {
                // The finally block deletes the local file whether the upload succeeded, failed in
                // transport or later returns an error code, so the caller hands over the file and
                // must not use it after this call.
                file.delete();
            }
        }
        // Parsing runs only after the file is gone, so a non-"0000" errcode cannot be retried with
        // the same File object.
        JSONObject jsonObject = JSONObject.parseObject(responseStr);
        errorCode = jsonObject.getString("errcode");
        if ("0000".equals(errorCode)) {
            fileId = jsonObject.getJSONObject("data").getString("fileId");
            return fileId;
        } else {
            throw new KDBizException("上传影像系统异常,错误代码:" + errorCode);
        }
    }

    /**
     * 通过url上传影像系统
     */
    public static String uploadImage(String token, String url, String fileName) {
        String requestUrl = IMAGE_SYSTEM_UAT + "/imgsys/bill/outside/file/uploadByUrl?access_token=" + token;
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json; charset=utf-8");
        // Passing true makes fastjson keep insertion order, so the keys are serialized as url,
        // hashType, fileName.
        JSONObject body = new JSONObject(true);
        body.put("url", url);
        body.put("hashType", 2);
        body.put("fileName", fileName);
        String postString = body.toJSONString();

        String responseStr = "";
        String errorCode = "";
        String fileId = "";
        try {
            // Only the URL string goes in the request; no file bytes are sent from this process.
            responseStr = HttpClientUtils.postjson(requestUrl, header, postString, 20000, 40000);
        } catch (Exception e) {
            throw new KDBizException("上传影像系统异常,错误原因:" + e.getMessage());
        }
        JSONObject jsonObject = JSONObject.parseObject(responseStr);
        errorCode = jsonObject.getString("errcode");
        // On success data.fileId is returned, the same shape as the byte upload.
        if ("0000".equals(errorCode)) {
            fileId = jsonObject.getJSONObject("data").getString("fileId");
            return fileId;
        } else {
            throw new KDBizException("上传影像系统异常,错误代码:" + errorCode);
        }
    }

    /**
     * function 绑定单据影像
     * @param billNo  单据编号
     */
    public static String bandingBill(String token, String billNo, List<ScanOutsideFile> scanOutsideFileList){
        String requestUrl = IMAGE_SYSTEM_UAT + "/imgsys/bill/outside/scanbill/add?access_token=" + token;
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=utf-8");
        ImageSystemBody imageSystemBody = new ImageSystemBody();
        imageSystemBody.setFscanBillNo(billNo);
        imageSystemBody.setScanOutsideFileVoList(scanOutsideFileList);
        // Only the bill number and file list are set on the body; fastjson leaves null fields out
        // by default, so the other ImageSystemBody fields do not appear in the JSON.
        String postString = JSON.toJSONString(imageSystemBody);
        String responseStr = "";
        String errorCode = "";
        try {
            responseStr = HttpClientUtils.postjson(requestUrl, header, postString, 20000, 40000);
        } catch (Exception e) {
            throw new KDBizException("绑定影像系统异常,错误原因:" + e.getMessage());
        }
        JSONObject jsonObject = JSONObject.parseObject(responseStr);
        errorCode = jsonObject.getString("errcode");
        // On success the method returns "0000" itself, so the return value says no more than the
        // absence of an exception.
        if ("0000".equals(errorCode)) {
            return errorCode;
        } else {
            throw new KDBizException("绑定影像系统异常,错误代码:" + errorCode);
        }
    }

    /**
     * function 获取单据影像
     * @param billNo  单据编号
     * @return fscanType为2的影像文件ids
     */
    public static List<String> getInfo(String token, String billNo){
        String requestUrl = IMAGE_SYSTEM_UAT + "/imgsys/bill/outside/scanbill/getInfo?access_token=" + token;
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=utf-8");
        JSONObject body = new JSONObject(true);
        // The request body is an ordered object with the single key fscanBillNo.
        body.put("fscanBillNo", billNo);
        String postString = body.toJSONString();
        String responseStr = "";
        String errorCode = "";
        try {
            responseStr = HttpClientUtils.postjson(requestUrl, header, postString, 20000, 40000);
        } catch (Exception e) {
            throw new KDBizException("删除影像系统异常,错误原因:" + e.getMessage());
        }
        JSONObject jsonObject = JSONObject.parseObject(responseStr);
        errorCode = jsonObject.getString("errcode");
        if ("0000".equals(errorCode)) {
            List<String> fileIds = new ArrayList<>();
            JSONObject data = jsonObject.getJSONObject("data");
            JSONArray scanOutsideFileVoList = data.getJSONArray("scanOutsideFileVoList");
            // If the server sends an empty scanOutsideFileVoList, the loop does not run and an
            // empty list is returned.
            for (Object o : scanOutsideFileVoList) {
                JSONObject scanOutsideFile = JSON.parseObject(o.toString());
                // fscanType is read through toString and Integer.parseInt, so both 2 and "2"
                // match. For example, entries with fscanType 2, 1 and "2" give two ids, and the
                // entry with 1 is skipped.
                if (Integer.parseInt(scanOutsideFile.get("fscanType").toString()) == 2) {
                    fileIds.add(scanOutsideFile.get("fileId").toString());
                }
            }
            return fileIds;
        } else {
            throw new KDBizException("删除影像系统异常,错误代码:" + errorCode);
        }
    }


    /**
     * function 删除单据影像
     * @param billNo  单据编号
     * @param fileIds  影像文件ids
     * @return String
     */
    public static String deleteImage(String token, String billNo, List<String> fileIds){
        String requestUrl = IMAGE_SYSTEM_UAT + "/imgsys/bill/outside/scanbill/delete?access_token=" + token;
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=utf-8");
        ImageSystemBody imageSystemBody = new ImageSystemBody();
        imageSystemBody.setFscanBillNo(billNo);
        // Only the bill number and the ids to remove are set on the body; all other fields stay
        // null and are omitted.
        imageSystemBody.setFileIds(fileIds);
        String postString = JSON.toJSONString(imageSystemBody);
        String responseStr = "";
        String errorCode = "";
        try {
            responseStr = HttpClientUtils.postjson(requestUrl, header, postString, 20000, 40000);
        } catch (Exception e) {
            throw new KDBizException("删除影像系统异常,错误原因:" + e.getMessage());
        }
        JSONObject jsonObject = JSONObject.parseObject(responseStr);
        errorCode = jsonObject.getString("errcode");
        if ("0000".equals(errorCode)) {
            return errorCode;
        } else {
            throw new KDBizException("删除影像系统异常,错误代码:" + errorCode);
        }
    }

    /**
     * function 更改影像状态
     * @param billNo  单据编号
     * @param fscanStatus  影像状态
     * @param rejectReason  驳回原因
     * @return String
     */
    public static String updateImageStatus(String token, String billNo, Integer fscanStatus,String rejectReason){
        String requestUrl = IMAGE_SYSTEM_UAT + "/imgsys/bill/outside/scanbill/updateStatus?access_token=" + token;
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=utf-8");
        ImageSystemBody imageSystemBody = new ImageSystemBody();
        imageSystemBody.setFscanBillNo(billNo);
        // The status and reject reason are set next to the bill number; a null rejectReason is
        // left out of the JSON.
        imageSystemBody.setFscanStatus(fscanStatus);
        imageSystemBody.setRejectReason(rejectReason);
        String postString = JSON.toJSONString(imageSystemBody);
        String responseStr = "";
        String errorCode = "";
        try {
            responseStr = HttpClientUtils.postjson(requestUrl, header, postString, 20000, 40000);
        } catch (Exception e) {
            throw new KDBizException("更改影像状态异常,错误原因:" + e.getMessage());
        }
        JSONObject jsonObject = JSONObject.parseObject(responseStr);
        errorCode = jsonObject.getString("errcode");
        if ("0000".equals(errorCode)) {
            return errorCode;
        } else {
            throw new KDBizException("更改影像状态异常,错误代码:" + errorCode);
        }
    }

    /**
     * function 影像系统访问地址
     * @param billNos  单据编号
     * @return String
     */
    public static String getImageUrl(String token, List<String> billNos){
        String requestUrl = IMAGE_SYSTEM_UAT + "/imgsys/bill/outside/scanbill/getUrl?access_token=" + token;
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=utf-8");
        // A null or empty list is rejected before any request is made, which also guarantees at
        // least one comma below.
        if (billNos==null || billNos.size() == 0){
            throw new KDBizException("请填入正确的单据编号！");
        }
        StringBuffer billNosString = new StringBuffer();
        for (String billNo : billNos) {
            billNosString.append(billNo).append(",");
        }
        // The loop leaves a trailing comma that substring cuts off: ["A","B"] builds "A,B," and
        // becomes "A,B".
        String joinedBillNos = billNosString.substring(0, billNosString.length() - 1);
        // JSON.toJSONString quotes and escapes the joined string, so "A,B" is inserted as
        // "\"A,B\"". The other options are fixed: fetchSource null, rescan and remark false, edit
        // true.
        String postString = "{\n" +
                "    \"scanBillNo\":"+JSON.toJSONString(joinedBillNos)+",\n" +
                "    \"fetchSource\":null,\n" +
                "    \"isAllowRescan\": false,\n" +
                "    \"isAllowEdit\": true,\n" +
                "    \"isAllowRemark\": false\n" +
                "}";
        String responseStr = "";
        String errorCode = "";
        String url = "";
        try {
            responseStr = HttpClientUtils.postjson(requestUrl, header, postString, 20000, 40000);
        } catch (Exception e) {
            throw new KDBizException("更改影像状态异常,错误原因:" + e.getMessage());
        }
        JSONObject jsonObject = JSONObject.parseObject(responseStr);
        errorCode = jsonObject.getString("errcode");
        if ("0000".equals(errorCode)) {
            // The viewing address comes from data.url and is returned as is.
            url = jsonObject.getJSONObject("data").getString("url");
            return url;
        } else {
            throw new KDBizException("更改影像状态异常,错误代码:" + errorCode);
        }
    }
}
