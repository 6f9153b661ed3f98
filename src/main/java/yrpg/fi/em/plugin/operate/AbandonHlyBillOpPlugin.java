/*
 * Invalidates travel requests on a remote travel service before an operation's transaction runs,
 * for both travel request bills and travel reimbursement bills. initialize records the bill entity
 * name. onPreparePropertys uses that name to load the fields each path reads, and
 * beforeExecuteOperationTransaction uses it to pick one of two sync methods. Both sync methods
 * call httpPost, which logs in for a token and posts an invalid call for each request bill whose
 * platform is A. They write summary and detail API log rows, push to a middleware URL on a
 * closebill operation, and then advance and save the request's yrpg_hlyserial counter.
 */
package yrpg.fi.em.plugin.operate;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.common.codec.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import yrpg.fi.em.plugin.utils.SignatureCryptUtil;

/**
 * Every hook after initialize branches on entityNumber, so initialize must run first for the other
 * hooks to pick a path.
 */
public class AbandonHlyBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    /**
     * Set by initialize only when the entity type is a BillEntityType, from the type's name.
     */
    private String entityNumber;
    private String operateKey;
    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        MainEntityType billEntityType = this.billEntityType;
        BillEntityType mainType = null;
        if (billEntityType instanceof BillEntityType) {
            mainType = (BillEntityType) billEntityType;
        }
        if (mainType != null) {
            // For the handled bills this is er_tripreqbill or er_tripreimbursebill. Any other name
            // makes beforeExecuteOperationTransaction skip both sync methods.
            this.entityNumber = mainType.getName();
        }
    }
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // yrpg_hlyserial is registered for every entity because both sync paths read it and write
        // it back. The operation's data entities carry the fields registered here, so a field read
        // later in these hooks must be added.
        e.getFieldKeys().add("yrpg_hlyserial");
        if (entityNumber.equals("er_tripreimbursebill") ) {//差旅报销单
            // The reimbursement path reads this number from the first write-off row to find the
            // travel request it voids.
            e.getFieldKeys().add("writeoffapply.applybillno");//核销的申请单号
        }
        if (entityNumber.equals("er_tripreqbill") ) {//出差申请单
            // The request path reads the platform through the yrpg_bgtype reference and sends
            // billno as the business code.
            e.getFieldKeys().add("yrpg_bgtype.yrpg_platform");//申请单字段-订票平台
            e.getFieldKeys().add("billno");
        }
    }
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Dispatches on the name stored by initialize. Other entities pass through with no remote
        // call and no save.
        if (entityNumber.equals("er_tripreqbill") ) {//出差申请单
            abandReqBillSync(e);
        } else if (entityNumber.equals("er_tripreimbursebill")) {//差旅报销单
            abandReimBurseSync(e);
        }
    }

    /**
     * Works on the operation's own bills. Each bill whose platform is A gets one invalid call, one
     * or more log rows and an incremented yrpg_hlyserial. All bills are saved at the end, whatever
     * the remote replies were.
     */
    private void abandReqBillSync(BeforeOperationArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // The current user's number is sent as employeeID, and the user's name goes into every log
        // row this method writes.
        DynamicObject userinfo = BusinessDataServiceHelper.loadSingle(Long.valueOf(currentUserId), "bos_user");
        String usernumber = userinfo.getString("number");
        String name = userinfo.getString("name");
        for (DynamicObject bill : bills) {
            //判断是否走汇联易校验
            if ("A".equals(bill.getString("yrpg_bgtype.yrpg_platform"))){
                String businessCode  = bill.getString("billno");
                int hlyserial = bill.getInt("yrpg_hlyserial");
                JSONObject params = new JSONObject();
                // Example: billno TR001 with serial 0 sends TR001, and with serial 2 sends
                // TR001_2. The serial is advanced after every call, so the next call on the same
                // bill sends the next suffix.
                if (hlyserial == 0) {
                    params.put("businessCode", businessCode);
                }else {
                    params.put("businessCode", businessCode + "_" + String.valueOf(hlyserial));
                }
                params.put("employeeID", usernumber);
                // postBody is captured before status is added for the middleware, so this log row
                // shows only businessCode and employeeID.
                String postBody = params.toJSONString();
                // httpPost logs in again on every call, so three qualifying bills mean three token
                // requests plus three invalid calls.
                String response = httpPost(params);
                Map<String,Object> logMap = new HashMap<>();
                logMap.put("opname","废弃汇联易出差申请单");
                logMap.put("thirdappname","汇联易");
                logMap.put("request",postBody);
                logMap.put("status","true");
                logMap.put("username",name);
                // An empty or null reply is handled in the else branch below, which writes a
                // failure summary row and a detail row.
                if (!StringUtils.isEmpty(response)) {
                    JSONObject responseJSON = null;
                    try {
                         responseJSON = JSONObject.parseObject(response);
                    } catch (Exception parseEx) {
                        logMap.put("status","false");
                        logMap.put("response",response);
                        long id = saveApiLog(logMap);
                        saveDetailApiLog(logMap,id);
                    }
                    // Only errorCode 0000 takes the success branch. Any other code logs the remote
                    // message field as the response. A reply that is not JSON was logged above.
                    String errorCode = responseJSON == null ? null : responseJSON.getString("errorCode");
                    if (responseJSON != null && !errorCode.equals("0000")) {
                        logMap.put("status","false");
                        logMap.put("request",postBody);
                        logMap.put("opname","废弃汇联易出差申请单");
                        logMap.put("response","废弃汇联易出差申请单,详细原因:" +responseJSON.getString("message") );
                        long id = saveApiLog(logMap);
                        saveDetailApiLog(logMap,id);
                    }else if (responseJSON != null) {
                        logMap.put("response","废弃汇联易出差申请单成功！");
                        // Success writes only a summary row. Each failure branch also writes a
                        // detail row that shares the summary row's id.
                        long id = saveApiLog(logMap);
                        //关闭单据时推送汇联易中间件，作废差旅申请单
                        String operationKey = e.getOperationKey();
                        // The middleware push runs only when the operation key is closebill and
                        // the invalid call returned 0000.
                        if (operationKey.equals("closebill")  ) {
                            String signature = null;
                            try {
                                signature = SignatureCryptUtil.getSignature();
                            } catch (UnsupportedEncodingException ex) {
                                throw new RuntimeException(ex);
                            }
                            // The signature is appended straight to the yrpg.fi.em.midhly.url
                            // property with no separator added here.
                            String midUrl = System.getProperty("yrpg.fi.em.midhly.url")+signature;
                            Map<String, String> header = new HashMap<>();
                            header.put("Content-Type", "application/json;charset=utf-8");
                            // The same JSON object gains status 1012, so the middleware body
                            // carries businessCode, employeeID and status.
                            params.put("status","1012");
                            //此处调用汇率易中间件接口   推送出差申请单数据
                            String midpostBody = params.toJSONString();
                            String midResponse ="";
                            Map<String, Object> midlogMap = new HashMap<>();
                            midlogMap.put("opname","推送出差申请单至汇联易中间件");
                            midlogMap.put("thirdappname","HLY");//日志信息
                            midlogMap.put("opdesc",midUrl);
                            midlogMap.put("request",midpostBody);
                            midlogMap.put("status","true");
                            midlogMap.put("username",name);
                            try {
                                // On IOException a failure row is saved and execution goes on with
                                // midResponse still empty. The empty-reply branch below then
                                // saves another summary row and a detail row.
                                midResponse = HttpClientUtils.postjson(midUrl, header, midpostBody, 20000, 40000);
                            } catch (IOException ex) {
                                midlogMap.put("response","调用汇率易中间件接口异常！"+ex.getMessage());
                                midlogMap.put("status","false");
                                id = saveApiLog(midlogMap);
                            }
                            // Replaces any exception message put above with the raw body. The
                            // branches below may overwrite it again.
                            midlogMap.put("response",midResponse);
                            if (!StringUtils.isEmpty(midResponse)) {
                                JSONObject responseStrJSON = null;
                                try {
                                    responseStrJSON = JSONObject.parseObject(midResponse);
                                } catch (Exception parseEx) {
                                    midlogMap.put("status","false");
                                    id = saveApiLog(midlogMap);
                                    saveDetailApiLog(midlogMap,id);
                                }
                                // returnCode 1000 counts as middleware success. Any other code
                                // logs returnMessage and adds a detail row. A reply that is not
                                // JSON was logged above.
                                if (responseStrJSON != null && responseStrJSON.getString("returnCode").equals("1000")) {
                                    midlogMap.put("response","推送出差申请单到汇联易中间件成功");//日志信息
                                    id = saveApiLog(midlogMap);
                                }else if (responseStrJSON != null) {
                                    midlogMap.put("status","false");
                                    midlogMap.put("response","调用汇率易中间件接口异常！错误信息是"+responseStrJSON.getString("returnMessage"));//日志信息
                                    id = saveApiLog(midlogMap);
                                    saveDetailApiLog(midlogMap,id);
                                }
                            } else {
                                midlogMap.put("status","false");
                                midlogMap.put("response","接口返回值为空");//日志信息
                                id = saveApiLog(midlogMap);
                                saveDetailApiLog(midlogMap,id);
                            }
                        }

                    }
                } else {
                    logMap.put("status","false");
                    logMap.put("response","接口返回值为空");
                    long id = saveApiLog(logMap);
                    saveDetailApiLog(logMap,id);
                }
                // Runs for every platform-A bill after the call, whatever status was logged. The
                // save below persists the new serial.
                hlyserial++;
                bill.set("yrpg_hlyserial",hlyserial);
            }
        }
        // Saves all bills, including those skipped by the platform check.
        SaveServiceHelper.save(bills);
    }

    /**
     * Voids the travel requests referenced by reimbursement bills, not the reimbursement bills
     * themselves. It collects each bill's first write-off apply number and loads the matching
     * er_tripreqbill records. It then runs the same call, log, middleware and counter steps on
     * those records as abandReqBillSync.
     */
    private void abandReimBurseSync(BeforeOperationArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        long currentUserId = UserServiceHelper.getCurrentUserId();
        DynamicObject userinfo = BusinessDataServiceHelper.loadSingle(Long.valueOf(currentUserId), "bos_user");
        String usernumber = userinfo.getString("number");
        String name = userinfo.getString("name");
        ArrayList  billnoList = new ArrayList();
        for (DynamicObject bill : bills) {

            DynamicObjectCollection writeoffapplys = bill.getDynamicObjectCollection("writeoffapply");
            // A bill with no write-off rows names no request. Only row 0 is read, so a bill with
            // several write-off rows contributes one request number.
            if (writeoffapplys.isEmpty()) {
                continue;
            }
            DynamicObject writeoffapply = writeoffapplys.get(0);
            String applybillno = writeoffapply.getString("applybillno");
            billnoList.add(applybillno);
        }
        // The in filter returns each matching request once, even when several reimbursements name
        // the same apply number. Only the three listed fields are loaded, enough for the platform
        // check, the business code and the counter save.
        DynamicObject[] reqBills =    BusinessDataServiceHelper.load("er_tripreqbill",
                "yrpg_bgtype,billno,yrpg_hlyserial", new QFilter[] { new QFilter("billno", "in", billnoList) });

        for (DynamicObject reqBill : reqBills) {

            // Here the platform is read through the loaded reference object, since these records
            // come from the load above and not from onPreparePropertys.
            if ("A".equals(reqBill.getDynamicObject("yrpg_bgtype").getString("yrpg_platform"))) {
                String businessCode  = reqBill.getString("billno");
                int hlyserial = reqBill.getInt("yrpg_hlyserial");
                JSONObject params = new JSONObject();
                if (hlyserial == 0) {
                    params.put("businessCode", businessCode);
                }else {
                    params.put("businessCode", businessCode + "_" + String.valueOf(hlyserial));
                }
                params.put("employeeID", usernumber);
                String postBody = params.toJSONString();
                // The business code is built from the request's billno and serial, so the counter
                // advanced below belongs to the request, not the reimbursement.
                String response = httpPost(params);
                Map<String,Object> logMap = new HashMap<>();
                logMap.put("opname","废弃汇联易出差申请单");
                logMap.put("thirdappname","汇联易");
                logMap.put("request",postBody);
                logMap.put("status","true");
                logMap.put("username",name);
                if (!StringUtils.isEmpty(response)) {
                    JSONObject responseJSON = null;
                    try {
                        responseJSON = JSONObject.parseObject(response);
                    } catch (Exception parseEx) {
                        logMap.put("status","false");
                        logMap.put("response",response);
                        long id = saveApiLog(logMap);
                        saveDetailApiLog(logMap,id);
                    }
                    String errorCode = responseJSON == null ? null : responseJSON.getString("errorCode");
                    if (responseJSON != null && !errorCode.equals("0000")) {
                        logMap.put("status","false");
                        logMap.put("request",postBody);
                        logMap.put("opname","废弃汇联易出差申请单");
                        logMap.put("response","废弃汇联易出差申请单,详细原因:" +responseJSON.getString("message") );
                        long id = saveApiLog(logMap);
                        saveDetailApiLog(logMap,id);
                    }else if (responseJSON != null) {
                        logMap.put("response","废弃汇联易出差申请单成功！");
                        long id = saveApiLog(logMap);
                        //关闭单据时推送汇联易中间件，作废差旅申请单
                        String operationKey = e.getOperationKey();
                        // The key checked is the reimbursement's operation, so a closebill on a
                        // reimbursement also pushes each voided request to the middleware.
                        if (operationKey.equals("closebill")  ) {
                            String signature = null;
                            try {
                                signature = SignatureCryptUtil.getSignature();
                            } catch (UnsupportedEncodingException ex) {
                                throw new RuntimeException(ex);
                            }
                            String midUrl = System.getProperty("yrpg.fi.em.midhly.url")+signature;
                            Map<String, String> header = new HashMap<>();
                            header.put("Content-Type", "application/json;charset=utf-8");
                            params.put("status","1012");
                            //此处调用汇率易中间件接口   推送出差申请单数据
                            String midpostBody = params.toJSONString();
                            String midResponse ="";
                            Map<String, Object> midlogMap = new HashMap<>();
                            midlogMap.put("opname","推送出差申请单至汇联易中间件");
                            midlogMap.put("thirdappname","HLY");//日志信息
                            midlogMap.put("opdesc",midUrl);
                            midlogMap.put("request",midpostBody);
                            midlogMap.put("status","true");
                            midlogMap.put("username",name);
                            try {
                                midResponse = HttpClientUtils.postjson(midUrl, header, midpostBody, 20000, 40000);
                            } catch (IOException ex) {
                                midlogMap.put("response","调用汇率易中间件接口异常！"+ex.getMessage());
                                midlogMap.put("status","false");
                                id = saveApiLog(midlogMap);
                            }
                            midlogMap.put("response",midResponse);
                            if (!StringUtils.isEmpty(midResponse)) {
                                JSONObject responseStrJSON = null;
                                try {
                                    responseStrJSON = JSONObject.parseObject(midResponse);
                                } catch (Exception parseEx) {
                                    midlogMap.put("status","false");
                                    id = saveApiLog(midlogMap);
                                    saveDetailApiLog(midlogMap,id);
                                }
                                if (responseStrJSON != null && responseStrJSON.getString("returnCode").equals("1000")) {
                                    midlogMap.put("response","推送出差申请单到汇联易中间件成功");//日志信息
                                    id = saveApiLog(midlogMap);
                                }else if (responseStrJSON != null) {
                                    midlogMap.put("status","false");
                                    midlogMap.put("response","调用汇率易中间件接口异常！错误信息是"+responseStrJSON.getString("returnMessage"));//日志信息
                                    id = saveApiLog(midlogMap);
                                    saveDetailApiLog(midlogMap,id);
                                }
                            } else {
                                midlogMap.put("status","false");
                                midlogMap.put("response","接口返回值为空");//日志信息
                                id = saveApiLog(midlogMap);
                                saveDetailApiLog(midlogMap,id);
                            }
                        }

                    }
                } else {
                    logMap.put("status","false");
                    logMap.put("response","接口返回值为空");
                    long id = saveApiLog(logMap);
                    saveDetailApiLog(logMap,id);
                }
                hlyserial++;
                reqBill.set("yrpg_hlyserial",hlyserial);
            }
        }
        // Persists the advanced serials of the loaded requests. The reimbursement bills themselves
        // are not saved here.
        SaveServiceHelper.save(reqBills);
    }




    /**
     * Gets a fresh token, then posts to the invalid endpoint. Token, businessCode and employeeID
     * are concatenated into the query string as they are. The same JSON is also sent as the body
     * with a Bearer header.
     */
    public static String httpPost(JSONObject params) {
        String token = login();
        String businessCode = params.getString("businessCode");
        String employeeID = params.getString("employeeID");

        // No separator is added between the yrpg.fi.em.slhly.url property and the relative path,
        // so the base value must end with a slash.
        String centerUrl = System.getProperty("yrpg.fi.em.slhly.url")+"api/open/application/invalid?access_token="+token+"&businessCode="+businessCode+"&employeeID="+employeeID;

        // 2 * 60 * 1000 = 120000 ms, two minutes, used alike for the pool wait, connect and read
        // timeouts.
        int MAX_TIME_OUT = 2 * 60 * 1000;

        HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();

        httpRequestFactory.setConnectionRequestTimeout(MAX_TIME_OUT);

        httpRequestFactory.setConnectTimeout(MAX_TIME_OUT);

        httpRequestFactory.setReadTimeout(MAX_TIME_OUT);

        RestTemplate restTemplate = new RestTemplate();

        //请求模板，提供Get/Post请求方法

        restTemplate.setRequestFactory(httpRequestFactory);

        //设置请求header信息

        HttpHeaders httpHeaders = new HttpHeaders();

        httpHeaders.set(HttpHeaders.AUTHORIZATION, "Bearer  ".concat(token));

        httpHeaders.set(HttpHeaders.CONTENT_TYPE, "application/json");

        //设置请求body信息

        HttpEntity httpEntity = new HttpEntity(params.toJSONString(), httpHeaders);

        //发送请求

        ResponseEntity<String> exchange = restTemplate.exchange(centerUrl, HttpMethod.POST, httpEntity, String.class);

        // RestTemplate's default error handler throws on 4xx and 5xx statuses, so a body is
        // returned only for other statuses. That exception propagates out of the operation hook.
        return exchange.getBody();
    }  //汇联易 接口请求二次封装

    /**
     * Requests a client-credentials token. The client id and secret come from system properties
     * and are sent as a Basic header, and access_token is read from the JSON reply.
     */
    public static String login() {


        String tokenUrl = System.getProperty("yrpg.fi.em.slhly.url")+"oauth/token";
        String clientId = System.getProperty("yrpg.fi.em.slhly.url.clientId");
        String securet = System.getProperty("yrpg.fi.em.slhly.url.securet");

        int MAX_TIME_OUT = 2 * 60 * 1000;

        HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();

        httpRequestFactory.setConnectionRequestTimeout(MAX_TIME_OUT);

        httpRequestFactory.setConnectTimeout(MAX_TIME_OUT);

        httpRequestFactory.setReadTimeout(MAX_TIME_OUT);

        RestTemplate restTemplate = new RestTemplate();

        //请求模板，提供Get/Post请求方法

        restTemplate.setRequestFactory(httpRequestFactory);

        //设置请求header信息

        HttpHeaders httpHeaders = new HttpHeaders();

        // Example: client id abc and secret xyz give abc:xyz, which encodes to YWJjOnh5eg==.
        // getBytes uses the platform default charset, which matters only for non-ASCII values.
        String authStr=clientId.concat(":").concat(securet);

        String authStrEnc = new String(Base64.encodeBase64(authStr.getBytes()));



        httpHeaders.set(HttpHeaders.AUTHORIZATION, "Basic ".concat(authStrEnc)); //Basic

        //设置请求body信息

        MultiValueMap<String, String> formData = new LinkedMultiValueMap<>();

        // Because the body is a form map, RestTemplate writes it as
        // application/x-www-form-urlencoded.
        formData.add("grant_type", "client_credentials");
        formData.add("scope", "write");

        HttpEntity httpEntity = new HttpEntity(formData, httpHeaders);

        //发送请求

        ResponseEntity<String> exchange = restTemplate.exchange(tokenUrl, HttpMethod.POST, httpEntity, String.class);

        JSONObject responseJson = JSONObject.parseObject(exchange.getBody());
        // Returns null when the reply has no access_token field.
        return responseJson.getString("access_token");
    }  //汇联易获取认证token

    /**
     * Writes a detail row whose id is the summary row's id, linking the two. The map must hold
     * both request and response, since toString is called on each.
     */
    public static void saveDetailApiLog(Map<String,Object> logMap,long id){

        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_detail");
        apiLog.set("username",logMap.get("username"));
        apiLog.set("opdate",new Date());
        // Unlike saveApiLog, request and response are stored here without truncation.
        apiLog.set("reqpara_tag",logMap.get("request").toString());
        apiLog.set("resppara_tag",logMap.get("response").toString());
        apiLog.set("id",id);

        SaveServiceHelper.save(new DynamicObject[]{ apiLog });

    }

    /**
     * Creates a summary row and returns its id for saveDetailApiLog. Request and response are cut
     * to 2000 characters, and a missing one is stored as an empty string.
     */
    public static long saveApiLog(Map<String,Object> logMap){

        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
        // The primary key is assigned before the save, so getLong("id") below returns it.
        ORM.create().setPrimaryKey(apiLog);
        apiLog.set("opname",logMap.get("opname"));
        apiLog.set("opdesc",logMap.get("opdesc"));

        if (logMap.get("request") != null) {
            // Example: a 2500-character request keeps characters 0 to 1999, while a 2000-character
            // one is stored whole.
            apiLog.set("request",logMap.get("request").toString().length() >2000 ? logMap.get("request").toString().substring(0,2000) : logMap.get("request") );
        }else {
            apiLog.set("request","");
        }
        if (logMap.get("response") != null) {
            apiLog.set("response",logMap.get("response").toString().length() >2000 ? logMap.get("response").toString().substring(0,2000) : logMap.get("response") );
        }else {
            apiLog.set("response","");
        }

        apiLog.set("opdate",new Date());
        apiLog.set("username",logMap.get("username"));
        apiLog.set("thirdappname",logMap.get("thirdappname"));
        // Callers store status as the string true or false, not as a boolean.
        apiLog.set("status",logMap.get("status"));

        SaveServiceHelper.save(new DynamicObject[]{ apiLog });

        return apiLog.getLong("id");
    }

}
