/* Stand-in for the kd.bos host platform: an in-memory row set read once by iteration, with the operations the project uses. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    /** Query results not closed yet: the host's open cursors. */
    static final Set<DataSet> OPEN = Collections.newSetFromMap(new IdentityHashMap<>());

    private static final Pattern CASE = Pattern.compile("(?i)case\\s+when\\s+(.+?)\\s+then\\s+(.+?)\\s+else\\s+(.+?)\\s+end");
    private static final Pattern IN = Pattern.compile("(?i)(\\S+)\\s+(not\\s+in|in)\\s*\\((.*)\\)");
    private static final Pattern NULL = Pattern.compile("(?i)(\\S+)\\s+(is\\s+not\\s+null|is\\s+null)");
    private static final Pattern COMPARE = Pattern.compile("(\\S+?)\\s*(>=|<=|<>|!=|=|>|<)\\s*(.+)");

    private final List<String> names;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(List<String> names, List<Object[]> rows) {
        this.names = names;
        this.rows = rows;
    }

    List<Row> rows() {
        List<Row> list = new ArrayList<>();
        rows.forEach(v -> list.add(new Row(names, v)));
        return list;
    }

    public List<String> names() {
        return names;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new Row(names, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        OPEN.remove(this);
    }

    /** A query result, open until closed. */
    public static DataSet opened(DataSet set) {
        OPEN.add(set);
        return set;
    }

    /** Closes every open query result; answers how many were left open. */
    public static int release() {
        int n = OPEN.size();
        OPEN.clear();
        return n;
    }

    public DataSet copy() {
        return new DataSet(names, new ArrayList<>(rows.subList(cursor, rows.size())));
    }

    /** Rows of both sets, matched by column position; the columns keep this set's names. */
    public DataSet union(DataSet other) {
        if (other.names.size() != names.size()) {
            throw new IllegalArgumentException("union: " + names.size() + " fields against " + other.names.size());
        }
        List<Object[]> all = new ArrayList<>(rows.subList(cursor, rows.size()));
        all.addAll(other.rows.subList(other.cursor, other.rows.size()));
        return new DataSet(names, all);
    }

    public DataSet addField(String expression, String alias) {
        List<String> more = new ArrayList<>(names);
        more.add(alias);
        List<Object[]> out = new ArrayList<>();
        for (Row row : copy().rows()) {
            Object[] v = Arrays.copyOf(rowValues(row), names.size() + 1);
            v[names.size()] = eval(expression, row::get);
            out.add(v);
        }
        return new DataSet(more, out);
    }

    public DataSet filter(String condition) {
        List<Object[]> out = new ArrayList<>();
        for (Row row : copy().rows()) {
            if (test(condition, row::get)) {
                out.add(rowValues(row));
            }
        }
        return new DataSet(names, out);
    }

    /** Sorts on the fields in turn ("name" or "name desc"); nulls come first. */
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String f : fields) {
            String[] p = f.trim().split("\\s+");
            int i = names.indexOf(p[0]);
            Comparator<Object[]> c = (a, b) -> compare(a[i], b[i]);
            order = order.thenComparing(p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? c.reversed() : c);
        }
        List<Object[]> out = new ArrayList<>(rows.subList(cursor, rows.size()));
        out.sort(order);
        return new DataSet(names, out);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(copy(), other.copy(), true);
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(copy(), other.copy(), false);
    }

    private Object[] rowValues(Row row) {
        Object[] v = new Object[names.size()];
        for (int i = 0; i < v.length; i++) {
            v[i] = row.get(i);
        }
        return v;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (QFilter.compare(a, "=", b)) {
            return 0;
        }
        return QFilter.compare(a, "<", b) ? -1 : 1;
    }

    /** Conditions: "x is [not] null", "x [not] in (v, ...)", "x op value" with =, <>, !=, <, <=, >, >=. */
    public static boolean test(String condition, Function<String, Object> fields) {
        String c = condition.trim();
        Matcher m = NULL.matcher(c);
        if (m.matches()) {
            return QFilter.compare(fields.apply(m.group(1)), m.group(2).toLowerCase().replaceAll("\\s+", " "), null);
        }
        m = IN.matcher(c);
        if (m.matches()) {
            List<Object> values = new ArrayList<>();
            for (String v : m.group(3).split(",")) {
                if (!v.trim().isEmpty()) {
                    values.add(eval(v, fields));
                }
            }
            return QFilter.compare(fields.apply(m.group(1)), m.group(2).toLowerCase().replaceAll("\\s+", " "), values);
        }
        m = COMPARE.matcher(c);
        if (m.matches()) {
            return QFilter.compare(eval(m.group(1), fields), m.group(2), eval(m.group(3), fields));
        }
        throw new IllegalArgumentException("condition not understood: " + condition);
    }

    /** Values: null, 'text', numbers, field names, "case when <condition> then a else b end"; a trailing "as name" is ignored. */
    public static Object eval(String expression, Function<String, Object> fields) {
        String e = expression.trim().replaceFirst("(?i)\\s+as\\s+\\w+$", "");
        Matcher m = CASE.matcher(e);
        if (m.matches()) {
            return test(m.group(1), fields) ? eval(m.group(2), fields) : eval(m.group(3), fields);
        }
        if ("null".equalsIgnoreCase(e)) {
            return null;
        }
        if (e.length() > 1 && e.startsWith("'") && e.endsWith("'")) {
            return e.substring(1, e.length() - 1);
        }
        if (e.matches("-?\\d+")) {
            return Long.valueOf(e);
        }
        if (e.matches("-?\\d*\\.\\d+")) {
            return new java.math.BigDecimal(e);
        }
        return fields.apply(e);
    }

    /** The field paths an expression reads. */
    public static List<String> paths(String expression) {
        List<String> found = new ArrayList<>();
        Matcher m = Pattern.compile("'[^']*'|([A-Za-z_][\\w.]*)").matcher(expression.replaceFirst("(?i)\\s+as\\s+\\w+$", ""));
        while (m.find()) {
            String w = m.group(1);
            if (w != null && !w.matches("(?i)case|when|then|else|end|null|is|not|in|and|or")) {
                found.add(w);
            }
        }
        return found;
    }
}
