/*
 * Fills the buy-side and sell-side currency and amount fields of a forex trade bill from its
 * trade-currency and counter-currency fields. Whether the trade currency is bought depends on the
 * trade direction, or for tm_forex_options on direction together with call or put; for
 * tm_forex_swaps the far-leg fields are also filled with the sides reversed.
 */
package kd.tmc.tm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;

/**
 * 外汇交易单的买入、卖出信息。
 */
public class ForexHelper {

    /**
     * 按交易方向填写买入币种/金额和卖出币种/金额。交易货币（currency、amount）与对应货币（sellcurrency、sellamount）中，
     * 买入交易买交易货币；期权按买入看涨或卖出看跌买交易货币。外汇掉期的远端方向与近端相反，远端金额取 buyamount_far（交易货币）
     * 和 sellamount_far（对应货币）。例如卖出 USD 1,000 / CNY 7,000：买入 CNY 7,000，卖出 USD 1,000。
     */
    public static void setBuyAmtAndSellAmtInfo(DynamicObject bill) {
        String entity = bill.getDataEntityType().getName();
        String tradeDirect = bill.getString("tradedirect");
        boolean buyCurrency;
        // The entity name comes from the bill's metadata, so the same method serves options, swaps
        // and other forex bills.
        if ("tm_forex_options".equals(entity)) {
            buyCurrency = ForexOptionsHelper.callAndBuyORPutAndsell(tradeDirect, bill.getString("tradetype"));
        } else {
            buyCurrency = TradeDirectionEnum.buy.getValue().equals(tradeDirect);
        }
        DynamicObject currency = bill.getDynamicObject("currency");
        DynamicObject sellCurrency = bill.getDynamicObject("sellcurrency");
        bill.set("buy_currency", buyCurrency ? currency : sellCurrency);
        bill.set("buy_amount", buyCurrency ? bill.getBigDecimal("amount") : bill.getBigDecimal("sellamount"));
        bill.set("sell_currency", buyCurrency ? sellCurrency : currency);
        bill.set("sell_amount", buyCurrency ? bill.getBigDecimal("sellamount") : bill.getBigDecimal("amount"));
        // The far-leg buy side takes sellcurrency with sellamount_far when the near leg buys the
        // trade currency, and currency with buyamount_far otherwise, which is the reverse of the
        // near leg.
        if ("tm_forex_swaps".equals(entity)) {
            bill.set("far_buy_currency", buyCurrency ? sellCurrency : currency);
            bill.set("far_buy_amount", buyCurrency ? bill.getBigDecimal("sellamount_far") : bill.getBigDecimal("buyamount_far"));
            bill.set("far_sell_currency", buyCurrency ? currency : sellCurrency);
            bill.set("far_sell_amount", buyCurrency ? bill.getBigDecimal("buyamount_far") : bill.getBigDecimal("sellamount_far"));
        }
    }
}
