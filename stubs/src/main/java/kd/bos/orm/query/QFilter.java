/* Stand-in for the kd.bos host platform: a filter on (dotted) property paths, evaluated against in-memory rows. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Holds one comparison plus nested filters that must all hold, and evaluates them in memory
 * against values a resolver supplies, where the platform turns a QFilter into a database query.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        nests.add(other);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Every property path this filter and its nested filters read. */
    public List<String> properties() {
        List<String> all = new ArrayList<>();
        all.add(property);
        for (QFilter nest : nests) {
            all.addAll(nest.properties());
        }
        return all;
    }

    /** Evaluates the filter and its nested ones, all of which must hold, reading values through the resolver. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = compare(resolver.apply(property), cp, value);
        for (QFilter nest : nests) {
            result = result && nest.test(resolver);
        }
        return result;
    }

    public static boolean compare(Object value, String cp, Object expected) {
        Object actual = plain(value);
        switch (cp) {
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return !(actual == null || "".equals(actual));
            case "in":
                return members(expected).stream().anyMatch(e -> same(actual, e));
            case "not in":
                return members(expected).stream().noneMatch(e -> same(actual, e));
            case "like":
                return actual != null && actual.toString().matches(likeRegex(String.valueOf(expected)));
            case "not like":
                return actual == null || !actual.toString().matches(likeRegex(String.valueOf(expected)));
            case "=":
                return same(actual, expected);
            case "!=":
            case "<>":
                return !same(actual, expected);
            default:
                Integer c = order(actual, plain(expected));
                if (c == null) {
                    return false;
                }
                switch (cp) {
                    case ">": return c > 0;
                    case ">=": return c >= 0;
                    case "<": return c < 0;
                    case "<=": return c <= 0;
                    default: throw new IllegalArgumentException("unknown compare operator: " + cp);
                }
        }
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    private static Collection<?> members(Object expected) {
        if (expected instanceof Collection) {
            return (Collection<?>) expected;
        }
        if (expected instanceof Object[]) {
            return Arrays.asList((Object[]) expected);
        }
        if (expected instanceof long[]) {
            return Arrays.stream((long[]) expected).boxed().toList();
        }
        return expected == null ? List.of() : List.of(expected);
    }

    private static boolean same(Object a, Object b) {
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        Integer c = order(a, b);
        return c != null ? c == 0 : a.toString().equals(b.toString());
    }

    private static Integer order(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = a instanceof Date ? (Date) a : DynamicObjectType.parseDate(a.toString());
            Date y = b instanceof Date ? (Date) b : DynamicObjectType.parseDate(b.toString());
            return x == null || y == null ? null : x.compareTo(y);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b) ? 0 : null;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return null;
    }

    private static String likeRegex(String pattern) {
        StringBuilder regex = new StringBuilder("(?s)");
        for (char ch : pattern.toCharArray()) {
            regex.append(ch == '%' ? ".*" : ch == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(ch)));
        }
        return regex.toString();
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " nested");
    }
}
