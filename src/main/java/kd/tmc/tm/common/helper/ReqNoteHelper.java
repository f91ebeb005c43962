/*
 * Builds per-currency totals from request entries for one product type. getFields picks the four
 * field names, and the loop passes both the buy side and the sell side of each entry to add. add
 * merges the amounts into the caller's maps, so repeated calls, for example for several products,
 * accumulate into the same maps.
 */
package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.tm.common.enums.CombReqNoteEnum;

/**
 * 外汇交易申请单公共类。
 */
public class ReqNoteHelper {

    /**
     * 按币种汇总申请分录的买入（in）、卖出（out）金额：买入币种累加买入金额，卖出币种累加卖出金额，没有币种的一方不计。
     * 各产品的分录字段：即期 spotcurrencytypein/out、spotamountin/out；远期 currencytypein/out、amountin/out；
     * 掉期 currin/out、amtin/out；期权 opcurrin/out、opamtin/out。
     *
     * @param currencyAmtMap  币种id - 金额合计（累加到已有合计上）
     * @param currencyNameMap 币种id - 币种名称（提示用），可为null
     */
    public static void sumReqNoteCurrAndAmt(DynamicObjectCollection entries, CombReqNoteEnum productType,
                                            Map<Long, BigDecimal> currencyAmtMap, Map<Long, String> currencyNameMap) {
        String[] fields = getFields(productType);
        for (DynamicObject entry : entries) {
            // fields[0] pairs with fields[2] (buy currency and amount), and fields[1] pairs with
            // fields[3] (sell currency and amount).
            add(entry.getDynamicObject(fields[0]), entry.getBigDecimal(fields[2]), currencyAmtMap, currencyNameMap);
            add(entry.getDynamicObject(fields[1]), entry.getBigDecimal(fields[3]), currencyAmtMap, currencyNameMap);
        }
    }

    private static void add(DynamicObject currency, BigDecimal amount, Map<Long, BigDecimal> currencyAmtMap,
                            Map<Long, String> currencyNameMap) {
        if (currency == null) {
            return;
        }
        Long currencyId = currency.getLong("id");
        // Both sides add: buying USD 100 in one entry and selling USD 50 in another gives USD 150.
        // A null amount counts as zero but still creates the key.
        currencyAmtMap.merge(currencyId, amount == null ? BigDecimal.ZERO : amount, BigDecimal::add);
        if (currencyNameMap != null) {
            // A later entry with the same currency overwrites the name with the same currency's
            // name.
            currencyNameMap.put(currencyId, currency.getString("name"));
        }
    }

    /** 买入币种、卖出币种、买入金额、卖出金额的字段名 */
    private static String[] getFields(CombReqNoteEnum productType) {
        // Any product type other than the three named here uses the option fields.
        switch (productType) {
            case FOREXSPOT:
                return new String[]{"spotcurrencytypein", "spotcurrencytypeout", "spotamountin", "spotamountout"};
            case FOREXFORWARD:
                return new String[]{"currencytypein", "currencytypeout", "amountin", "amountout"};
            case FOREXSWAPS:
                return new String[]{"currin", "currout", "amtin", "amtout"};
            default:
                return new String[]{"opcurrin", "opcurrout", "opamtin", "opamtout"};
        }
    }
}
