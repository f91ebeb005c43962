// Stand-in for the framework library's bill link helper: source and target bills of a bill, from the
// push links of the host's store (host.Store links); target rows are read from the store.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class TmcBotpHelper {

    private TmcBotpHelper() {
    }

    /** Ids of the bills of entity target that have the bill (source, sourceId) as their source bill. */
    public static Long[] getSourceBillIds(String source, long sourceId, String target) {
        return getTargetBillIds(source, sourceId, target);
    }

    /** Ids of the bills of entity target made from the bill (source, sourceId). */
    public static Long[] getTargetBillIds(String source, Long sourceId, String target) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Store.Link link : Store.links()) {
            if (link.sourceId == sourceId && Store.isA(link.source, source) && Store.isA(link.target, target)) {
                ids.add(link.targetId);
            }
        }
        return ids.toArray(new Long[0]);
    }

    /** The target bills of entity target made from the bill that pass the filter (null: all). */
    public static DynamicObject[] getTargetBills(String source, Long sourceId, String target, QFilter filter) {
        return Query.load(target, filters(source, sourceId, target, filter), null).toArray(new DynamicObject[0]);
    }

    public static boolean isExistTargetBills(String source, long sourceId, String[] targets) {
        return Arrays.stream(targets).anyMatch(target -> getTargetBillIds(source, sourceId, target).length > 0);
    }

    /** Flat rows of the selected fields of the target bills made from the bill. */
    public static DynamicObjectCollection queryTargetBills(String source, long sourceId, String target, String selectFields) {
        return Query.query(target, selectFields, filters(source, sourceId, target, null), null, -1);
    }

    private static QFilter[] filters(String source, Long sourceId, String target, QFilter filter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "in", Arrays.asList(getTargetBillIds(source, sourceId, target))));
        if (filter != null) {
            filters.add(filter);
        }
        return filters.toArray(new QFilter[0]);
    }
}
