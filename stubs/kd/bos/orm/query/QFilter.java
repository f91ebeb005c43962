// Stand-in for the host platform's query filter, evaluated in Java over property paths
// (host.Query resolves the paths); and/or chain from left to right. host.Query asks whether a filter
// names ids (namesIds).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import host.Prop;
import host.Query;
import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the filter keeps to the ids it names: id = or id in, joined to the rest by and alone. */
    public boolean namesIds() {
        boolean names = "id".equals(property) && ("=".equals(cp) || "in".equals(cp));
        for (Object[] nest : nests) {
            if ("or".equals(nest[0])) {
                return false;
            }
            names = names || ((QFilter) nest[1]).namesIds();
        }
        return names;
    }

    /** Whether the row passes; bound gives the entry row that a joined query stands on. */
    public boolean matches(DynamicObject row, Map<String, DynamicObject> bound) {
        boolean result = test(Query.values(row, property, bound));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).matches(row, bound);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean test(List<Object> values) {
        if ("is null".equals(cp)) {
            return values.stream().allMatch(v -> v == null || "".equals(v));
        }
        for (Object v : values) {
            if (testOne(v)) {
                return true;
            }
        }
        return values.isEmpty() && ("!=".equals(cp) || "not in".equals(cp));
    }

    private boolean testOne(Object actual) {
        switch (cp) {
            case "=": return compare(actual, value) == 0;
            case "!=": return compare(actual, value) != 0;
            case "<": return compare(actual, value) < 0;
            case "<=": return compare(actual, value) <= 0;
            case ">": return compare(actual, value) > 0;
            case ">=": return compare(actual, value) >= 0;
            case "in": return list(value).stream().anyMatch(v -> compare(actual, v) == 0);
            case "not in": return list(value).stream().noneMatch(v -> compare(actual, v) == 0);
            default: throw new IllegalArgumentException("unsupported filter operator " + cp);
        }
    }

    private static Collection<?> list(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.asList(Arrays.stream((long[]) value).boxed().toArray());
        }
        return Arrays.asList(value);
    }

    /** Compares a stored value with a filter value: numbers by value, dates by time, else as text. */
    private static int compare(Object actual, Object expected) {
        if (expected instanceof DynamicObject) {
            expected = ((DynamicObject) expected).getPkValue();
        }
        if (actual == null || expected == null) {
            return actual == expected ? 0 : actual == null ? -1 : 1;
        }
        if (actual instanceof Boolean || expected instanceof Boolean) {
            return Boolean.compare(Prop.truth(actual), Prop.truth(expected));
        }
        if (actual instanceof Date || expected instanceof Date) {
            Date a = actual instanceof Date ? (Date) actual : Prop.parseDate(actual.toString());
            Date b = expected instanceof Date ? (Date) expected : Prop.parseDate(expected.toString());
            return a == null || b == null ? (a == b ? 0 : a == null ? -1 : 1) : a.compareTo(b);
        }
        if (actual instanceof Number || expected instanceof Number) {
            try {
                return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString()));
            } catch (NumberFormatException e) {
                return actual.toString().compareTo(expected.toString());
            }
        }
        return actual.toString().compareTo(expected.toString());
    }
}
