/*
 * Blocks an operation on a bill when a business travel order service reports an order still being
 * ticketed or an order that failed to push, and logs both calls. For every bill,
 * beforeExecuteOperationTransaction posts the bill number first to a status URL and then to a
 * failed-push URL. Both URLs are read from system properties and suffixed with a signature, and
 * either check can throw KDBizException to stop the operation. Each call's log map is kept in the
 * shared map field, which afterExecuteOperationTransaction writes out through APILogSave in a new
 * transaction and then clears.
 */
package yrpg.fi.em.plugin.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

import yrpg.fi.em.plugin.api.util.APILogSave;
import yrpg.fi.em.plugin.utils.SignatureCryptUtil;

/**
 * @Description: 汇联易订单状态查询接口    行程变更时若商旅订单出票中或有推送失败的订单则禁止变更
 */
public class ScheduleChangeCheckOpPlugin extends AbstractOperationServicePlugIn implements Plugin {


    /**
     * Log maps are keyed by a fixed label per check, so each bill replaces the previous bill's
     * entry and at most two logs remain per run. The before hook fills this map and the after hook
     * empties it.
     */
    private Map<String, Map<String, Object>> logMaps = new HashMap<>();
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // billno is sent as businessCode in the request body of both service calls.
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("yrpg_hlyserial");
    }
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            String billno = bill.getString("billno");

            String signature = null;
            try {
                // One signature is made per bill and appended to both URLs. An encoding failure is
                // rethrown unchecked, which stops the loop.
                signature = SignatureCryptUtil.getSignature();
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }
            String checkurl = System.getProperty("yrpg.fi.em.slhly.checkurl") +signature;
            Map<String, String> header = new HashMap<String, String>();
            header.put("Content-Type", "application/json;charset=utf-8");
            JSONObject checkBody = new JSONObject();
            checkBody.put("businessCode",billno);
            String opname = "行程变更查询汇联易订单状态接口";
            // The log fields start out as a success record, and the branches below overwrite
            // status and response as the call proceeds.
            Map<String, Object> checklogMap = new HashMap<>();
            checklogMap.put("opname", opname);
            checklogMap.put("thirdappname", "HLY");
            checklogMap.put("opdesc", checkurl);
            checklogMap.put("request", checkBody.toJSONString());
            checklogMap.put("status", "true");
            checklogMap.put("username", "GGBOND");
            // Starts empty so that a call that fails falls through to the empty-response branch.
            String checkResponse="";
            try {
                 checkResponse = HttpClientUtils.postjson(checkurl, header,checkBody.toJSONString(),20000,40000);
            } catch (IOException ex) {
                checklogMap.put("response", "调用汇联易订单状态接口异常！" + ex.getMessage());
                checklogMap.put("status", "false");
                logMaps.put("汇联易订单状态", checklogMap);
            }

            checklogMap.put("response", checkResponse);
            if (!StringUtils.isEmpty(checkResponse)) {
                //将返回值转为JSON
                JSONObject responseStrJSON = null;
                try {
                    // Text that cannot be parsed leaves responseStrJSON null, so neither branch
                    // below runs and the log keeps status false with the raw response.
                    responseStrJSON = JSONObject.parseObject(checkResponse);
                } catch (Exception parseEx) {
                    checklogMap.put("status", "false");
                    logMaps.put("汇联易订单状态", checklogMap);
                }
                // returnCode 1000 is the only value treated as success. Any other parsed code logs
                // status false together with the service's returnMessage.
                if (responseStrJSON != null && "1000".equals(responseStrJSON.getString("returnCode"))) {
                    checklogMap.put("response", "调用汇联易订单状态接口正常:" +checkResponse);
                    logMaps.put("汇联易订单状态", checklogMap);
                    JSONArray orders = responseStrJSON.getJSONArray("data");
                    if (orders!=null&&orders.size()>0){
                        for (int i=0;i< orders.size();i++){
                            String type = orders.getJSONObject(i).getString("type");
                            String orderStatus = orders.getJSONObject(i).getString("orderStatus");
                            //航班对应状态35
                            //火车对应状态27
                            //酒店对应状态35
                            Map<String, String> orderType = getOrderType();
                            // Maps the order type to the status that blocks. Type train with
                            // orderStatus 27 throws, while train with 35, or a type not in the map
                            // (status null), passes.
                            String status = orderType.get(type);
                            if (status != null && status.equals(orderStatus)){
                                //禁止操作
                                throw new KDBizException("商旅订单正在出票中，请稍后重试！");
                            }
                        }
                    }
                }else if (responseStrJSON != null) {

                    checklogMap.put("status", "false");
                    checklogMap.put("response", "调用汇联易订单状态接口异常！错误信息是"+responseStrJSON.getString("returnMessage"));
                    logMaps.put("汇联易订单状态", checklogMap);
                }
            } else {
                checklogMap.put("status", "false");
                checklogMap.put("response", "接口返回值为空");
                logMaps.put("汇联易订单状态", checklogMap);
            }

            //查询汇联易订单推送失败状态接口
            String falseurl = System.getProperty("yrpg.fi.em.slhly.falseurl") + signature;
            JSONObject falseBody = new JSONObject();
            falseBody.put("businessCode",billno);
            // The failed-push query sends status false alongside the bill number.
            falseBody.put("status",false);
            String falseOpname = "行程变更查询汇联易订单推送失败状态接口";
            Map<String, Object> falseMap = new HashMap<>();
            falseMap.put("opname", falseOpname);
            falseMap.put("thirdappname", "HLY");
            falseMap.put("opdesc", falseurl);
            falseMap.put("request", falseBody.toJSONString());
            falseMap.put("status", "true");
            falseMap.put("username", "GGBOND");
            String falseReponse="";
            try {
                falseReponse = HttpClientUtils.postjson(falseurl, header,falseBody.toJSONString(),20000,40000);
            } catch (IOException ex) {
                falseMap.put("response", "调用查询汇联易订单推送失败状态接口异常！" + ex.getMessage());
                falseMap.put("status", "false");
                logMaps.put("汇联易订单推送失败状态", falseMap);
            }
            falseMap.put("response", falseReponse);
            if (!StringUtils.isEmpty(falseReponse)) {
                //将返回值转为JSON
                JSONObject falseReponseJSON = null;
                try {
                    falseReponseJSON = JSONObject.parseObject(falseReponse);
                } catch (Exception parseEx) {
                    falseMap.put("status", "false");
                    logMaps.put("汇联易订单推送失败状态", falseMap);
                }
                if (falseReponseJSON != null && "1000".equals(falseReponseJSON.getString("returnCode"))) {
                    falseMap.put("response", "调用汇联易订单状态接口正常"
                            +falseReponse);
                    logMaps.put("汇联易订单推送失败状态", falseMap);
                    JSONArray orders = falseReponseJSON.getJSONArray("data");
                    // Any element in data blocks the operation, and the order contents are not
                    // inspected.
                    if (orders!=null && orders.size()>0){
                        throw new KDBizException("该申请单在汇联易平台中有推送失败的订单,不允许变更！请联系管理员！");
                    }
                }else if (falseReponseJSON != null) {
                    falseMap.put("status", "false");
                    falseMap.put("response", "调用查询汇联易订单推送失败状态接口异常！错误信息是"+falseReponseJSON.getString("returnMessage"));
                    logMaps.put("汇联易订单推送失败状态", falseMap);
                }
            } else {
                falseMap.put("status", "false");
                falseMap.put("response", "接口返回值为空");
                logMaps.put("汇联易订单推送失败状态", falseMap);
            }

        }

    }
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // TX.requiresNew opens a separate transaction, so the log writes commit or roll back on
        // their own rather than with any outer transaction.
        try (TXHandle h = TX.requiresNew();) {
            try {
                for (Map.Entry<String, Map<String, Object>> entry : logMaps.entrySet()) {
                    Map<String, Object> logMap = entry.getValue();
                    APILogSave.saveApiLog(logMap);
                }
                // The map is cleared only after every log has been saved, so a failure leaves its
                // entries in place.
                logMaps.clear();
            } catch (Throwable ex) {
                // Any failure rolls back every log write of this run and is then rethrown to the
                // caller.
                h.markRollback();
                throw ex;
            }
        }
    }
    /**
     * A new map is built on each call, once per returned order. Lookups match the service's type
     * strings exactly, and airlines and hotel share the blocking status 35.
     */
    public static Map<String, String> getOrderType(){
        Map<String, String> orderMap = new HashMap<String, String>();
        orderMap.put("airlines", "35");
        orderMap.put("train", "27");
        orderMap.put("hotel", "35");
        return orderMap;
    }


}
