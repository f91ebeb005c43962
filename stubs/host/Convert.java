// Host stand-in: makes a target bill from a source bill, as a push by a convert rule does. A rule
// file (rules/<id>.json) names "source", "target" and "fields" (target property -> source path,
// or "=text" for a fixed value); target properties not in "fields" take the source property of
// the same name, entries included, except the id and the bill status. A rule may name "split", an
// entry of the source: the push then makes one bill per row of that entry, its paths through that
// entry reading that row (a note pushed to one trade per entry row). A made bill gets its id at
// once, and is linked to its source bill when it is first stored, as the link travels with the bill.
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Convert {

    private static final Map<DynamicObject, DynamicObject> SOURCES = new WeakHashMap<>();

    private Convert() {
    }

    /** Links a made bill, now stored, to the bill it was made from. */
    static void linkSaved(DynamicObject bill) {
        DynamicObject source = SOURCES.remove(bill);
        if (source != null) {
            Store.link(source.getDataEntityType().getName(), source.getLong("id"), bill.getDataEntityType().getName(), bill.getLong("id"));
        }
    }

    /** The bills made from the source: one, or one per row of the rule's split entry. */
    public static List<DynamicObject> make(DynamicObject source, String target, String ruleId) {
        JSONObject rule = ruleId == null ? null : Metadata.rule(ruleId);
        if (ruleId != null && rule == null) {
            throw new IllegalArgumentException("no convert rule " + ruleId);
        }
        String split = rule == null ? null : rule.getString("split");
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject row : split == null ? Collections.<DynamicObject>singletonList(null) : source.getDynamicObjectCollection(split)) {
            bills.add(make(source, target, rule, split == null ? null : Collections.singletonMap(split, row)));
        }
        return bills;
    }

    private static DynamicObject make(DynamicObject source, String target, JSONObject rule, Map<String, DynamicObject> bound) {
        DynamicObject bill = new DynamicObject(Metadata.type(target));
        copySameNamed(source, bill);
        JSONObject fields = rule == null ? null : rule.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                String path = field.getValue().toString();
                if (path.startsWith("=")) {
                    bill.set(field.getKey(), path.substring(1));
                } else {
                    List<Object> values = Query.values(source, path, bound);
                    bill.set(field.getKey(), values.isEmpty() ? null : values.get(0));
                }
            }
        }
        bill.set("id", Store.newId());
        SOURCES.put(bill, source);
        return bill;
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
