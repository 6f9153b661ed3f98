/* Stand-in for the kd.bos host platform: flat queries over the in-memory store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import host.Store;
import kd.bos.algo.DataSet;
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

    /** Selected expressions (paths, null, 'text', numbers, case when ... end; "as" names the column) as an in-memory DataSet. */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        // This stub ignores algoKey and works every matching row out in memory before it returns
        // the DataSet; on the platform the query runs in its data engine.
        List<String> exprs = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String f : fields.split(",")) {
            if (!f.trim().isEmpty()) {
                String[] parts = f.trim().split("(?i)\\s+as\\s+(?=\\w+$)");
                exprs.add(parts[0]);
                names.add(parts.length > 1 ? parts[1] : parts[0]);
                paths.addAll(DataSet.paths(parts[0]));
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Function<String, Object> ctx : Store.matching(entity, filters, paths)) {
            Object[] v = new Object[exprs.size()];
            for (int i = 0; i < v.length; i++) {
                Object x = DataSet.eval(exprs.get(i), ctx);
                v[i] = x instanceof DynamicObject ? ((DynamicObject) x).getPkValue() : x;
            }
            rows.add(v);
        }
        DataSet result = new DataSet(names, rows);
        return DataSet.opened(orderBy == null || orderBy.trim().isEmpty() ? result : result.orderBy(orderBy.split(",")));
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
