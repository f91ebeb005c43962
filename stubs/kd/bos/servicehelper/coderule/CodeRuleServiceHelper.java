// Stand-in for the host platform's bill number service: the bos_coderule row of the entity gives the
// number (prefix, then the next serial padded with zeros to digits) and keeps the last serial given.
// With no rule for the entity there is no number (null).
package kd.bos.servicehelper.coderule;

import java.util.List;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    public static String getNumber(String entity, DynamicObject bill, String orgId) {
        List<DynamicObject> rules = Query.load("bos_coderule", new QFilter[]{new QFilter("entity", "=", entity)}, null);
        if (rules.isEmpty()) {
            return null;
        }
        DynamicObject rule = rules.get(0);
        long serial = rule.getLong("lastserial") + 1;
        rule.set("lastserial", serial);
        Store.save(rule);
        int digits = rule.getInt("digits");
        return rule.getString("prefix") + (digits > 0 ? String.format("%0" + digits + "d", serial) : String.valueOf(serial));
    }
}
