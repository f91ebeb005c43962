/*
 * Revalues one leg of a swap by loading that leg's open cash flows, discounting each one,
 * converting it to the P&L currency and summing the results. The two public methods differ only in
 * the direction flag they pass to calFloatPlAmt. toPlCurrency is applied to each flow separately,
 * so a leg with flows in several currencies still sums in one currency. No state is kept between
 * calls.
 */
package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.MarketDataHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 利率互换估值（浮动损益更新）公共类：在损益信息的更新日期（updatedate）重估互换一端的浮动损益。
 * <p>付款端现金流方向为 buy（市场 market），收款端为 sell（市场 recmarket）。
 * 一端的浮动损益 = 该端非历史现金流的支付金额（cfpayamount，带方向符号）× 折现因子之和；折现因子取交易定价规则中该端市场的
 * 折现曲线在更新日期到支付日的值，没有定价规则或取不到折现因子时用现金流上保存的现值（cfpv）。
 * 现金流币种（cfcurrency）不是损益币种时，按损益信息的报价方式（fxquotetype）与参考汇率（referexrate）折算：
 * 损益币种为基准币时除以汇率，否则乘以汇率；没有参考汇率时为 0。
 */
public class RateSwapPlHelper {

    /**
     * 支付端浮动损益。例：付款端未来现金流 −100、−100，折现因子 0.99、0.98，浮动损益 −197。
     */
    public static BigDecimal calPayFloatPlAmt(DynamicObject plInfo, DynamicObject tradeBill) {
        return calFloatPlAmt(plInfo, tradeBill, true);
    }

    /**
     * 收取端浮动损益。
     */
    public static BigDecimal calRecFloatPlAmt(DynamicObject plInfo, DynamicObject tradeBill) {
        return calFloatPlAmt(plInfo, tradeBill, false);
    }

    private static BigDecimal calFloatPlAmt(DynamicObject plInfo, DynamicObject tradeBill, boolean isPay) {
        // The filter matches the trade id and the leg's direction (buy for the pay leg, sell for
        // the receive leg). Flows flagged cfishis are left out, so historical flows never add to
        // the total.
        QFilter filter = new QFilter("billid", "=", tradeBill.getLong("id")).and("cfdirection", "=", isPay ? "buy" : "sell")
                .and("cfishis", "=", Boolean.FALSE);
        DynamicObject[] cashFlows = TmcDataServiceHelper.load("tm_cashflow", "cfpaydate,cfpayamount,cfpv,cfcurrency,cfishis", filter.toArray());
        DynamicObject priceRule = tradeBill.getDynamicObject("pricerule");
        DynamicObject market = tradeBill.getDynamicObject(isPay ? "market" : "recmarket");
        Date updateDate = plInfo.getDate("updatedate");
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject cashFlow : cashFlows) {
            BigDecimal df = null;
            Date payDate = cashFlow.getDate("cfpaydate");
            // A discount factor is looked up only when all four inputs are present. Otherwise df
            // stays null and the stored cfpv is used instead.
            if (priceRule != null && updateDate != null && payDate != null && cashFlow.getBigDecimal("cfpayamount") != null) {
                // The result is read by the payment date. A date with no entry leaves df null and
                // falls back to cfpv. A missing market passes a null market id.
                df = MarketDataHelper.getDiscfactor(null, updateDate, priceRule, market == null ? null : market.getLong("id"), payDate).get(payDate);
            }
            // For example, cfpayamount −100 with df 0.99 gives −99. Without a df, cfpv is taken
            // exactly as stored.
            BigDecimal pv = df != null ? cashFlow.getBigDecimal("cfpayamount").multiply(df) : cashFlow.getBigDecimal("cfpv");
            // A flow with neither a discount factor nor a cfpv is skipped, so it adds nothing
            // instead of failing.
            if (pv != null) {
                total = total.add(toPlCurrency(pv, cashFlow.getDynamicObject("cfcurrency"), plInfo));
            }
        }
        // With no matching cash flows the result is zero.
        return total;
    }

    private static BigDecimal toPlCurrency(BigDecimal amount, DynamicObject flowCurrency, DynamicObject plInfo) {
        DynamicObject plCurrency = plInfo.getDynamicObject("plcurrency");
        // If either currency is missing, or both have the same id, the amount is returned
        // unconverted.
        if (plCurrency == null || flowCurrency == null || plCurrency.getLong("id") == flowCurrency.getLong("id")) {
            return amount;
        }
        BigDecimal rate = plInfo.getBigDecimal("referexrate");
        String fxQuote = plInfo.getString("fxquotetype");
        // A missing rate or quote type turns the flow into 0, so it drops out of the leg total.
        if (EmptyUtil.isAnyoneEmpty(rate, fxQuote)) {
            return BigDecimal.ZERO;
        }
        // The base currency is the text before "/" in fxquotetype. With quote USD/CNY and rate 7:
        // if the P&L currency is USD, 700 becomes 700 / 7 = 100 (10 decimals); if it is CNY, 100
        // becomes 100 × 7 = 700.
        if (plCurrency.getString("number").trim().equals(fxQuote.split("/")[0].trim())) {
            return amount.divide(rate, 10, RoundingMode.HALF_UP);
        }
        return amount.multiply(rate);
    }
}
