package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 利率互换估值（浮动损益）公共类。
 * <p>互换的付款端现金流方向为 buy，收款端为 sell；某一端的浮动损益 = 该端未发生（非历史）现金流现值（cfpv，带方向符号）之和，
 * 折为损益信息的损益币种。现金流币种不是损益币种时按损益信息的参考汇率（referexrate）与报价方式（fxquotetype）折算：
 * 现金流币种为报价基准币时乘，否则除；参考汇率为空时该笔折算为 0。
 */
public class RateSwapPlHelper {

    /**
     * 付款端浮动损益。例：付款端未来现金流现值 −30、−20 时为 −50。
     */
    public static BigDecimal calPayFloatPlAmt(DynamicObject plInfo, DynamicObject tradeBill) {
        return calFloatPlAmt(plInfo, tradeBill, "buy");
    }

    /**
     * 收款端浮动损益。
     */
    public static BigDecimal calRecFloatPlAmt(DynamicObject plInfo, DynamicObject tradeBill) {
        return calFloatPlAmt(plInfo, tradeBill, "sell");
    }

    private static BigDecimal calFloatPlAmt(DynamicObject plInfo, DynamicObject tradeBill, String direction) {
        QFilter filter = new QFilter("billid", "=", tradeBill.getLong("id"))
                .and("cfdirection", "=", direction)
                .and("cfishis", "=", Boolean.FALSE);
        DynamicObject[] cashFlows = TmcDataServiceHelper.load("tm_cashflow", "cfcurrency,cfpv,cfishis,cfdirection", filter.toArray());
        DynamicObject plCurrency = plInfo.getDynamicObject("plcurrency");
        BigDecimal rate = plInfo.getBigDecimal("referexrate");
        String fxQuote = plInfo.getString("fxquotetype");
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject cashFlow : cashFlows) {
            BigDecimal pv = cashFlow.getBigDecimal("cfpv");
            if (pv == null) {
                continue;
            }
            DynamicObject currency = cashFlow.getDynamicObject("cfcurrency");
            if (plCurrency == null || currency == null || currency.getLong("id") == plCurrency.getLong("id")) {
                total = total.add(pv);
            } else if (EmptyUtil.isNoEmpty(rate)) {
                boolean isBase = EmptyUtil.isEmpty(fxQuote)
                        || currency.getString("number").trim().equals(fxQuote.split("/")[0].trim());
                total = total.add(isBase ? pv.multiply(rate) : pv.divide(rate, 10, RoundingMode.HALF_UP));
            }
        }
        return total;
    }
}
