// Host stand-in: reads the store with filters, as the platform's ORM would. Paths run through
// base data and entries ("currency.number", "entryentity.billid"); a query that selects entry
// fields gives one flat row per entry row (left join), keyed by the selected paths. A filter that names
// ids (id = or id in, joined by and) on an entity with a base finds them among all rows of its table,
// as trades of every kind are rows of tm_trade.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Answers load and query by scanning copies of the stored rows and keeping those that every
 * non-null filter matches, then sorting them. In query, the first selected field whose leading
 * segment is an entry or mulref names the collection to expand. Each of its rows, or a lone null
 * when it has none, is bound in turn, and each binding that matches becomes one flat row; top
 * stops the output early. A path through a collection gives several values, but a flat field or a
 * sort key takes only the first. Numbers compare as BigDecimal, and nulls sort first.
 */
public final class Query {

    private Query() {
    }

    /** The values a path reaches from the row: several when it runs through an entry. */
    public static List<Object> values(DynamicObject row, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        walk(row, path.trim().split("\\."), 0, bound, out);
        return out;
    }

    private static void walk(DynamicObject obj, String[] segments, int i, Map<String, DynamicObject> bound, List<Object> out) {
        String segment = segments[i];
        boolean last = i == segments.length - 1;
        Prop prop = (Prop) obj.getDataEntityType().getProperty(segment);
        if (prop == null || !(prop.isCollection() || "ref".equals(prop.kind))) {
            out.add(obj.get(segment));
            return;
        }
        if (prop.isCollection()) {
            List<DynamicObject> rows = obj.getDynamicObjectCollection(prop.name);
            if (bound != null && bound.containsKey(prop.name)) {
                rows = bound.get(prop.name) == null ? Collections.emptyList() : Collections.singletonList(bound.get(prop.name));
            }
            for (DynamicObject row : rows) {
                if (last) {
                    out.add(row.getPkValue());
                } else {
                    walk(row, segments, i + 1, bound, out);
                }
            }
            return;
        }
        DynamicObject ref = obj.getDynamicObject(prop.name);
        if (last || ref == null) {
            out.add(ref == null ? null : ref.getPkValue());
        } else {
            walk(ref, segments, i + 1, null, out);
        }
    }

    private static boolean matches(DynamicObject row, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(row, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static final class Hit {
        final DynamicObject row;
        final Map<String, DynamicObject> bound;

        Hit(DynamicObject row, Map<String, DynamicObject> bound) {
            this.row = row;
            this.bound = bound;
        }

        Object first(String path) {
            List<Object> values = values(row, path, bound);
            return values.isEmpty() ? null : values.get(0);
        }
    }

    private static List<Hit> find(String entity, QFilter[] filters, String expand, String orderBy) {
        List<Hit> hits = new ArrayList<>();
        boolean namesIds = filters != null && Arrays.stream(filters).anyMatch(f -> f != null && f.namesIds());
        for (DynamicObject row : Store.rows(entity, namesIds && Metadata.base(entity) != null)) {
            if (expand == null) {
                if (matches(row, filters, null)) {
                    hits.add(new Hit(row, null));
                }
                continue;
            }
            List<DynamicObject> entryRows = new ArrayList<>(row.getDynamicObjectCollection(expand));
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                Map<String, DynamicObject> bound = new HashMap<>();
                bound.put(expand, entryRow);
                if (matches(row, filters, bound)) {
                    hits.add(new Hit(row, bound));
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Hit> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                // TO_DECIMAL(path) orders a text property by its number
                boolean toDecimal = words[0].toUpperCase().startsWith("TO_DECIMAL(") && words[0].endsWith(")");
                String path = toDecimal ? words[0].substring(11, words[0].length() - 1) : words[0];
                Comparator<Hit> next = Comparator.comparing(h -> (Comparable) comparable(toDecimal && h.first(path) != null
                        ? new java.math.BigDecimal(h.first(path).toString()) : h.first(path)), Comparator.nullsFirst(Comparator.naturalOrder()));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    next = next.reversed();
                }
                order = order == null ? next : order.thenComparing(next);
            }
            hits.sort(order);
        }
        return hits;
    }

    @SuppressWarnings("rawtypes")
    private static Comparable comparable(Object value) {
        if (value instanceof Number) {
            return new java.math.BigDecimal(value.toString());
        }
        return (Comparable) value;
    }

    /** Copies of the bills that pass the filters, in the order asked. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Hit hit : find(entity, filters, null, orderBy)) {
            rows.add(hit.row);
        }
        return rows;
    }

    /** Flat rows holding the selected paths; top below 0 means all. */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<String> fields = new ArrayList<>();
        for (String field : select.split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        DynamicObjectType type = Metadata.type(entity);
        String expand = null;
        for (String field : fields) {
            Prop prop = (Prop) type.getProperty(field.split("\\.")[0]);
            if (prop != null && prop.isCollection()) {
                expand = prop.name;
                break;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String field : fields) {
            if (rowType.getProperty(field) == null) {
                rowType.getProperties().add(new Prop(field, "value", null, null));
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (Hit hit : find(entity, filters, expand, orderBy)) {
            if (top >= 0 && rows.size() >= top) {
                break;
            }
            DynamicObject flat = new DynamicObject(rowType);
            for (String field : fields) {
                flat.set(field, hit.first(field));
            }
            rows.add(flat);
        }
        return rows;
    }
}
