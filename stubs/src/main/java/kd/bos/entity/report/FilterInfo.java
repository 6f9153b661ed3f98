/* Stand-in for the kd.bos host platform: a report's filter values by field name. */
package kd.bos.entity.report;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterInfo {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public void addFilterItem(String name, Object value) {
        values.put(name, value);
    }

    public Object getValue(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? null : v.toString();
    }

    public Date getDate(String name) {
        return (Date) values.get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.get(name);
    }
}
