/*
 * Keeps a limit bill's per-currency figures in step with the requests that use it. Occupying adds
 * each currency total (a map keyed by currency id) to useamt and subtracts it from remainamt;
 * returning does the reverse. Both methods then update the separate usage record found by the
 * limit id. changeLimitAmt saves the limit before the usage record is loaded, so each call makes
 * two separate saves: the limit first, then the record.
 */
package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 外汇交易额度单（tm_reqlimit）占用与返还。额度单分录按币种记录额度（limitamt）、已使用（useamt）与剩余（remainamt）；
 * 占用情况记录在外汇额度使用记录（tm_reqlimit_use，按额度单 limitid，分录记占用额度的申请单 billid 及其币种、金额）。
 */
public class ReqLimitHelper {

    /**
     * 申请单占用额度：额度单各币种分录 useamt 加、remainamt 减申请单该币种的合计金额，保存额度单，
     * 并在使用记录中按币种记下申请单占用的金额（申请单已有占用记录时不重复记）。
     * 例：剩余 1000、已用 0 的 USD 分录被占用 300 后，剩余 700、已用 300。
     */
    public static void occLimitAmt(DynamicObject reqNote, DynamicObject limit, Map<Long, BigDecimal> currencyAmtMap) {
        changeLimitAmt(limit, currencyAmtMap, BigDecimal.ONE);
        // The usage record is found by limit id. If none exists, a new one is created with limitid
        // set; it is saved at the end either way.
        DynamicObject use = loadUse(limit);
        if (use == null) {
            use = TmcDataServiceHelper.newDynamicObject("tm_reqlimit_use");
            use.set("limitid", limit.getLong("id"));
        }
        DynamicObjectCollection rows = use.getDynamicObjectCollection("entryentity");
        long reqNoteId = reqNote.getLong("id");
        // This guard only covers the usage rows. The limit amounts above are changed on every
        // call, whether or not rows already exist for this request.
        if (rows.stream().noneMatch(row -> row.getLong("billid") == reqNoteId)) {
            for (Map.Entry<Long, BigDecimal> currencyAmt : currencyAmtMap.entrySet()) {
                // Null or zero amounts get no row, in the same way that changeLimitAmt skips them.
                if (currencyAmt.getValue() == null || currencyAmt.getValue().signum() == 0) {
                    continue;
                }
                DynamicObject row = rows.addNew();
                row.set("billid", reqNoteId);
                row.set("currency", currencyAmt.getKey());
                row.set("amount", currencyAmt.getValue());
            }
        }
        // The record is saved even when no row was added.
        SaveServiceHelper.save(new DynamicObject[]{use});
    }

    /**
     * 申请单返还额度：额度单各币种分录 useamt 减、remainamt 加申请单该币种的合计金额，保存额度单，并删去申请单的占用记录。
     */
    public static void returnLimitAmt(DynamicObject reqNote, DynamicObject limit, Map<Long, BigDecimal> currencyAmtMap) {
        // The negated sign reverses an occupation. Returning 300 on a USD entry with used 300 and
        // remaining 700 gives used 0 and remaining 1000.
        changeLimitAmt(limit, currencyAmtMap, BigDecimal.ONE.negate());
        DynamicObject use = loadUse(limit);
        // If there is no usage record, only the limit amounts are restored.
        if (use != null) {
            long reqNoteId = reqNote.getLong("id");
            // Every row of this request is removed, whatever its currency.
            use.getDynamicObjectCollection("entryentity").removeIf(row -> row.getLong("billid") == reqNoteId);
            SaveServiceHelper.save(new DynamicObject[]{use});
        }
    }

    private static void changeLimitAmt(DynamicObject limit, Map<Long, BigDecimal> currencyAmtMap, BigDecimal sign) {
        // Entries without a currency, or with a null or zero amount in the map, are left
        // unchanged. Map currencies that match no entry are ignored.
        for (DynamicObject entry : limit.getDynamicObjectCollection("entryentity")) {
            DynamicObject currency = entry.getDynamicObject("currency");
            BigDecimal amount = currency == null ? null : currencyAmtMap.get(currency.getLong("id"));
            if (amount == null || amount.signum() == 0) {
                continue;
            }
            BigDecimal change = amount.multiply(sign);
            // A null useamt or remainamt is treated as zero before the change is applied.
            entry.set("useamt", nvl(entry.getBigDecimal("useamt")).add(change));
            entry.set("remainamt", nvl(entry.getBigDecimal("remainamt")).subtract(change));
        }
        // The limit is saved even if no entry changed.
        SaveServiceHelper.save(new DynamicObject[]{limit});
    }

    private static DynamicObject loadUse(DynamicObject limit) {
        // Only the fields needed for the duplicate check and the row edits are loaded.
        return TmcDataServiceHelper.loadSingle("tm_reqlimit_use", "limitid,entryentity.billid,entryentity.currency,entryentity.amount",
                new QFilter[]{new QFilter("limitid", "=", limit.getLong("id"))});
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
