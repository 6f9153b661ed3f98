/*
 * Scheduled task that sends every cost center to the same remote endpoint as the push task, but as
 * an HTTP PUT, and logs each call. execute gets one token from login, then for each record builds
 * a JSON body and sends it with the token in both the URL and a Bearer header. It records the
 * result through saveApiLog, and on failure also through saveDetailApiLog, which reuses the header
 * row's id as its own. The settings come from the same yrpg.fi.em.slhly.url system properties.
 */
package yrpg.fi.em.plugin.task;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.common.codec.Base64;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * @Description: 定时任务，更新成本中心到汇联易
 */
public class UpdateCenterHlyTask extends AbstractTask implements Plugin {

    /**
     * Neither argument is read. One token from login serves the whole run. Any exception from
     * login or the query stops the run. RestTemplate throws on 4xx and 5xx statuses by default;
     * such a failure or a timeout in exchange is logged for its record and the loop goes on.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        //获取认证Token
        String token = login();
        //更新接口地址
        String centerUrl = System.getProperty("yrpg.fi.em.slhly.url") + "api/open/costCenterItem?access_token=" + token;
        //获取成本中心
        QFilter[] filters = new QFilter[]{};
        // With no filters, every cost center is selected. Only number, name and enable reach the
        // request body.
        DynamicObjectCollection costcenters = QueryServiceHelper.query("bos_costcenter","id,name,number,enable",filters);
        for(DynamicObject costcenter : costcenters){
            //调用更新接口
            int MAX_TIME_OUT = 120000;
            // Each record gets its own factory and template, with a 120000 ms limit on pool wait,
            // connect and read.
            HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
            httpRequestFactory.setConnectionRequestTimeout(MAX_TIME_OUT);
            httpRequestFactory.setConnectTimeout(MAX_TIME_OUT);
            httpRequestFactory.setReadTimeout(MAX_TIME_OUT);
            RestTemplate restTemplate = new RestTemplate();
            restTemplate.setRequestFactory(httpRequestFactory);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code",costcenter.getString("number"));
            jsonObject.put("name",costcenter.getString("name"));
            // An enable value of 1 maps to true; anything else maps to false.
            jsonObject.put("enabled",costcenter.getInt("enable") == 1 ? true : false);
            jsonObject.put("costCenterCode","PROJECT");
            HttpHeaders httpHeaders = new HttpHeaders();
            //header参数
            httpHeaders.set("Authorization", "Bearer  ".concat(token));
            httpHeaders.set("Content-Type","application/json");
            HttpEntity httpEntity = new HttpEntity(jsonObject.toJSONString(),httpHeaders);
            // The body, URL and headers match the push task; the only difference is the PUT
            // method.
            String respone = null;
            String failure = null;
            try {
                ResponseEntity<String> exchange = restTemplate.exchange(centerUrl, HttpMethod.PUT, httpEntity, String.class);
                respone = exchange.getBody();
            } catch (RestClientException e) {
                // 错误状态或超时只记这一条的失败日志，其余成本中心照常推送
                failure = "调用汇联易成本中心接口异常！" + e.getMessage();
            }
            DBServiceHelper.genGlobalLongId();
            Map<String, Object> logMap = new HashMap<>();
            logMap.put("opname", "定时任务更新成本中心到汇联易");
            logMap.put("thirdappname", "汇联易");
            // 日志中不记录access_token
            logMap.put("opdesc", centerUrl.substring(0, centerUrl.indexOf("?access_token=")));
            logMap.put("request", jsonObject.toJSONString());
            logMap.put("status", "true");
            logMap.put("username", "demo_user");
            if(failure != null){
                logMap.put("status", "false");
                logMap.put("response", failure);
                saveDetailApiLog(logMap,saveApiLog(logMap));
                continue;
            }
            // An empty or null body is logged as a failure.
            if(!StringUtils.isEmpty(respone)){
                JSONObject responseJSON = null;
                try {
                    // If the body is not valid JSON, the raw text is stored as the response and
                    // written to both tables. continue avoids reading errorCode from a null
                    // object.
                    responseJSON = JSONObject.parseObject(respone);
                } catch (Exception e) {
                    logMap.put("status", "false");
                    logMap.put("response", respone);
                    saveDetailApiLog(logMap,saveApiLog(logMap));
                    continue;
                }
                // errorCode "0000" is the only success value. The success message text is the same
                // one the push task uses.
                if("0000".equals(responseJSON.getString("errorCode"))){
                    logMap.put("response", "推送成本中心至汇联易成功！");
                    saveApiLog(logMap);
                }else{
                    logMap.put("status", "false");
                    logMap.put("response", "调用汇联易成本中心接口返回异常！错误信息是" + responseJSON.getString("message"));
                    // Calling saveApiLog first yields the id that the detail row is saved under.
                    saveDetailApiLog(logMap,saveApiLog(logMap));
                }
            }else{
                logMap.put("status", "false");
                logMap.put("response", "接口返回值为空" );
                saveDetailApiLog(logMap,saveApiLog(logMap));
            }
        }
    }

    /**
     * @Description 汇联易登录，获取access_token
     */
    public static String login(){
        //获取token地址
        String tokenUrl = System.getProperty("yrpg.fi.em.slhly.url") + "oauth/token";

        // A missing client id or secret makes concat throw NullPointerException before the token
        // request is sent.
        String clientId = System.getProperty("yrpg.fi.em.slhly.url.clientId");
        String securet = System.getProperty("yrpg.fi.em.slhly.url.securet");

        int MAX_TIME_OUT = 120000;
        HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
        httpRequestFactory.setConnectionRequestTimeout(MAX_TIME_OUT);
        httpRequestFactory.setConnectTimeout(MAX_TIME_OUT);
        httpRequestFactory.setReadTimeout(MAX_TIME_OUT);
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setRequestFactory(httpRequestFactory);
        HttpHeaders httpHeaders = new HttpHeaders();
        // For example, id "a" and secret "b" join to "a:b", which encodes to YTpi in the Basic
        // header.
        String authStr = clientId.concat(":").concat(securet);
        String authStrEnc = new String(Base64.encodeBase64(authStr.getBytes()));
        httpHeaders.set("Authorization", "Basic ".concat(authStrEnc));
        MultiValueMap<String, String> formData = new LinkedMultiValueMap<>();
        formData.add("grant_type", "client_credentials");
        formData.add("scope", "write");
        HttpEntity httpEntity = new HttpEntity(formData, httpHeaders);
        ResponseEntity<String> exchange = restTemplate.exchange(tokenUrl, HttpMethod.POST, httpEntity, String.class);
        // A non-JSON body throws here; a missing access_token field returns null.
        JSONObject responseJson = JSONObject.parseObject(exchange.getBody());
        return responseJson.getString("access_token");
    }
    /**
     * 新增接口调用日志明细
     */
    public static void saveDetailApiLog(Map<String, Object> logMap, long pk) {
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("openapi_log_detail");
        result.set("username", logMap.get("username"));
        result.set("opdate", new Date());
        // toString is called unguarded, so the map must contain request and response. Full text is
        // stored in the detail row.
        result.set("reqpara_tag", (logMap.get("request").toString()));
        result.set("resppara_tag", (logMap.get("response").toString()));
        // The caller's pk is used as the id, so the detail row matches its openapi_log_data row.
        result.set("id", pk);
        SaveServiceHelper.save(new DynamicObject[]{result});
    }

