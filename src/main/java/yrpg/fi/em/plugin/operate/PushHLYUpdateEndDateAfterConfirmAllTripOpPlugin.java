/*
 * After the operation's transaction, each bill checks whether every expected traveller has a
 * confirmed trip row; if so, it sets the all-confirmed flag. When the budget type's platform code
 * is "A", it also posts the latest confirmed end date, moved to 23:59:59, with the bill number to
 * an endpoint read from a system property, with a signature added to the URL. Every outcome of
 * that call is written to the API log table through saveApiLog. All bills are saved together at
 * the end, so flag changes persist even when the remote call fails.
 */
package yrpg.fi.em.plugin.operate;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

import yrpg.fi.em.plugin.utils.SignatureCryptUtil;

/**
 * @desc: 汇联易行程确认完成推送结束日期
 */
public class PushHLYUpdateEndDateAfterConfirmAllTripOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    /**
     * 属性装载
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the confirmation rows with their user, dates and confirmation flag, the trip rows
        // with their travellers, the applier and the budget type's platform code, all of which are
        // read below.
        e.getFieldKeys().add("yrpg_tripconfirmentry");
        e.getFieldKeys().add("tripentry");
        e.getFieldKeys().add("tripentry.travelers");
        e.getFieldKeys().add("istravelers");
        e.getFieldKeys().add("applier");
        e.getFieldKeys().add("yrpg_bgtype");
        e.getFieldKeys().add("yrpg_bgtype.yrpg_platform");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("yrpg_tripall");
        e.getFieldKeys().add("yrpg_trip");
        e.getFieldKeys().add("yrpg_tripconfirmentry.yrpg_user");
        e.getFieldKeys().add("yrpg_tripconfirmentry.yrpg_startdate");
        e.getFieldKeys().add("yrpg_tripconfirmentry.yrpg_enddate");
        e.getFieldKeys().add("yrpg_tripconfirmentry.yrpg_isconfirm");
    }

    /**
     * 事务提交后执行
     * @param ea
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs ea) {
        super.afterExecuteOperationTransaction(ea);
        DynamicObject[] bills = ea.getDataEntities();
        for (DynamicObject bill : bills) {
            // 单据编号
            String billno = bill.getString("billno");
            // 预算类型
            DynamicObject yrpgbgtype = bill.getDynamicObject("yrpg_bgtype");
            // The platform code comes from the referenced budget type. It decides whether the
            // remote call is made, while the all-confirmed flag is set either way.
            String platform = yrpgbgtype.getString("yrpg_platform");
            // 行程确认单分录
            DynamicObjectCollection tripconfirmentrys = bill.getDynamicObjectCollection("yrpg_tripconfirmentry");
            // 出差行程分录
            DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
            // istravelers decides who must confirm. When it is set, the travellers listed on the
            // first trip row must confirm; otherwise only the applier must.
            Boolean istravelers = bill.getBoolean("istravelers");
            List<Long> userlists = new ArrayList<>();
            if (istravelers) {
                DynamicObject tripentry = tripentrys.get(0);
                DynamicObjectCollection travelers = tripentry.getDynamicObjectCollection("travelers");
                for (DynamicObject traveler : travelers) {
                    DynamicObject basedataObj = traveler.getDynamicObject("fbasedataid");
                    // Traveller ids are taken from the primary key of each multi-select cell's
                    // fbasedataid record.
                    long id = (Long) basedataObj.getPkValue();
                    userlists.add(id);
                }
            } else {
                userlists.add(bill.getDynamicObject("applier").getLong("id"));
            }
            // 是否全部确认
            Boolean isallconfirm = true;
            // Confirmation is judged by row count and by each row's flag, not by matching users.
            // Two travellers need exactly two confirmation rows, each with yrpg_isconfirm set, and
            // three rows for two travellers count as not confirmed.
            if (tripconfirmentrys.size() == userlists.size()) {
                for (DynamicObject tripconfirmentry : tripconfirmentrys) {
                    if (!tripconfirmentry.getBoolean("yrpg_isconfirm")) {
                        isallconfirm = false;
                    }
                }
            } else {
                isallconfirm = false;
            }

            if (isallconfirm) {
                // This only sets the value on the in-memory bill; the update after the loop
                // persists it.
                bill.set("yrpg_tripall", true);
                // 汇联易行程
                if("A".equals(platform)) {
                    // 结束时间格式
                    SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // 获取配置中的汇联易申请单修改结束日期接口地址
                    String url = System.getProperty("yrpg.fi.em.hly.pushenddateurl");
                    // 请求头
                    Map<String, String> header = new HashMap<>();
                    header.put("Content-Type", "application/json;charset=utf-8");
                    // 结束日期
                    Date endDate = null;
                    // Keeps the latest end date across the confirmation rows, e.g. rows ending on
                    // the 3rd and the 5th give the 5th.
                    for (DynamicObject tripconfirmentry : tripconfirmentrys) {
                        Date rowEndDate = tripconfirmentry.getDate("yrpg_enddate");
                        if(endDate == null) {
                            endDate = rowEndDate;
                        } else {
                            if (endDate.compareTo(rowEndDate) < 0) {
                                endDate = rowEndDate;
                            }
                        }
                    }
                    // 最晚日期
                    Calendar calenda = Calendar.getInstance();
                    calenda.setTime(endDate);
                    calenda.set(Calendar.HOUR_OF_DAY, 23);
                    calenda.set(Calendar.MINUTE, 59);
                    calenda.set(Calendar.SECOND, 59);
                    endDate = calenda.getTime();
                    String enddate = sdf.format(endDate);
                    //请求参数
                    JSONObject params = new JSONObject();
                    params.put("businessCode",billno);
                    params.put("endDate",enddate);

                    String signature = "";
                    try {
                        // An encoding failure is rethrown unchecked. It leaves the method at once,
                        // so the remaining bills are not processed and the final save does not
                        // run.
                        signature = SignatureCryptUtil.getSignature();
                    } catch (UnsupportedEncodingException ex) {
                        throw new RuntimeException(ex);
                    }
                    String response = "";


                    // The signature is added as the only query parameter on the configured
                    // endpoint.
                    url = url+"?"+"signature="+signature;

                    //日志
                    Map<String, Object> logMap = new HashMap<>();

                    logMap.put("opname", "推送行程确认日期至汇联易");
                    logMap.put("thirdappname", "汇联易");
                    logMap.put("opdesc",  url);
                    logMap.put("request", params.toString());
                    logMap.put("status", "true");
                    logMap.put("username", "yy");
                    try{
                        // A failed post writes a failure log row and leaves the response empty.
                        // The empty-response branch below then writes a second row for the same
                        // call.
                        response = HttpClientUtils.postjson(url,header,params.toString());
                    } catch (Exception e){
                        logMap.put("response", "调用汇联易修改申请单结束时间接口失败！" + e.getMessage());
                        logMap.put("status", "false");
                        saveApiLog(logMap);
                    }
                    logMap.put("response", response);
                    if(!StringUtils.isEmpty(response)){
                        JSONObject responseJSON = null;
                        try {
                            // If the reply cannot be parsed, a failure row is logged. The continue
                            // below then skips the result check for this bill only, and the final
                            // save still runs.
                            responseJSON = JSONObject.parseObject(response);
                        }catch (Exception e){
                            logMap.put("status", "false");
                            saveApiLog(logMap);
                        }
                        // 返回值无法解析时已记录日志
                        if (responseJSON == null) {
                            continue;
                        }
                        //用1000代表成功
                        if("1000".equals(responseJSON.getString("returnCode"))){
                            logMap.put("response", "调用汇联易修改申请单结束时间接口成功！");
                            saveApiLog(logMap);
                        }else{
                            logMap.put("status", "false");
                            // On any other returnCode, returnMessage from the reply is appended to
                            // the logged failure text.
                            logMap.put("response", "调用汇联易修改申请单结束时间接口返回异常！错误信息是"+responseJSON.getString("returnMessage"));
                            saveApiLog(logMap);
                        }
                    }else{
                        logMap.put("status", "false");
                        logMap.put("response","接口返回值为空");
                        saveApiLog(logMap);
                    }
                }
            }
        }
        SaveServiceHelper.update(bills);
    }

    /**
     * @param logMap
     * @return 保存接口日志数据 返回id
     */
    public static long saveApiLog(Map<String, Object> logMap) {
        // 记录调用日志
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
        // The primary key is assigned before saving so that the id can be returned without
        // reloading the row.
        ORM.create().setPrimaryKey(apiLog);
        apiLog.set("opname", logMap.get("opname"));
        apiLog.set("opdesc", logMap.get("opdesc"));
        if(logMap.get("request") != null){
            // Request and response are cut to their first 2000 characters, and a missing value is
            // stored as an empty string.
            apiLog.set("request", logMap.get("request").toString().length() > 2000 ? logMap.get("request").toString().substring(0,2000): logMap.get("request"));
        }else {
            apiLog.set("request","");
        }
        if(logMap.get("response") != null){
            apiLog.set("response", logMap.get("response").toString().length() > 2000 ? logMap.get("response").toString().substring(0,2000) : logMap.get("response"));
        }else {
            apiLog.set("response","");
        }

        apiLog.set("opdate", new Date());
        apiLog.set("username", logMap.get("username"));
        apiLog.set("thirdappname", logMap.get("thirdappname"));
        apiLog.set("status", logMap.get("status"));
        SaveServiceHelper.save(new DynamicObject[]{apiLog});
        return apiLog.getLong("id");
    }
}
