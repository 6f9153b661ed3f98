/* Stand-in for the kd.bos host platform: reads whole bills from the in-memory store (copies, as the host hands out). */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        DynamicObject obj = new DynamicObject(DynamicObjectType.of(entity));
        obj.set("id", 0L);
        return obj;
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        // The fields argument is ignored and each matching row comes back whole, where the
        // platform loads only the listed properties.
        return Store.select(entity, filters).toArray(new DynamicObject[0]);
    }

    /** orderBy: "field [asc|desc]" pairs separated by commas. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.select(entity, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(order(orderBy));
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            rows.addAll(Store.select(type.getName(), new QFilter[]{new QFilter("id", "=", pk)}));
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObject[] rows = load(entity, fields, filters, orderBy);
        return Arrays.copyOf(rows, Math.min(top, rows.length));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        List<DynamicObject> rows = Store.select(entity, new QFilter[]{new QFilter("id", "=", pk)});
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        // The fields argument is ignored here as well.
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = Store.select(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, "", filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        // No cache is kept; each call reads the store as loadSingle does.
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> result = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> compare(a.get(words[0]), b.get(words[0]));
            result = result.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c);
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (QFilter.compare(a, "=", b)) {
            return 0;
        }
        return QFilter.compare(a, "<", b) ? -1 : 1;
    }
}
