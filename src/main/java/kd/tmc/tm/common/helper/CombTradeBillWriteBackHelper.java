/*
 * Propagates status changes of trade bills to the combination trades (tm_combtrade) whose entry
 * rows reference them. Both public methods go through writeBack. It maps each input trade id to
 * that bill's current status, loads every non-SAVE combination that references any of those ids,
 * copies the status into the matching entry rows and then adjusts the combination's own status.
 * isAllFinish checks the stored status of the combination's trades that were not in the input
 * batch, so a combination finishes only when every trade it references has finished.
 */
package kd.tmc.tm.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 组合交易（tm_combtrade）回写：交易单状态变化后，回写引用它的组合交易（已提交之后的）分录上的交易状态及组合交易的单据状态。
 */
public class CombTradeBillWriteBackHelper {

    /**
     * 交易单结束（交割完成）后回写：分录交易状态置为交易单状态，组合交易的全部交易都已结束时组合交易置为结束。
     */
    public static void finishWriteBack(DynamicObject[] tradeBills) {
        writeBack(tradeBills, true);
    }

    /**
     * 交易单恢复存续后回写：分录交易状态置为交易单状态，已结束的组合交易恢复为已审核。
     */
    public static void survivalWriteBack(DynamicObject[] tradeBills) {
        writeBack(tradeBills, false);
    }

    private static void writeBack(DynamicObject[] tradeBills, boolean finish) {
        // Keyed by trade id; if the same id appears twice in the input, the later bill's status
        // wins.
        Map<Long, String> tradeStatus = new HashMap<>(tradeBills.length);
        for (DynamicObject tradeBill : tradeBills) {
            tradeStatus.put(tradeBill.getLong("id"), tradeBill.getString("billstatus"));
        }
        DynamicObject[] combTrades = TmcDataServiceHelper.load("tm_combtrade", "billstatus,entryentity.tradebill,entryentity.tradestatus",
                new QFilter("entryentity.tradebill", "in", new ArrayList<>(tradeStatus.keySet()))
                        .and("billstatus", "!=", TcBillStatusEnum.SAVE.getValue()).toArray());
        // Returning here keeps save from being called with an empty array.
        if (combTrades.length == 0) {
            return;
        }
        for (DynamicObject combTrade : combTrades) {
            DynamicObjectCollection entries = combTrade.getDynamicObjectCollection("entryentity");
            List<Long> otherIds = new ArrayList<>(entries.size());
            boolean allFinish = true;
            for (DynamicObject entry : entries) {
                long tradeId = entry.getLong("tradebill");
                if (tradeStatus.containsKey(tradeId)) {
                    entry.set("tradestatus", tradeStatus.get(tradeId));
                    // Only trades in this batch are judged here; entries for other trades are
                    // collected in otherIds and checked later against the database.
                    allFinish = allFinish && TcBillStatusEnum.FINISH.getValue().equals(tradeStatus.get(tradeId));
                } else {
                    otherIds.add(tradeId);
                }
            }
            if (finish) {
                // The && short-circuits, so the database query in isAllFinish runs only when every
                // batch trade in this combination is already FINISH.
                if (allFinish && isAllFinish(otherIds)) {
                    combTrade.set("billstatus", TcBillStatusEnum.FINISH.getValue());
                }
            } else if (TcBillStatusEnum.FINISH.getValue().equals(combTrade.getString("billstatus"))) {
                combTrade.set("billstatus", TcBillStatusEnum.AUDIT.getValue());
            }
        }
        // Every loaded combination is saved, not only those whose bill status changed, because the
        // filter guarantees each one references a batch trade and so had an entry's tradestatus
        // rewritten.
        SaveServiceHelper.save(combTrades);
    }

    /** 组合中其余交易单（按库中状态）是否都已结束 */
    private static boolean isAllFinish(List<Long> otherIds) {
        // An empty list means every entry's trade was in the batch and has already been checked.
        if (otherIds.isEmpty()) {
            return true;
        }
        // Only rows returned by the query are checked, so an id that no longer exists in tm_trade
        // does not block finishing.
        for (DynamicObject trade : QueryServiceHelper.query("tm_trade", "id,billstatus",
                new QFilter[]{new QFilter("id", "in", otherIds)})) {
            if (!TcBillStatusEnum.FINISH.getValue().equals(trade.getString("billstatus"))) {
                return false;
            }
        }
        return true;
    }
}
