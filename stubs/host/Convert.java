// Host stand-in: makes a target bill from a source bill, as a push by a convert rule does. A rule
// file (rules/<id>.json) names "source", "target" and "fields" (target property -> source path,
// or "=text" for a fixed value); target properties not in "fields" take the source property of
// the same name, entries included (multi base data not), except the id and the bill status; a target entity with a code
// rule (bos_coderule) takes its bill number from it. A rule may name "split", an
// entry of the source: the push then makes one bill per row of that entry, its paths through that
// entry reading that row (a note pushed to one trade per entry row). A made bill gets its id at
// once, and is linked to its source bill when it is first stored, as the link travels with the bill.
// A rule may also name "join": alias -> {"entity", "where": {"<field>[ <op>]": <value>}, "order"},
// the first stored row of that entity that matches, whose fields a path "alias.field" reads. A
// field's value is then a source path, "=text", "$today", "<value> * <value>" or "<value> / <value>"
// (10 decimals, half up; a division by zero gives 0), or {"if": [<value>, <value>], "then": <value>, "else": <value>} chosen by
// the two being equal (the second may be an array of values: equal to any of them); "$<name>"
// reads the push's variable of that name (the operation's variables, or the push args' custom
// parameters). With a split, "where": {"<path>[ <op>]": <value>} keeps only the rows that
// match (a note's rows not yet pushed), and "pair": "<alias>" takes the rows two by two: paths
// through the split entry read the first row, "alias.field" the second (a swap's near and far
// rows). "entries": target entry -> {"ids": {<source path>: <entity>}, "as": <alias>, "fields",
// "collect"} adds a target row for each stored row of that entity whose id the path reaches, its
// fields read that row as "alias.field" ("alias.$entity" is its entity); "collect":
// {<multi base-data property>: <value>} adds each row's value to that header property once.
package host;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.fbp.common.util.TcDateUtils;

public final class Convert {

    private static final Map<DynamicObject, DynamicObject> SOURCES = new WeakHashMap<>();
    private static final ThreadLocal<OperateOption> OPTION = new ThreadLocal<>();

    private Convert() {
    }

    /** Links a made bill, now stored, to the bill it was made from. */
    static void linkSaved(DynamicObject bill) {
        DynamicObject source = SOURCES.remove(bill);
        if (source != null) {
            Store.link(source.getDataEntityType().getName(), source.getLong("id"), bill.getDataEntityType().getName(), bill.getLong("id"));
        }
    }

    /** The bills made from the source: one, or one per row of the rule's split entry; the rule's "$<name>" reads the option's variables. */
    public static List<DynamicObject> make(DynamicObject source, String target, String ruleId, OperateOption option) {
        JSONObject rule = ruleId == null ? null : Metadata.rule(ruleId);
        if (ruleId != null && rule == null) {
            throw new IllegalArgumentException("no convert rule " + ruleId);
        }
        OPTION.set(option);
        try {
            return make(source, target, rule);
        } finally {
            OPTION.remove();
        }
    }

    private static List<DynamicObject> make(DynamicObject source, String target, JSONObject rule) {
        String split = rule == null ? null : rule.getString("split");
        String pair = rule == null ? null : rule.getString("pair");
        List<DynamicObject> rows = split == null ? Collections.<DynamicObject>singletonList(null) : source.getDynamicObjectCollection(split);
        List<DynamicObject> bills = new ArrayList<>();
        for (int i = 0; i < rows.size(); i += pair == null ? 1 : 2) {
            Map<String, DynamicObject> bound = split == null ? null : Collections.singletonMap(split, rows.get(i));
            Map<String, DynamicObject> joined = new HashMap<>();
            if (pair != null) {
                joined.put(pair, i + 1 < rows.size() ? rows.get(i + 1) : null);
            }
            if (bound == null || matches(source, bound, rule.getJSONObject("where"))) {
                bills.add(make(source, target, rule, bound, joined));
            }
        }
        return bills;
    }

