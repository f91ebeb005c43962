// Host stand-in: makes a target bill from a source bill, as a push by a convert rule does. A rule
// file (rules/<id>.json) names "source", "target" and "fields" (target property -> source path,
// or "=text" for a fixed value); target properties not in "fields" take the source property of
// the same name, entries included, except the id and the bill status. A made bill is linked to
// its source when it is first stored, as the link travels with the bill.
package host;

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

    public static DynamicObject make(DynamicObject source, String target, String ruleId) {
        JSONObject rule = ruleId == null ? null : Metadata.rule(ruleId);
        if (ruleId != null && rule == null) {
            throw new IllegalArgumentException("no convert rule " + ruleId);
        }
        DynamicObject bill = new DynamicObject(Metadata.type(target));
        copySameNamed(source, bill);
        JSONObject fields = rule == null ? null : rule.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                String path = field.getValue().toString();
                if (path.startsWith("=")) {
                    bill.set(field.getKey(), path.substring(1));
                } else {
                    java.util.List<Object> values = Query.values(source, path, null);
                    bill.set(field.getKey(), values.isEmpty() ? null : values.get(0));
                }
            }
        }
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
