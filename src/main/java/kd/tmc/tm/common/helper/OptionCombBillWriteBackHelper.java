/*
 * Updates the status of option combinations (tm_optioncomb) after the status of their option
 * trades changes. Both public methods map each input trade id to its status and load every
 * non-SAVE combination whose entries reference one of those trades. finishWriteBack sets a
 * combination to FINISH when every trade it references is finished: batch trades are judged by the
 * given status, others by querying the trade entity named through assettype. survivalWriteBack
 * returns finished combinations to AUDIT. Only combinations whose status actually changed are
 * saved.
 */
package kd.tmc.tm.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 外汇期权组合（tm_optioncomb）回写：期权交易状态变化后，回写引用它的期权组合（已提交之后的）的单据状态。
 */
public class OptionCombBillWriteBackHelper {

    /**
     * 期权交易结束后回写：期权组合的全部交易都已结束时，期权组合置为结束。
     */
    public static void finishWriteBack(DynamicObject[] tradeBills) {
        Map<Long, String> tradeStatus = getTradeStatus(tradeBills);
        DynamicObject[] optionCombs = loadOptionCombs(tradeStatus);
        List<DynamicObject> changed = new ArrayList<>(optionCombs.length);
        for (DynamicObject optionComb : optionCombs) {
            boolean allFinish = true;
            List<Long> otherIds = new ArrayList<>(4);
            for (DynamicObject entry : optionComb.getDynamicObjectCollection("entrys")) {
                DynamicObject trade = entry.getDynamicObject("tradeno");
                // Entries with no trade are ignored and neither block nor count towards finishing.
                if (trade == null) {
                    continue;
                }
                long tradeId = trade.getLong("id");
                if (tradeStatus.containsKey(tradeId)) {
                    allFinish = allFinish && TcBillStatusEnum.FINISH.getValue().equals(tradeStatus.get(tradeId));
                } else {
                    otherIds.add(tradeId);
                }
            }
            // The database query runs only when all batch trades in this combination are finished
            // and the combination also references trades outside the batch.
            if (allFinish && !otherIds.isEmpty()) {
                String assetType = optionComb.getString("assettype");
                // The trade entity comes from assettype with every "_l" removed; an empty or null
                // assettype falls back to tm_forex_options.
                String tradeEntity = assetType == null || assetType.isEmpty() ? "tm_forex_options" : assetType.replace("_l", "");
                for (DynamicObject trade : QueryServiceHelper.query(tradeEntity, "id,billstatus",
                        new QFilter[]{new QFilter("id", "in", otherIds)})) {
                    // Only rows the query returns are checked, so ids missing from the trade
                    // entity do not block finishing.
                    allFinish = allFinish && TcBillStatusEnum.FINISH.getValue().equals(trade.getString("billstatus"));
                }
            }
            // Combinations already in FINISH are skipped, so they are not saved again.
            if (allFinish && !TcBillStatusEnum.FINISH.getValue().equals(optionComb.getString("billstatus"))) {
                optionComb.set("billstatus", TcBillStatusEnum.FINISH.getValue());
                changed.add(optionComb);
            }
        }
        // Nothing is saved when no status changed.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 期权交易恢复存续后回写：已结束的期权组合恢复为已审核。
     */
    public static void survivalWriteBack(DynamicObject[] tradeBills) {
        DynamicObject[] optionCombs = loadOptionCombs(getTradeStatus(tradeBills));
        List<DynamicObject> changed = new ArrayList<>(optionCombs.length);
        for (DynamicObject optionComb : optionCombs) {
            // Entry statuses are not examined: any finished combination reached through a
            // surviving trade is reverted.
            if (TcBillStatusEnum.FINISH.getValue().equals(optionComb.getString("billstatus"))) {
                optionComb.set("billstatus", TcBillStatusEnum.AUDIT.getValue());
                changed.add(optionComb);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    private static Map<Long, String> getTradeStatus(DynamicObject[] tradeBills) {
        // Duplicate ids keep the status of the later bill.
        Map<Long, String> tradeStatus = new HashMap<>(tradeBills.length);
        for (DynamicObject tradeBill : tradeBills) {
            tradeStatus.put(tradeBill.getLong("id"), tradeBill.getString("billstatus"));
        }
        return tradeStatus;
    }

    private static DynamicObject[] loadOptionCombs(Map<Long, String> tradeStatus) {
        // The filter needs only the trade ids, so the status values are not used here.
        return TmcDataServiceHelper.load("tm_optioncomb", "billstatus,assettype,entrys.tradeno",
                new QFilter("entrys.tradeno", "in", new ArrayList<>(tradeStatus.keySet()))
                        .and("billstatus", "!=", TcBillStatusEnum.SAVE.getValue()).toArray());
    }
}
