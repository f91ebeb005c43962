// Stand-in for the host platform's base data service: an org's accounting info from its
// bd_accountinginfo row in the store; empty when the org has none.
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static Map<String, Long> getBaseAccountingInfo(Long orgId) {
        Map<String, Long> info = new HashMap<>();
        List<DynamicObject> rows = Query.load("bd_accountinginfo", new QFilter[]{new QFilter("org", "=", orgId)}, null);
        if (!rows.isEmpty() && rows.get(0).getLong("basecurrency_id") != 0L) {
            info.put("baseCurrencyID", rows.get(0).getLong("basecurrency_id"));
        }
        return info;
    }
}
