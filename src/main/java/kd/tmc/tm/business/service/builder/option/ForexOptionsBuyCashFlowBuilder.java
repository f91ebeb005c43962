/*
 * Fills the buyer-side cash flow of a forex option. The pay date is the adjusted settle date, the
 * currency is the trade currency and the direction is buy. For a deliverable trade, the pay amount
 * is the trade amount times a sign. For a non-deliverable trade, the amount is an option payoff
 * worked out by ForexOptionsHelper from the contract and market rates, then turned into the other
 * currency with the spot quote when the trade and settle currencies are the same. A
 * non-deliverable trade only gets a cash flow when a settle currency is set and it equals the
 * trade currency.
 */
package kd.tmc.tm.business.service.builder.option;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.OptionsTradeTypeEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.helper.ForexOptionsHelper;

/**
 * @Description: 外汇期权买方构造器
 */
public class ForexOptionsBuyCashFlowBuilder extends AbstractForexOptionsCashFlowBuilder {

    @Override
    protected void initOtherData(Map<String, Object> cashFlow) {
        // 交割日，币别，成交方向
        Date payDate = (Date) model.getValue("adjustsettledate");
        cashFlow.put("cfpaydate", payDate);
        cashFlow.put("cfcurrency", model.getValue("currency"));
        cashFlow.put("cfdirection", TradeDirectionEnum.buy.getValue());
    }

    @Override
    protected void initPayAmount(Map<String, Object> cashFlow) {
        // Any delivery way other than non-deliverable keeps baseAmount at the contract amount.
        String deliveryway = (String) model.getValue("deliveryway");
        BigDecimal principal = (BigDecimal) model.getValue("amount");
        // 交易货币金额
        BigDecimal baseAmount = principal;
        if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryway)) {
            BigDecimal contractRate = (BigDecimal) model.getValue("exchangerate");
            BigDecimal marketRate = getMarketRate();
            String tradeType = (String) model.getValue("tradetype");
            // 判断货币对与询价币对是否一致
            if (isSameFx()) {
                // For a call the market rate goes first and the contract rate second. For a put
                // the order is swapped. Same-pair and reversed-pair cases use different helpers.
                if (OptionsTradeTypeEnum.call.getValue().equals(tradeType)) {
                    baseAmount = ForexOptionsHelper.calAmountForwardDirection(marketRate, contractRate, principal, model);
                } else {
                    baseAmount = ForexOptionsHelper.calAmountForwardDirection(contractRate, marketRate, principal, model);
                }
            } else {
                if (OptionsTradeTypeEnum.call.getValue().equals(tradeType)) {
                    baseAmount = ForexOptionsHelper.calAmountReverseDirection(marketRate, contractRate, principal, model);
                } else {
                    baseAmount = ForexOptionsHelper.calAmountReverseDirection(contractRate, marketRate, principal, model);
                }
            }

            // 交易货币与结算货币一致时需要转换货币 / or *
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
            // When this branch runs, isCreateCashFlow has already required the two currencies to
            // be the same.
            if (currency.getLong("id") == settleCurrency.getLong("id")) {
                // 如果一致，进行币种转换
                ForexQuoteInfo sportInfo = getSportForexInfo();
                // If the trade currency is the base of the spot quote, the amount is divided by
                // the sell price to 6 places. Otherwise it is multiplied by the buy price. With
                // quote A/B, sell price 7.2, currency A and an amount of 720, the result is
                // 100.000000.
                if (currency.getString("number").equals(sportInfo.getFxquote().split("/")[0])) {
                    baseAmount = baseAmount.divide(sportInfo.getSellPrice(), 6, BigDecimal.ROUND_HALF_UP);
                } else {
                    baseAmount = baseAmount.multiply(sportInfo.getBuyPrice());
                }
            }

            // 现金流名义本金=合约名义本金
            cashFlow.put("cfprincipal", principal);
        }
        // 支付盈亏=baseAmount*getFLagByTradeDirectAndTradeType()
        BigDecimal payAmount = baseAmount.multiply(BigDecimal.valueOf(getFLagByTradeDirectAndTradeType()));
        // The sign is -1 only for a deliverable trade where the helper flags sell-call or buy-put.
        cashFlow.put("cfpayamount", payAmount);
    }


    @Override
    protected Long[] getMarket(ModelAgent model) {
        // This builder supplies no market ids.
        return null;
    }

    @Override
    protected String getFilter() {
        // refresh uses this value to load only the buy-direction, non-historical rows.
        return TradeDirectionEnum.buy.getValue();
    }

    @Override
    protected boolean isCreateCashFlow() {
        String deliverWay = (String) model.getValue("deliveryway");
        // Deliverable trades, and any value other than non-deliverable, always produce a cash
        // flow.
        boolean isCreateCashFlow = true;
        // 根据交易货币与结算货币判断是否跨货
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
        if (DeliveryWayEnum.non_deliverable.getValue().equals(deliverWay)) {
            isCreateCashFlow = false;
            if (EmptyUtil.isNoEmpty(settleCurrency)) {
                // 非交割且结算货币不为空时，同币才生成现金流
                isCreateCashFlow = currency.getLong("id") == settleCurrency.getLong("id");
            }
        }
        return isCreateCashFlow;
    }

    /**
     * 据交易方向和交易类型获取支付盈亏的正负，交割时“卖出看涨期权”和“买入看跌期权”为负数
     */
    protected double getFLagByTradeDirectAndTradeType() {
        String deliveryway = (String) model.getValue("deliveryway");
        String dir = (String) model.getValue("tradedirect");
        boolean isMinus = false;
        // A non-deliverable trade always gets a sign of +1, whatever its direction or type.
        if (DeliveryWayEnum.deliverable.getValue().equals(deliveryway)) {
            String tradeType = (String) model.getValue("tradetype");
            isMinus = ForexOptionsHelper.callAndSellORPutAndBuy(dir, tradeType);
        }
        return isMinus ? -1 : 1;
    }
}