    /**
     * 新增接口调用日志，返回日志主键
     */
    public static long saveApiLog(Map<String, Object> logMap) {
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
        // The primary key is assigned before saving, and it is the value returned at the end.
        ORM.create().setPrimaryKey(result);
        result.set("opname", logMap.get("opname"));
        result.set("opdesc", logMap.get("opdesc"));
        // 只取2000个字符
        if(logMap.get("request") != null){
            // Values over 2000 characters keep only the first 2000; null is stored as an empty
            // string.
            result.set("request", logMap.get("request").toString().length() > 2000 ? logMap.get("request").toString().substring(0, 2000) : logMap.get("request"));
        }else{
            result.set("request", "");
        }

        if(logMap.get("response") != null){
            result.set("response", logMap.get("response").toString().length() >2000 ? logMap.get("response").toString().substring(0, 2000) : logMap.get("response"));
        }else{
            result.set("response", "");
        }

        result.set("opdate", new Date());
        result.set("username", logMap.get("username"));
        result.set("thirdappname", logMap.get("thirdappname"));
        result.set("status", logMap.get("status"));
        SaveServiceHelper.save(new DynamicObject[]{result});
        // Returns the key assigned above, which failure paths pass to saveDetailApiLog.
        return result.getLong("id");
    }
}
