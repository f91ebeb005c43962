/*
 * Recomputes, for each pl info touched by the given history rows, which history row counts as the
 * newest, treating the given rows as already gone. process groups the rows by their plbill and
 * loads that tbo_plinfo. If no other tbo_plinfo_history rows remain, it clears maxhistoryplinfo.
 * Otherwise it points maxhistoryplinfo at the remaining row with the latest updatedate. Only pl
 * infos whose value changes are saved, in one update call.
 */
package kd.tmc.tbo.business.opservice.pnl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 *更新最大损益历史版本
 **/
public class PlHistoryDeleteService extends AbstractTmcBizOppService {

    /**
     * Loads plbill so process can group the history rows by their parent pl info.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("plbill");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> plInfoList = new ArrayList<>();
        Map<Object, List<DynamicObject>> map =
                Arrays.stream(dataEntities).collect(Collectors.groupingBy(o -> o.getDynamicObject("plbill").getPkValue()));
        for (Map.Entry<Object, List<DynamicObject>> entry : map.entrySet()) {
            Object plInfoId = entry.getKey();
            List<DynamicObject> historyBills = entry.getValue();
            Set<Object> deleteEntityIdSet = historyBills.stream().map(o -> o.getPkValue()).collect(Collectors.toSet());
            DynamicObject plInfo = BusinessDataServiceHelper.loadSingle(plInfoId, "tbo_plinfo");
            // Excluding this group's ids gives the set of history rows that will be left after
            // removal.
            if (!QueryServiceHelper.exists("tbo_plinfo_history",
                    new QFilter("plbill", "=", plInfo.get("id")).and(new QFilter("id", "not in", deleteEntityIdSet)).toArray())) {
                plInfo.set("maxhistoryplinfo", null);
                plInfoList.add(plInfo);
                continue;
            }
            DynamicObjectCollection currentPlHistoryCol = QueryServiceHelper.query("tbo_plinfo_history","id",
                    new QFilter("plbill", "=", plInfo.get("id")).and(new QFilter("id", "not in", deleteEntityIdSet)).toArray(),"updatedate desc",1);
            // Saves only when the pointer is empty or names another row; if the newest history row
            // is not among those removed, nothing is written.
            if (EmptyUtil.isEmpty(plInfo.getDynamicObject("maxhistoryplinfo")) || currentPlHistoryCol.get(0).getLong("id") != plInfo.getDynamicObject("maxhistoryplinfo").getLong("id")) {
                plInfo.set("maxhistoryplinfo", currentPlHistoryCol.get(0).getLong("id"));
                plInfoList.add(plInfo);
            }
        }
        if (!plInfoList.isEmpty()) {
            SaveServiceHelper.update(plInfoList.toArray(new DynamicObject[0]));
        }
    }
}
