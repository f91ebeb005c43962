// Stand-in for the host platform's bill link tracker: the target bills pushed from source bills (host.Store links).
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import host.Store;

public final class BFTrackerServiceHelper {

    private BFTrackerServiceHelper() {
    }

    /** Target entity -> ids of the bills made from the given source bills. */
    public static Map<String, HashSet<Long>> findTargetBills(String source, Long[] ids) {
        List<Long> sourceIds = Arrays.asList(ids);
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (Store.Link link : Store.links()) {
            if (Store.isA(link.source, source) && sourceIds.contains(link.sourceId)) {
                targets.computeIfAbsent(link.target, t -> new HashSet<>()).add(link.targetId);
            }
        }
        return targets;
    }
}
