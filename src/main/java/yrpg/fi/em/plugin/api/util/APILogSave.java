package yrpg.fi.em.plugin.api.util;

import java.util.Map;

import yrpg.fi.em.plugin.operate.AbandonHlyBillOpPlugin;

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
        return AbandonHlyBillOpPlugin.saveApiLog(logMap);
    }
}
