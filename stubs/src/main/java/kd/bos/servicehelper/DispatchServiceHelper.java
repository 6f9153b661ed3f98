/* Stand-in for the kd.bos host platform: calls a business service of another cloud/app; only the imc/rim attachment query, answered from the store's rim_attach rows. */
package kd.bos.servicehelper;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String call = cloudId + "/" + appId + "/" + serviceName + "." + methodName;
        if ("imc/rim/FpzsService.queryAttach".equals(call)) {
            return queryAttach((Map<?, ?>) params[0]);
        }
        throw new UnsupportedOperationException("no stand-in for service " + call);
    }

    /** The bill's attachments: rim_attach rows {billid, entityid, attachcategory, filename} as {"data": [{attachCategory, fileName}]}. */
    private static JSONObject queryAttach(Map<?, ?> param) {
        JSONArray data = new JSONArray();
        QFilter filter = new QFilter("billid", "=", param.get("billId")).and("entityid", "=", param.get("entityId"));
        for (DynamicObject row : Store.select("rim_attach", filter.toArray())) {
            JSONObject attach = new JSONObject();
            Object category = row.get("attachcategory");
            attach.put("attachCategory", category instanceof DynamicObject ? ((DynamicObject) category).getPkValue() : category);
            attach.put("fileName", row.getString("filename"));
            data.add(attach);
        }
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("data", data);
        return result;
    }
}
