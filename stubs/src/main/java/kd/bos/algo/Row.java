/* Stand-in for the kd.bos host platform: one row of a DataSet, read by column name. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class Row {

    private final List<String> names;
    private final Object[] values;

    public Row(List<String> names, Object[] values) {
        this.names = names;
        this.values = values;
    }

    public Object get(String name) {
        int i = names.indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + name);
        }
        return values[i];
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }
}
