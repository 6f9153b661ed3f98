/* Stand-in for the kd.bos host platform: flat queries over the in-memory store. */
package kd.bos.servicehelper;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return Store.query(entity, fields, filters);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = Store.query(entity, fields, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(BusinessDataServiceHelper.order(orderBy));
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.select(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.find(entity, pk) != null;
    }
}
