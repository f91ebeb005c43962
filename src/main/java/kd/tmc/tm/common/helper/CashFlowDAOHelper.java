/*
 * Loads rows from tm_cashflow and orders them in memory by the numeric value of billno, because
 * text order would put "10" before "9". Both filtered loads and the single-row lookup go through
 * the same sort.
 */
package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 现金流（tm_cashflow）按流水号升序读取。流水号是数字文本（"1"、"2"、"10"），按数值排序，"10"排在"9"之后。
 */
public class CashFlowDAOHelper {

    private static final String ENTITY = "tm_cashflow";

    /**
     * 读取一笔交易单的全部现金流，按流水号升序。
     */
    public static DynamicObject[] loadAsc(Long billId, String selectProperties) {
        return loadAsc(selectProperties, new QFilter[]{new QFilter("billid", "=", billId)});
    }

    /**
     * 读取满足条件的现金流，按流水号升序。
     */
    public static DynamicObject[] loadAsc(String selectProperties, QFilter[] filters) {
        // billno is added to the select when missing, because the sort reads it; the check
        // compares whole comma-separated tokens.
        String select = Arrays.asList(selectProperties.split(",")).contains("billno") ? selectProperties
                : "billno," + selectProperties;
        DynamicObject[] cashFlows = TmcDataServiceHelper.load(ENTITY, select, filters);
        // Sorted in memory after loading; Arrays.sort on objects is stable, so equal keys keep
        // their load order.
        Arrays.sort(cashFlows, Comparator.comparing(CashFlowDAOHelper::billNoKey));
        return cashFlows;
    }

    /**
     * 满足条件的流水号最小的现金流，没有时返回null。
     */
    public static DynamicObject loadAscTopOne(String selectProperties, QFilter[] filters) {
        DynamicObject[] cashFlows = loadAsc(selectProperties, filters);
        // An empty result returns null instead of throwing.
        return cashFlows.length == 0 ? null : cashFlows[0];
    }

    private static BigDecimal billNoKey(DynamicObject cashFlow) {
        String billNo = cashFlow.getString("billno");
        try {
            // Trimming lets " 2" parse as 2. A null billno throws NullPointerException, which the
            // catch also sends to the end.
            return new BigDecimal(billNo.trim());
        } catch (RuntimeException e) {
            // 非数字流水号排在最后
            return BigDecimal.valueOf(Long.MAX_VALUE);
        }
    }
}
