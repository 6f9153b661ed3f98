/*
 * Opens the meeting system's page for the bill's source meeting. On the button click it reads the
 * source-system bill number as the meeting id and fetches an access token through MeetingApiUtil.
 * getUrl then builds an encoded, signed request carrying that id and the applier's number, posts
 * it, logs the exchange with the token masked, and returns the parsed reply. The pc_url in that
 * reply is opened in the browser, and a missing meeting id or a non-zero reply code raises a
 * KDBizException instead.
 */
package yrpg.fi.em.plugin.form;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

import org.json.JSONObject;

import yrpg.fi.em.plugin.utils.MeetingApiUtil;

public class MeetingFormPlugin extends AbstractBillPlugIn implements Plugin {

    /**
     * Client id, base URL and sign key are static, so their system properties are read once, when
     * the class loads.
     */
    private static final String client_id = System.getProperty("yrpg.fi.em.meetingclient_id");
    private static final String URL = System.getProperty("yrpg.fi.em.meetingurl");
    private static final String sign_key = System.getProperty("yrpg.fi.em.meetingsign_key");
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("yrpg_baritemap1".equals(itemKey)) {
            String meetingID = (String) this.getModel().getValue("yrpg_sourcesys_billno");
            // A null id passes the equals check and is caught by the null check, so both cases
            // give the same message.
            if("".equals(meetingID)||meetingID == null){
                throw new KDBizException("来源系统单据号为空！");
            }

            JSONObject tokenResult = MeetingApiUtil.getToken();
            // The code is compared as text, so a numeric 0 and a string "0" are both accepted.
            if (!"0".equals(tokenResult.get("code").toString())) {
                throw new KDBizException("获取会议系统token失败！请联系管理员。");
            }
            String token = tokenResult.getJSONObject("data").getString("access_token");
            DynamicObject applier = (DynamicObject) this.getModel().getValue("applier");
            // The applier's number is sent as the employee code the meeting system logs in.
            JSONObject resultObject = getUrl(token, meetingID,applier.getString("number"));
            System.out.println(resultObject);
            if (!"0".equals(resultObject.get("code").toString())) {
                throw new KDBizException("获取会议系统url失败！请联系管理员。\n错误信息："+resultObject.getString("message"));
            }
            String url = resultObject.getJSONObject("data").getString("pc_url");
            this.getView().openUrl(url);




        }
    }

    /**
     * Nests user_info and redirect_params under one object, serialises it and passes the string
     * through MeetingApiUtil.convertHexadecimal; the body carries only that result, under "data".
     */
    private static JSONObject buildBody(String meetingID, String personNumber) {
        JSONObject body = new JSONObject();
        JSONObject dataObject = new JSONObject();
        JSONObject user_info = new JSONObject();
        user_info.put("employee_code", personNumber);
        JSONObject redirect_params = new JSONObject();
        redirect_params.put("meeting_id", meetingID);

        dataObject.put("user_info", user_info);
        dataObject.put("redirect_type", "event_detail");
        dataObject.put("redirect_params", redirect_params);
        String data = MeetingApiUtil.convertHexadecimal(dataObject.toString());
        body.put("data", data);
        return body;
    }

    private static JSONObject getUrl(String token, String meetingID,String personNumber) {
        String url = URL + "/api/user/auto-login/url";
        Date now = new Date();
        // The timestamp is in whole seconds, so 12,345 ms becomes "12". The same string must go
        // into both the header and the signature.
        String time =String.valueOf(now.getTime()/1000);

        // 请求头
        Map<String, String> header = new HashMap<String, String>();
        header.put("Accept", "application/vnd.hotelgg.v1+json");
        header.put("Content-Type", "application/json");
        header.put("client-id", client_id);
        header.put("timestamp", time);
        header.put("Authorization", token);

        // 请求体
        JSONObject body = buildBody(meetingID,personNumber);
        // 签名,待签名字符串=data+sign_key+timestamp
        String data = body.getString("data");
        // The signature is taken over the encoded data, the sign key and the timestamp
        // concatenated in that order, so any change to the body or the time needs a new signature.
        String sign = MeetingApiUtil.getMD5Hash(data+sign_key+time);
        header.put("sign", sign);
        String result = MeetingApiUtil.getHttp(body.toString(), url, header);
        // 日志中不记录访问令牌
        Map<String, String> logHeader = new HashMap<String, String>(header);
        logHeader.put("Authorization", "******");
        Map<String, Object> logMap = new HashMap<>();
        logMap.put("opname", "MeetingGetUrl");
        logMap.put("opdesc", url);
        logMap.put("request","Head:\n"+logHeader.toString()+"\nBody:\n"+body.toString());
        // new JSONObject throws if the reply is not a JSON object, and that happens before the log
        // is saved.
        logMap.put("response", new JSONObject(result).toString());
        logMap.put("thirdappname","会议系统");
        // The call succeeded only when the meeting system answers code 0.
        logMap.put("status", String.valueOf("0".equals(new JSONObject(result).optString("code"))));
        logMap.put("username", UserServiceHelper.getCurrentUserId());
        MeetingApiUtil.saveApiLog(logMap);
        return new JSONObject(result);
    }
}
