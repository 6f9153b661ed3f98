package yrpg.fi.em.plugin.api.util;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes one row of the API log table (openapi_log_data) from a log map holding opname, opdesc,
 * request, response, thirdappname, status and username.
 */
public class APILogSave {

    /**
     * @param logMap
     * @return 保存接口日志数据 返回id
     */
    public static long saveApiLog(Map<String, Object> logMap) {
        // 记录调用日志
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
        ORM.create().setPrimaryKey(apiLog);
        apiLog.set("opname", logMap.get("opname"));
        apiLog.set("opdesc", logMap.get("opdesc"));
        // Request and response are cut to their first 2000 characters; a missing one is stored
        // as an empty string.
        if (logMap.get("request") != null) {
            apiLog.set("request", logMap.get("request").toString().length() > 2000 ? logMap.get("request").toString().substring(0, 2000) : logMap.get("request"));
        } else {
            apiLog.set("request", "");
        }
        if (logMap.get("response") != null) {
            apiLog.set("response", logMap.get("response").toString().length() > 2000 ? logMap.get("response").toString().substring(0, 2000) : logMap.get("response"));
        } else {
            apiLog.set("response", "");
        }
        apiLog.set("opdate", new Date());
        apiLog.set("username", logMap.get("username"));
        apiLog.set("thirdappname", logMap.get("thirdappname"));
        apiLog.set("status", logMap.get("status"));
        SaveServiceHelper.save(new DynamicObject[]{apiLog});
        return apiLog.getLong("id");
    }
}
