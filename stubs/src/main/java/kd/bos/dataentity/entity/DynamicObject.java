/* Stand-in for the kd.bos host platform: a data row as a property map (base-data fields hold a DynamicObject, entries a DynamicObjectCollection). */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    /** The raw property map, in the order the properties were set. */
    public Map<String, Object> values() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            // A name that is neither set nor a dotted path answers null here. The platform's
            // DynamicObject throws for a property its type does not define.
            return null;
        }
        Object head = values.get(name.substring(0, dot));
        if (head instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) head;
            head = rows.isEmpty() ? null : rows.get(0);
        }
        return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
        type.register(name);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (v instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return 0L;
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        return DynamicObjectType.parseDate(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** Returns the entry rows, creating an empty entry the first time a bill is asked for it. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        // Any name without a dot gets an empty entry made and stored the first time it is asked
        // for. The platform has only the entries its entity type defines.
        if (v == null && name.indexOf('.') < 0) {
            DynamicObjectCollection rows = new DynamicObjectCollection(DynamicObjectType.of(name), this);
            set(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
