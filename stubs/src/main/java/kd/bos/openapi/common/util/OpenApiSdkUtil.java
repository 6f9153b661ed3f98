/* Stand-in for the kd.bos host platform: calls one of the host's own OpenAPIs, defined by the store's openapi_api rows. */
package kd.bos.openapi.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.api.result.BaseFilterItemData;
import kd.bos.openapi.api.result.BaseFilterResult;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/*
 * An API is a row of the store entity openapi_api:
 * {"path": "/v2/...", "entity": "<bill entity>", "operation": "submit", "filter": {"<data key>": "<field path>"}}.
 * The call's "data" object picks the bills by the filter's field paths; the operation runs on each bill
 * (OperationServiceHelper) and the answer's data is a BaseFilterResult.
 */
public class OpenApiSdkUtil {

    public static Object invokeOpenApi(String path, Map<String, Object> params, Map<String, Object> headers) {
        Object data = params == null ? null : params.get("data");
        Store.note("openapi " + path + " " + com.alibaba.fastjson.JSON.toJSONString(data));
        DynamicObject api = null;
        for (DynamicObject row : Store.rows("openapi_api")) {
            if (path.equals(row.getString("path"))) {
                api = row;
            }
        }
        if (api == null) {
            return new OpenApiResult(false, "404", "no OpenAPI at " + path, null);
        }
        if (!(data instanceof Map)) {
            return new OpenApiResult(false, "400", "the request has no data", null);
        }
        String entity = api.getString("entity");
        List<QFilter> filters = new ArrayList<>();
        DynamicObject filter = api.getDynamicObject("filter");
        for (Map.Entry<String, Object> e : filter.values().entrySet()) {
            if (!"id".equals(e.getKey())) {
                filters.add(new QFilter(String.valueOf(e.getValue()), "=", ((Map<?, ?>) data).get(e.getKey())));
            }
        }
        List<DynamicObject> bills = Store.select(entity, filters.toArray(new QFilter[0]));
        if (bills.isEmpty()) {
            return new OpenApiResult(false, "400", "no " + entity + " bill matches the filter", null);
        }
        BaseFilterResult result = new BaseFilterResult();
        for (DynamicObject bill : bills) {
            OperationResult done = OperationServiceHelper.executeOperate(api.getString("operation"), entity, new DynamicObject[]{bill}, null);
            BaseFilterItemData item = new BaseFilterItemData(String.valueOf(bill.getPkValue()), bill.getString("billno"), done.isSuccess());
            done.getAllErrorOrValidateInfo().forEach(i -> item.getErrors().add(i.getMessage()));
            result.getResult().add(item);
        }
        boolean ok = result.getFailCount() == 0;
        return new OpenApiResult(ok, ok ? "0" : "500", ok ? null : "operation " + api.getString("operation") + " failed", result);
    }
}
