/* Part of the host stand-in: the in-memory data store (entity key -> rows), loaded from a data file; it records every write. */
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class Store {

    private static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final List<String> CHANGES = new ArrayList<>();
    private static final AtomicLong IDS = new AtomicLong(100000);

    public static synchronized void reset() {
        TABLES.clear();
        CHANGES.clear();
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    public static synchronized List<DynamicObject> rows(String entity) {
        return TABLES.computeIfAbsent(entity, e -> new ArrayList<>());
    }

    public static List<String> changes() {
        return CHANGES;
    }

    public static void note(String change) {
        CHANGES.add(change);
    }

    /** Loads {"entity": [rows]}; {"$ref": entity, key: value} objects become the referenced rows. */
    public static void load(JSONObject data) {
        if (data == null) {
            return;
        }
        for (String entity : data.keySet()) {
            for (Object row : data.getJSONArray(entity)) {
                rows(entity).add(toObject(entity, (JSONObject) row));
            }
        }
        for (List<DynamicObject> table : TABLES.values()) {
            table.forEach(Store::resolve);
        }
    }

    public static DynamicObject toObject(String type, JSONObject json) {
        DynamicObject obj = new DynamicObject(DynamicObjectType.of(type));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            obj.set(e.getKey(), toValue(e.getKey(), e.getValue()));
        }
        if (obj.get("id") == null) {
            obj.set("id", nextId());
        }
        return obj;
    }

    /** A data-file value as the store holds it: dates, base-data objects, entries, and {"$ref"} resolved to the row. */
    public static Object value(String key, Object json) {
        DynamicObject holder = new DynamicObject(DynamicObjectType.of("$value"));
        holder.values().put(key, toValue(key, json));
        resolve(holder);
        return holder.values().get(key);
    }

    private static Object toValue(String key, Object v) {
        if (v instanceof JSONObject) {
            JSONObject json = (JSONObject) v;
            if (json.containsKey("$ref")) {
                DynamicObject ref = new DynamicObject(DynamicObjectType.of("$ref"));
                json.forEach(ref::set);
                return ref;
            }
            return toObject(key, json);
        }
        if (v instanceof JSONArray) {
            DynamicObjectCollection rows = new DynamicObjectCollection(DynamicObjectType.of(key), null);
            for (Object o : (JSONArray) v) {
                rows.add(toObject(key, (JSONObject) o));
            }
            return rows;
        }
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof String) {
            Date d = DynamicObjectType.parseDate((String) v);
            return d != null ? d : v;
        }
        return v;
    }

    private static void resolve(DynamicObject obj) {
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject && "$ref".equals(((DynamicObject) v).getDynamicObjectType().getName())) {
                DynamicObject ref = (DynamicObject) v;
                String entity = ref.getString("$ref");
                String key = ref.values().keySet().stream().filter(k -> !"$ref".equals(k)).findFirst().orElse("id");
                e.setValue(rows(entity).stream().filter(r -> QFilter.compare(r.get(key), "=", ref.get(key))).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("data file: no " + entity + " with " + key + " " + ref.get(key))));
            } else if (v instanceof DynamicObject) {
                resolve((DynamicObject) v);
            } else if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Store::resolve);
            }
        }
    }

    /** Rows of the entity that match every filter, as copies (references to other rows stay shared). */
    public static List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : new ArrayList<>(rows(entity))) {
            if (contexts(row, filters == null ? List.of() : List.of(filters), List.of()).stream()
                    .anyMatch(ctx -> matches(ctx, filters))) {
                found.add(copy(row));
            }
        }
        return found;
    }

    /** Flat query rows: one per header row, or per entry row when an entry's fields are named; keys are the selected paths or aliases. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection(DynamicObjectType.of(entity + "_query"), null);
        List<String[]> selected = new ArrayList<>();
        for (String f : fields.split(",")) {
            String[] parts = f.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                selected.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        List<String> paths = new ArrayList<>();
        selected.forEach(s -> paths.add(s[0]));
        for (DynamicObject row : new ArrayList<>(rows(entity))) {
            for (Function<String, Object> ctx : contexts(row, filters == null ? List.of() : List.of(filters), paths)) {
                if (matches(ctx, filters)) {
                    DynamicObject flat = result.addNew();
                    for (String[] s : selected) {
                        Object v = ctx.apply(s[0]);
                        flat.set(s[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                    }
                }
            }
        }
        return result;
    }

    /** Resolvers of the entity's rows (one per combination of the entry rows the paths name) that match every filter. */
    public static List<Function<String, Object>> matching(String entity, QFilter[] filters, List<String> paths) {
        List<Function<String, Object>> found = new ArrayList<>();
        for (DynamicObject row : new ArrayList<>(rows(entity))) {
            for (Function<String, Object> ctx : contexts(row, filters == null ? List.of() : java.util.Arrays.asList(filters), paths)) {
                if (matches(ctx, filters)) {
                    found.add(ctx);
                }
            }
        }
        return found;
    }

    private static boolean matches(Function<String, Object> ctx, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(ctx)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** One resolver per combination of the rows of each collection that the paths go through, at any level (a collection without rows still gives one). */
    private static List<Function<String, Object>> contexts(DynamicObject row, List<QFilter> filters, List<String> paths) {
        Set<String> all = new LinkedHashSet<>(paths);
        filters.stream().filter(f -> f != null).forEach(f -> all.addAll(f.properties()));
        List<Map<String, DynamicObject>> combos = new ArrayList<>();
        expand(row, all, new LinkedHashMap<>(), combos);
        List<Function<String, Object>> result = new ArrayList<>();
        for (Map<String, DynamicObject> combo : combos) {
            result.add(path -> walk(row, path, combo, false));
        }
        return result;
    }

    private static void expand(DynamicObject row, Set<String> paths, Map<String, DynamicObject> combo, List<Map<String, DynamicObject>> out) {
        for (String path : paths) {
            Object open = walk(row, path, combo, true);
            if (open != null) {
                DynamicObjectCollection lines = (DynamicObjectCollection) walk(row, (String) open, combo, false);
                for (DynamicObject line : lines.isEmpty() ? java.util.Collections.<DynamicObject>singletonList(null) : lines) {
                    Map<String, DynamicObject> next = new LinkedHashMap<>(combo);
                    next.put((String) open, line);
                    expand(row, paths, next, out);
                }
                return;
            }
        }
        out.add(combo);
    }

    /**
     * The value at the path, through the combination's row of each collection on the way (the first row
     * when it has none); with open set, the first collection the path goes through that the combination
     * has no row for, or null.
     */
    private static Object walk(DynamicObject row, String path, Map<String, DynamicObject> combo, boolean open) {
        Object cur = row;
        String prefix = "";
        for (String name : path.split("\\.")) {
            if (cur instanceof DynamicObjectCollection) {
                DynamicObjectCollection lines = (DynamicObjectCollection) cur;
                if (open && !combo.containsKey(prefix)) {
                    return prefix;
                }
                cur = combo.containsKey(prefix) ? combo.get(prefix) : lines.isEmpty() ? null : lines.get(0);
            }
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            cur = ((DynamicObject) cur).get(name);
            prefix = prefix.isEmpty() ? name : prefix + "." + name;
        }
        return open ? null : cur;
    }

    /** Copies a row with its own entries; base-data references stay the same objects. */
    public static DynamicObject copy(DynamicObject row) {
        DynamicObject copy = new DynamicObject(row.getDynamicObjectType());
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection lines = new DynamicObjectCollection(src.getDynamicObjectType(), copy);
                src.forEach(line -> lines.add(copy(line)));
                v = lines;
            }
            copy.set(e.getKey(), v);
        }
        return copy;
    }

    /** Inserts or replaces the row by id (a new id for 0 or none) and records the change. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        String entity = obj.getDynamicObjectType().getName();
        giveIds(obj);
        List<DynamicObject> table = rows(entity);
        Object id = obj.getPkValue();
        boolean found = false;
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i) == obj || QFilter.compare(table.get(i).getPkValue(), "=", id)) {
                table.set(i, obj);
                found = true;
                break;
            }
        }
        if (!found) {
            table.add(obj);
        }
        note((found ? "updated " : "inserted ") + entity + " " + describe(obj));
        return obj;
    }

    private static void giveIds(DynamicObject obj) {
        Object id = obj.getPkValue();
        if (id == null || (id instanceof Number && ((Number) id).longValue() == 0) || "".equals(id)) {
            obj.set("id", nextId());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Store::giveIds);
            }
        }
    }

    /** The tables and changes as they are now, for a transaction that may roll back. */
    public static synchronized Object[] snapshot() {
        Map<String, List<DynamicObject>> tables = new LinkedHashMap<>();
        TABLES.forEach((k, v) -> {
            List<DynamicObject> rows = new ArrayList<>();
            v.forEach(r -> rows.add(copy(r)));
            tables.put(k, rows);
        });
        return new Object[]{tables, CHANGES.size()};
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object[] snapshot) {
        TABLES.clear();
        TABLES.putAll((Map<String, List<DynamicObject>>) snapshot[0]);
        CHANGES.subList((Integer) snapshot[1], CHANGES.size()).clear();
    }

    public static synchronized boolean delete(String entity, Object id) {
        boolean removed = rows(entity).removeIf(r -> QFilter.compare(r.getPkValue(), "=", id));
        if (removed) {
            note("deleted " + entity + " id=" + id);
        }
        return removed;
    }

    public static synchronized DynamicObject find(String entity, Object id) {
        return rows(entity).stream().filter(r -> QFilter.compare(r.getPkValue(), "=", id)).findFirst().orElse(null);
    }

    /** The row as JSON text; a reference shows as its id and number. */
    public static String describe(DynamicObject obj) {
        return JSON.toJSONString(plain(obj, 0), com.alibaba.fastjson.serializer.SerializerFeature.WriteDateUseDateFormat);
    }

    private static Object plain(Object v, int depth) {
        if (v instanceof DynamicObjectCollection) {
            List<Object> list = new ArrayList<>();
            ((DynamicObjectCollection) v).forEach(r -> list.add(plain(r, depth)));
            return list;
        }
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) v;
            Map<String, Object> map = new LinkedHashMap<>();
            if (depth > 0) {
                map.put("id", obj.getPkValue());
                if (obj.get("number") != null) {
                    map.put("number", obj.get("number"));
                }
                return map;
            }
            obj.values().forEach((k, x) -> map.put(k, plain(x, x instanceof DynamicObjectCollection ? depth : depth + 1)));
            return map;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v instanceof kd.bos.dataentity.entity.LocaleString ? v.toString() : v;
    }
}
