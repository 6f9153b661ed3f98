/* Part of the host runner: the in-memory data model of an open form (one bill row with its entries); it records what the plug-in sets. */
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

public class FormModel implements IDataModel {
    private final DynamicObject data;
    private final FormView view;
    /** field -> entry key, for fields of entries that have no rows in the data file. */
    final Map<String, String> entryOfField = new HashMap<>();
    /** field -> base-data entity, so an id set on the field becomes that row. */
    final Map<String, String> baseData = new HashMap<>();
    private final Map<String, Integer> current = new HashMap<>();
    /** label (field, entry[row].field) -> value shown, in the order first set. */
    final Map<String, String> changes = new LinkedHashMap<>();
    private String lastEntry;

    public FormModel(DynamicObject data, FormView view) {
        this.data = data;
        this.view = view;
    }

    /** Entry keys from the bill down to the entry holding the field; null for a header field. */
    public List<String> pathOf(String field) {
        if (data.values().containsKey(field)) {
            return null;
        }
        List<String> p = find(data, field, new ArrayList<>(), true);
        if (p == null && entryOfField.containsKey(field)) {
            p = entryPath(entryOfField.get(field));
        }
        return p;
    }

    private List<String> find(DynamicObject obj, String name, List<String> prefix, boolean field) {
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                List<String> here = new ArrayList<>(prefix);
                here.add(e.getKey());
                if (!field && e.getKey().equals(name)) {
                    return here;
                }
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (field && row.values().containsKey(name)) {
                        return here;
                    }
                    List<String> deeper = find(row, name, here, field);
                    if (deeper != null) {
                        return deeper;
                    }
                }
            }
        }
        return null;
    }

    /** Entry keys from the bill down to the entry; an unknown entry is taken as one of the header. */
    public List<String> entryPath(String entry) {
        List<String> p = find(data, entry, new ArrayList<>(), false);
        return p == null ? new ArrayList<>(List.of(entry)) : p;
    }

    private DynamicObjectCollection rows(List<String> path, int parentRow) {
        DynamicObject cur = data;
        for (int i = 0; i < path.size() - 1; i++) {
            DynamicObjectCollection c = cur.getDynamicObjectCollection(path.get(i));
            cur = c.get(i == path.size() - 2 && parentRow >= 0 ? parentRow : Math.max(getEntryCurrentRowIndex(path.get(i)), 0));
        }
        return cur.getDynamicObjectCollection(path.get(path.size() - 1));
    }

    private List<String> pathForSet(String field) {
        List<String> p = pathOf(field);
        if (p == null && !data.values().containsKey(field) && lastEntry != null) {
            p = entryPath(lastEntry);
        }
        return p;
    }

    @Override
    public Object getValue(String key) {
        List<String> p = pathOf(key);
        if (p == null) {
            return data.get(key);
        }
        int row = getEntryCurrentRowIndex(p.get(p.size() - 1));
        return row < 0 ? null : getValue(key, row);
    }

    @Override
    public Object getValue(String key, int row) {
        return getValue(key, row, -1);
    }

    @Override
    public Object getValue(String key, int row, int parentRow) {
        List<String> p = pathOf(key);
        return p == null ? data.get(key) : rows(p, parentRow).get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        List<String> p = pathOf(key);
        if (p == null) {
            put(key, value, -1, -1, true);
        } else {
            put(key, value, Math.max(getEntryCurrentRowIndex(p.get(p.size() - 1)), 0), -1, true);
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        put(key, value, row, -1, true);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        put(key, value, row, parentRow, true);
    }

    /** Sets a value; record=false for what the user typed (the runner's input). */
    public void put(String key, Object value, int row, int parentRow, boolean record) {
        List<String> p = row < 0 ? null : pathForSet(key);
        DynamicObject target = p == null ? data : rows(p, parentRow).get(row);
        Object old = target.get(key);
        if (value != null && !(value instanceof DynamicObject) && (baseData.containsKey(key) || old instanceof DynamicObject)) {
            String entity = baseData.containsKey(key) ? baseData.get(key) : ((DynamicObject) old).getDynamicObjectType().getName();
            DynamicObject found = Store.find(entity, value instanceof Number ? ((Number) value).longValue() : value);
            if (found != null) {
                value = found;
            }
        }
        target.set(key, value);
        String label = label(p, row, parentRow) + key;
        if (record) {
            changes.put(label, FormView.show(value));
            view.log("set " + label + " = " + FormView.show(value));
        } else {
            view.log("input " + label + " = " + FormView.show(value));
        }
        boolean same = old instanceof BigDecimal && value instanceof BigDecimal ? ((BigDecimal) old).compareTo((BigDecimal) value) == 0
                : java.util.Objects.equals(old, value);
        if (record && view.cascade && view.plugin != null && p != null && !same) {
            Object was = old, now = value;
            view.plugin.propertyChanged(new kd.bos.entity.datamodel.events.PropertyChangedArgs(() -> key,
                    new kd.bos.entity.datamodel.events.ChangeData[]{new kd.bos.entity.datamodel.events.ChangeData(row, parentRow, was, now, target)}));
        }
    }

    private String label(List<String> p, int row, int parentRow) {
        if (p == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < p.size() - 1; i++) {
            b.append(p.get(i)).append('[').append(i == p.size() - 2 && parentRow >= 0 ? parentRow : Math.max(getEntryCurrentRowIndex(p.get(i)), 0)).append("].");
        }
        return b.append(p.get(p.size() - 1)).append('[').append(row).append("].").toString();
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        Object t = data.getDataEntityType();
        return t instanceof MainEntityType ? (MainEntityType) t : new MainEntityType(data.getDataEntityType().getName());
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryPath(entryKey), -1);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey, int parentRow) {
        return rows(entryPath(entryKey), parentRow);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject line = new DynamicObject(rows.getDynamicObjectType());
        line.set("id", Store.nextId());
        if (!rows.isEmpty()) {
            for (Map.Entry<String, Object> e : rows.get(0).values().entrySet()) {
                Object v = e.getValue();
                if (!line.values().containsKey(e.getKey())) {
                    line.set(e.getKey(), v instanceof BigDecimal ? BigDecimal.ZERO : v instanceof Boolean ? Boolean.FALSE
                            : v instanceof DynamicObjectCollection ? new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), line) : null);
                }
            }
        }
        rows.add(row, line);
        current.put(entryKey, row);
        lastEntry = entryKey;
        changes.put(label(entryPath(entryKey), row, -1) + "(row)", "new");
        view.log("new row " + entryKey + "[" + row + "]");
        return row;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        remove(entryKey, row, true);
    }

    public void remove(String entryKey, int row, boolean record) {
        getEntryEntity(entryKey).remove(row);
        if (record) {
            changes.put(entryKey + "[" + row + "].(row)", "deleted");
        }
        view.log((record ? "" : "input ") + "delete row " + entryKey + "[" + row + "]");
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = current.get(entryKey);
        if (row != null) {
            return row;
        }
        List<String> p = entryPath(entryKey);
        if (p.size() > 1) {
            return 0;
        }
        Object rows = data.get(entryKey);
        return rows instanceof DynamicObjectCollection && !((DynamicObjectCollection) rows).isEmpty() ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        current.put(entryKey, row);
    }
}