    private static boolean matches(DynamicObject source, Map<String, DynamicObject> bound, JSONObject where) {
        if (where != null) {
            for (Map.Entry<String, Object> condition : where.entrySet()) {
                if (!filter(condition.getKey(), condition.getValue()).matches(source, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The filter of a condition keyed "<path>[ <op>]" (= when no op is given). */
    private static QFilter filter(String key, Object value) {
        String[] words = key.trim().split("\\s+");
        return new QFilter(words[0], words.length > 1 ? words[1] : "=", value);
    }

    private static DynamicObject make(DynamicObject source, String target, JSONObject rule, Map<String, DynamicObject> bound, Map<String, DynamicObject> joined) {
        DynamicObject bill = new DynamicObject(Metadata.type(target));
        copySameNamed(source, bill);
        JSONObject fields = rule == null ? null : rule.getJSONObject("fields");
        if (fields != null) {
            JSONObject joins = rule.getJSONObject("join");
            if (joins != null) {
                for (String alias : joins.keySet()) {
                    joined.put(alias, join(source, bound, joined, joins.getJSONObject(alias)));
                }
            }
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                bill.set(field.getKey(), value(source, bound, joined, field.getValue()));
            }
        }
        JSONObject entries = rule == null ? null : rule.getJSONObject("entries");
        for (String entry : entries == null ? Collections.<String>emptySet() : entries.keySet()) {
            fill(bill, entry, entries.getJSONObject(entry), source, bound, joined);
        }
        bill.set("id", Store.newId());
        String number = bill.getDataEntityType().getProperty("billno") == null ? null : CodeRuleServiceHelper.getNumber(target, bill, null);
        if (number != null) {
            bill.set("billno", number);
        }
        SOURCES.put(bill, source);
        return bill;
    }

    /** Adds a row to the target entry for each stored row whose id a path of "ids" reaches. */
    private static void fill(DynamicObject bill, String entry, JSONObject spec, DynamicObject source, Map<String, DynamicObject> bound, Map<String, DynamicObject> joined) {
        JSONObject ids = spec.getJSONObject("ids");
        JSONObject collect = spec.containsKey("collect") ? spec.getJSONObject("collect") : new JSONObject();
        for (String path : ids.keySet()) {
            for (Object id : Query.values(source, path, bound)) {
                DynamicObject found = Store.load(ids.getString(path), id);
                if (found == null) {
                    continue;
                }
                Map<String, DynamicObject> aliases = new HashMap<>(joined);
                aliases.put(spec.getString("as"), found);
                DynamicObject row = bill.getDynamicObjectCollection(entry).addNew();
                for (Map.Entry<String, Object> field : spec.getJSONObject("fields").entrySet()) {
                    row.set(field.getKey(), value(source, bound, aliases, field.getValue()));
                }
                for (Map.Entry<String, Object> field : collect.entrySet()) {
                    Object value = value(source, bound, aliases, field.getValue());
                    DynamicObjectCollection into = bill.getDynamicObjectCollection(field.getKey());
                    if (value != null && into.stream().noneMatch(r -> value.equals(r.get("fbasedataid_id")))) {
                        into.addNew().set("fbasedataid", value);
                    }
                }
            }
        }
    }

    private static DynamicObject join(DynamicObject source, Map<String, DynamicObject> bound, Map<String, DynamicObject> joined, JSONObject join) {
        JSONObject where = join.getJSONObject("where");
        QFilter[] filters = new QFilter[where.size()];
        int i = 0;
        for (Map.Entry<String, Object> condition : where.entrySet()) {
            Object value = condition.getValue() instanceof String ? value(source, bound, joined, condition.getValue()) : condition.getValue();
            filters[i++] = filter(condition.getKey(), value);
        }
        List<DynamicObject> rows = Query.load(join.getString("entity"), filters, join.getString("order"));
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Object value(DynamicObject source, Map<String, DynamicObject> bound, Map<String, DynamicObject> joined, Object spec) {
        if (spec instanceof JSONObject) {
            JSONObject choice = (JSONObject) spec;
            List<Object> pair = choice.getJSONArray("if");
            Object first = value(source, bound, joined, pair.get(0));
            List<?> others = pair.get(1) instanceof List ? (List<?>) pair.get(1) : pair.subList(1, 2);
            boolean equal = others.stream().anyMatch(other -> Objects.equals(first, value(source, bound, joined, other)));
            return value(source, bound, joined, choice.get(equal ? "then" : "else"));
        }
        String path = spec.toString().trim();
        if (path.startsWith("=")) {
            return path.substring(1);
        }
        if ("$today".equals(path)) {
            return TcDateUtils.getCurrentDate();
        }
        if (path.startsWith("$")) {
            return OPTION.get() == null ? null : OPTION.get().getVariableValue(path.substring(1));
        }
        for (String op : new String[]{" * ", " / "}) {
            int at = path.indexOf(op);
            if (at > 0) {
                Object left = value(source, bound, joined, path.substring(0, at));
                Object right = value(source, bound, joined, path.substring(at + op.length()));
                if (left == null || right == null) {
                    return null;
                }
                BigDecimal a = new BigDecimal(left.toString());
                BigDecimal b = new BigDecimal(right.toString());
                return " * ".equals(op) ? a.multiply(b) : b.signum() == 0 ? BigDecimal.ZERO : a.divide(b, 10, RoundingMode.HALF_UP);
            }
        }
        String[] segments = path.split("\\.", 2);
        if (segments.length > 1 && joined.containsKey(segments[0])) {
            DynamicObject row = joined.get(segments[0]);
            if ("$entity".equals(segments[1])) {
                return row == null ? null : row.getDataEntityType().getName();
            }
            List<Object> values = row == null ? null : Query.values(row, segments[1], null);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
        List<Object> values = Query.values(source, path, bound);
        return values.isEmpty() ? null : values.get(0);
    }

    private static void copySameNamed(DynamicObject source, DynamicObject target) {
        DynamicObjectType sourceType = source.getDataEntityType();
        for (IDataEntityProperty property : target.getDataEntityType().getProperties()) {
            Prop prop = (Prop) property;
            Prop from = (Prop) sourceType.getProperty(prop.name);
            if (from == null || "id".equals(prop.name) || "billstatus".equals(prop.name) || from.isCollection() != prop.isCollection()) {
                continue;
            }
            if ("entry".equals(prop.kind) && "entry".equals(from.kind)) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(prop.name);
                for (DynamicObject sourceRow : source.getDynamicObjectCollection(prop.name)) {
                    copySameNamed(sourceRow, rows.addNew());
                }
            } else if (!prop.isCollection()) {
                target.set(prop.name, source.get(prop.name));
            }
        }
    }
}
