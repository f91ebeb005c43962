/*
 * Helpers for lifecycle bills. One computes a forex option's exercise settlement from the bill's
 * notional and execution rate, signed by trade direction. Another decides whether a bill skips
 * profit and loss confirmation: it resolves the product from the trade bill and the operation from
 * the bill, then applies per-product rules. Forward and swap rules may query PlHelper or read the
 * bill's rate method.
 */
package kd.tmc.tm.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.ExRateCalMethodEnum;

/**
 * 生命周期单（tm_businessbill）公共类。
 */
public class BusinessBillHelper {

    /**
     * 外汇期权行权的结算金额（结算币种）：以生命周期单名义本金（bizamt1）与执行汇率（execexrate）按
     * {@link ForexCashFlowHelper#calPayAmt_ForexOption(DynamicObject, BigDecimal, BigDecimal)} 计算价内收益
     * （看涨 max(S − K, 0)、看跌 max(K − S, 0)，K 为交易单 exchangerate，货币对与报价方式相反时按倒数，结算币种为交易货币时按即期折算），
     * 买入期权为正（收取）、卖出期权为负（支付）。例：买入看涨 USD/CNY，USD 1000，K 7.0，S 7.2，结算 CNY：200。
     * 名义本金或执行汇率为空时为 0。
     */
    public static BigDecimal calSettleAmount_ForexOptionForBusinessBill(DynamicObject tradeBill, DynamicObject bill) {
        BigDecimal amount = bill.getBigDecimal("bizamt1");
        BigDecimal exRate = bill.getBigDecimal("execexrate");
        // If EmptyUtil considers any of the notional, execution rate or trade bill rate empty, the
        // payoff is not computed and the result is zero.
        if (EmptyUtil.isAnyoneEmpty(amount, exRate, tradeBill.getBigDecimal("exchangerate"))) {
            return BigDecimal.ZERO;
        }
        BigDecimal payoff = ForexCashFlowHelper.calPayAmt_ForexOption(tradeBill, amount, exRate);
        // Only a sell direction negates the payoff; any other or missing tradedirect keeps it as a
        // receipt.
        return TradeDirectionEnum.sell.getValue().equals(tradeBill.getString("tradedirect")) ? payoff.negate() : payoff;
    }

    /**
     * 生命周期单没有确认损益流程时为 true。有损益确认流程的业务（与"更新PL金额"一致）：
     * 外汇即期平仓；外汇远期/掉期的平仓、提前交割、到期交割（掉期的即期端除外）、
     * 以及按"合同汇率+远期点"计算的展期和修改交割日；外汇期权的平仓、行权、放弃；结构性存款的收取；利率互换的收付息、本金交换。
     */
    public static boolean cannotPlConfirm(DynamicObject bill) {
        DynamicObject tradeBill = bill.getDynamicObject("tradebill");
        // Each step of the chain tolerates null, so a bill without a trade bill or product type
        // ends up returning true.
        DynamicObject productType = tradeBill == null ? null : tradeBill.getDynamicObject("protecttype");
        ProductTypeEnum product = productType == null ? null : ProductTypeEnum.getEnumByValue(productType.getString("number"));
        BizOperateEnum operate = getOperate(bill.getString("operate"));
        // An unknown product number or an operate code outside BizOperateEnum also means no
        // confirmation flow.
        if (product == null || operate == null) {
            return true;
        }
        // The switch is on the product's entity name, so products sharing an entity share a rule.
        switch (product.getEntity()) {
            case "tm_forex":
                return operate != BizOperateEnum.flat;
            case "tm_forex_forward":
            case "tm_forex_swaps":
                // Forwards and swaps share the near and far operation rules in hasPlFlow_ForexFwd.
                return !hasPlFlow_ForexFwd(bill, tradeBill, operate);
            case "tm_forex_options":
                return operate != BizOperateEnum.flat && operate != BizOperateEnum.exercise && operate != BizOperateEnum.giveup;
            case "tm_structdeposit":
                return operate != BizOperateEnum.pay;
            case "tm_rateswap":
                return operate != BizOperateEnum.interestpay && operate != BizOperateEnum.capitalpay;
            default:
                return true;
        }
    }

    /**
     * 是否掉期远端的业务操作（操作名第一个字符之后含"_f"，如 flat_f、expiredey_f）。
     */
    public static boolean isSwapFar(String op) {
        // indexOf > 0 needs "_f" after the first character: "flat_f" gives 4 and true,
        // "expiredey_n" gives -1 and false, and null gives false.
        return op != null && op.indexOf("_f") > 0;
    }

    private static boolean hasPlFlow_ForexFwd(DynamicObject bill, DynamicObject tradeBill, BizOperateEnum operate) {
        switch (operate) {
            case flat:
            case flat_n:
            case flat_f:
            case bdelivery:
            case bdelivery_n:
            case bdelivery_f:
            case expiredey:
                return true;
            case expiredey_n:
            case expiredey_f:
                // Swap near and far expiry delivery depends on PlHelper, called with the trade
                // bill id and the operation code.
                return PlHelper.isNeedPl_ForexSwapExpireDey(tradeBill.getLong("id"), operate.getValue());
            case defer:
            case defer_n:
            case defer_f:
            case maudate:
            case maudate_n:
            case maudate_f:
                // Defers and delivery date changes confirm profit and loss only when the bill's
                // rate method is RatePlusFwdPips.
                return ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(bill.getString("exratecalmtd"));
            default:
                // Every other operation, such as rate confirmation or exercise, has no flow for
                // forwards and swaps.
                return false;
        }
    }

    private static BizOperateEnum getOperate(String op) {
        for (BizOperateEnum operate : BizOperateEnum.values()) {
            // Matches on name(), which equals getValue, so null or unknown codes give null.
            if (operate.name().equals(op)) {
                return operate;
            }
        }
        return null;
    }
}
