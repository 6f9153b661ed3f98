/*
 * Scheduled task that sends every cost center to a remote HTTP service with one POST per record,
 * and logs each call. execute calls login once to get an access token through a client-credentials
 * form post with Basic auth, then uses that token both in the query string and as a Bearer header
 * for every push. Each outcome goes through saveApiLog, which creates an openapi_log_data row and
 * returns its id. On failure paths, saveDetailApiLog then writes an openapi_log_detail row under
 * that same id, so saveApiLog must run first. The base URL and credentials come from JVM system
 * properties.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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
 * @Description: 定时任务，推送成本中心到汇联易
 */
public class PushCenterToHlyTask extends AbstractTask implements Plugin {

    public static final Log log = LogFactory.getLog(PushCenterToHlyTask.class);

    /**
     * The request context and parameter map are not read. Because login runs before the loop, all
     * records share one token. An exception from login or from the query ends the run without
     * writing a log row. RestTemplate's default error handler throws on 4xx and 5xx statuses; such
     * a failure or a timeout in exchange is logged for its record and the loop goes on.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        //获取认证Token
        String token = login();
        //推送接口地址
        String centerUrl = System.getProperty("yrpg.fi.em.slhly.url") + "api/open/costCenterItem?access_token=" + token;
        //获取成本中心
        QFilter[] filters = new QFilter[]{};
        // An empty filter array places no condition on the query, so every cost center is read.
        // The id column is selected but is not sent.
        DynamicObjectCollection costcenters = QueryServiceHelper.query("bos_costcenter","id,name,number,enable",filters);
        for(DynamicObject costcenter : costcenters){
            //调用推送接口
            int MAX_TIME_OUT = 120000;
            // A new request factory and RestTemplate are built for each record. Each has 120000 ms
            // (two minutes) as its pool wait, connect and read timeout.
            HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
            httpRequestFactory.setConnectionRequestTimeout(MAX_TIME_OUT);
            httpRequestFactory.setConnectTimeout(MAX_TIME_OUT);
            httpRequestFactory.setReadTimeout(MAX_TIME_OUT);
            RestTemplate restTemplate = new RestTemplate();
            restTemplate.setRequestFactory(httpRequestFactory);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code",costcenter.getString("number"));
            jsonObject.put("name",costcenter.getString("name"));
            // Only an enable value of 1 sends true; 0 or any other value sends false.
            jsonObject.put("enabled",costcenter.getInt("enable") == 1 ? true : false);
            // Every record is sent with the same constant costCenterCode.
            jsonObject.put("costCenterCode","PROJECT");
            HttpHeaders httpHeaders = new HttpHeaders();
            //header参数
            httpHeaders.set("Authorization", "Bearer  ".concat(token));
            httpHeaders.set("Content-Type","application/json");
            // The body is the JSON text of the four fields, for example
            // {"code":"CC01","name":"Sales","enabled":true,"costCenterCode":"PROJECT"}.
            HttpEntity httpEntity = new HttpEntity(jsonObject.toJSONString(),httpHeaders);
            String respone = null;
            String failure = null;
            try {
                ResponseEntity<String> exchange = restTemplate.exchange(centerUrl, HttpMethod.POST, httpEntity, String.class);
                respone = exchange.getBody();
            } catch (RestClientException e) {
                // 错误状态或超时只记这一条的失败日志，其余成本中心照常推送
                failure = "调用汇联易成本中心接口异常！" + e.getMessage();
            }
            DBServiceHelper.genGlobalLongId();
            Map<String, Object> logMap = new HashMap<>();
            logMap.put("opname", "定时任务推送成本中心到汇联易");
            logMap.put("thirdappname", "汇联易");
            // 日志中不记录access_token
            logMap.put("opdesc", centerUrl.substring(0, centerUrl.indexOf("?access_token=")));
            logMap.put("request", jsonObject.toJSONString());
            // status starts as "true" and changes to "false" only in the four failure branches
            // below.
            logMap.put("status", "true");
            logMap.put("username", "demo_user");
            if(failure != null){
                logMap.put("status", "false");
                logMap.put("response", failure);
                saveDetailApiLog(logMap,saveApiLog(logMap));
                continue;
            }
            // There are four outcomes: an empty body, an unparsable body, errorCode "0000", and
            // any other errorCode. Only the third counts as success.
            if(!StringUtils.isEmpty(respone)){
                JSONObject responseJSON = null;
                try {
                    // If parsing throws, the raw body is logged as the response. The continue then
                    // skips the errorCode check, which would otherwise run on a null object.
                    responseJSON = JSONObject.parseObject(respone);
                } catch (Exception e) {
                    logMap.put("status", "false");
                    logMap.put("response", respone);
                    saveDetailApiLog(logMap,saveApiLog(logMap));
                    continue;
                }
                // On success only the header row is written, with a fixed message and no detail
                // row.
                if("0000".equals(responseJSON.getString("errorCode"))){
                    logMap.put("response", "推送成本中心至汇联易成功！");
                    saveApiLog(logMap);
                }else{
                    logMap.put("status", "false");
                    // The service's own message field is appended so the log shows why the remote
                    // side refused.
                    logMap.put("response", "调用汇联易成本中心接口返回异常！错误信息是" + responseJSON.getString("message"));
                    // saveApiLog is evaluated first, and its returned id becomes the detail row's
                    // id, which links the two rows.
                    saveDetailApiLog(logMap,saveApiLog(logMap));
                }
            }else{
                // A null or empty body counts as a failure even though the HTTP exchange itself
                // did not throw.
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

        // If either property is missing, the concat below throws NullPointerException before any
        // request is made.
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
        // The Basic credential is Base64 of "id:secret". For id "a" and secret "b" the string is
        // "a:b", which encodes to YTpi. getBytes uses the platform default charset.
        String authStr = clientId.concat(":").concat(securet);
        String authStrEnc = new String(Base64.encodeBase64(authStr.getBytes()));
        httpHeaders.set("Authorization", "Basic ".concat(authStrEnc));
        // RestTemplate sends a MultiValueMap body as a form-urlencoded post.
        MultiValueMap<String, String> formData = new LinkedMultiValueMap<>();
        formData.add("grant_type", "client_credentials");
        formData.add("scope", "write");
        HttpEntity httpEntity = new HttpEntity(formData, httpHeaders);
        ResponseEntity<String> exchange = restTemplate.exchange(tokenUrl, HttpMethod.POST, httpEntity, String.class);
        // A body that is not JSON makes parseObject throw. A JSON body without an access_token
        // field makes this method return null.
        JSONObject responseJson = JSONObject.parseObject(exchange.getBody());
        return responseJson.getString("access_token");
    }
    /**
     * 新增接口调用日志明细
     */
    public static void saveDetailApiLog(Map<String, Object> logMap, long pk) {
        // The detail row keeps the full request and response text without truncation. The map must
        // hold non-null request and response entries, because toString is called on both.
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("openapi_log_detail");
        result.set("username", logMap.get("username"));
        result.set("opdate", new Date());
        result.set("reqpara_tag", (logMap.get("request").toString()));
        result.set("resppara_tag", (logMap.get("response").toString()));
        // The id is not generated here. It is the caller's header-row key, so both tables share
        // it.
        result.set("id", pk);
        SaveServiceHelper.save(new DynamicObject[]{result});
    }

    /**
     * 新增接口调用日志，返回日志主键
     */
    public static long saveApiLog(Map<String, Object> logMap) {
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
        // The key is assigned before saving so that the same value can be read back and returned
        // at the end.
        ORM.create().setPrimaryKey(result);
        result.set("opname", logMap.get("opname"));
        result.set("opdesc", logMap.get("opdesc"));
        // 只取2000个字符
        if(logMap.get("request") != null){
            // Text longer than 2000 characters is cut to the first 2000. A 2500-character request
            // keeps characters 0 to 1999, a 2000-character one is stored whole, and a missing
            // entry becomes an empty string.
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
        // Returns the key set by setPrimaryKey. Failure paths pass it on to saveDetailApiLog.
        return result.getLong("id");
    }
}
