/*
 * Builds the sell leg of a forex deal the same way as the buy leg, but from the sell currency and
 * sell amount. For non-deliverable forwards settled in the sell currency, the amount becomes a
 * rate difference times principal with no spot conversion. The sign rule differs between
 * non-deliverable and deliverable deals, and getFilter and getMarket tie the leg to sell rows and
 * the sell market.
 */
package kd.tmc.tm.business.service.builder.forex;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.tm.common.enums.DeliveryWayEnum;

public class ForexSellCashFlowBuilder extends AbstractForexCashFlowBuilder {

    private final static Log logger = LogFactory.getLog(ForexSellCashFlowBuilder.class);

    /**
     * Same date choice as the buy leg: settledate, replaced for forwards by adjsettledate_end or
     * adjustsettledate depending on isdaterange.
     */
    @Override
    protected void initPayDate(Map<String, Object> cashFlow) {
        cashFlow.put("cfpaydate", model.getValue("settledate"));

        if ("tm_forex_forward".equals(model.getDynamicObject().getDataEntityType().getName())) {
            // 是否是区间日期，如果是，取[调整交割日-结束]
            boolean isDataRange = (boolean) model.getValue("isdaterange");
            if (isDataRange) {
                cashFlow.put("cfpaydate", model.getValue("adjsettledate_end"));
            } else {
                cashFlow.put("cfpaydate", model.getValue("adjustsettledate"));
            }
        }
    }

    @Override
    protected void initCurrency(Map<String, Object> cashFlow) {
        cashFlow.put("cfcurrency", model.getValue("sellcurrency"));
    }

    @Override
    protected void initPayAmount(Map<String, Object> cashFlow) {
        String tradeDir = (String) model.getValue("tradedirect");
        BigDecimal payAmount = (BigDecimal) model.getValue("sellamount");

        String deliverWay = (String) model.getValue("deliveryway");
        // Only forwards whose sell currency is the settle currency take the difference formula;
        // every other case keeps sellamount.
        if ("tm_forex_forward".equals(model.getDynamicObject().getDataEntityType().getName())) {
            DynamicObject sellCurrency = (DynamicObject) model.getValue("sellcurrency");
            DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
            // 无本交割且结算币种同卖出币种时，按汇率差额计算付款金额
            if (DeliveryWayEnum.non_deliverable.getValue().equals(deliverWay) &&
                    sellCurrency.getLong("id") == settleCurrency.getLong("id")) {

                // Principal is the bill's amount field, the same value initOtherData stores as
                // cfprincipal.
                BigDecimal principal = (BigDecimal) model.getValue("amount");
                BigDecimal fwdExrate = (BigDecimal) model.getValue("spotrate");

                DynamicObject pricerule = (DynamicObject) model.getValue("pricerule");
                Long fqId = pricerule.getDynamicObject("forexquote").getLong("id");
                String fxQuote = (String) model.getValue("fxquote");

                // 取预估汇率
                Date adjDate;
                if ((boolean) model.getValue("isdaterange")) {
                    adjDate = (Date) model.getValue("adjsettledate_end");
                } else {
                    adjDate = (Date) model.getValue("adjustsettledate");
                }

                // Only the expected rate at the adjusted settle date is quoted; unlike the buy
                // leg, no spot quote is fetched.
                ForexQuoteInfo preExrateInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, fxQuote, null, adjDate);

                String pair = (String) model.getValue("pair");

                String fq = preExrateInfo.getFxquote();
                boolean isSame = pair.equals(fq);
                // Uses the same side choice and reciprocal inversion as the buy leg's expected
                // rate.
                BigDecimal preExrate = (isSame && TradeDirectionEnum.buy.getValue().equals(tradeDir))
                        || (!isSame && TradeDirectionEnum.sell.getValue().equals(tradeDir))?
                        preExrateInfo.getSellPrice(): preExrateInfo.getBuyPrice();
                if (!fq.equals(fxQuote)) {
                    BigDecimal newExRate = BigDecimal.ONE.divide(preExrate, 10, RoundingMode.HALF_UP);
                    logger.info("取到的预估汇率{}，汇率倒数{}", preExrate, newExRate);
                    preExrate = newExRate;
                }

                // When pair equals fxquote, amount = (expected − bill spotrate) × principal, e.g.
                // (7.30 − 7.20) × 1000 = 100.00. Otherwise it is the difference of the two
                // reciprocals (10 decimals, HALF_UP) times principal.
                if (isSameFx(model.getDynamicObject())) {
                    payAmount = preExrate.subtract(fwdExrate).multiply(principal);
                } else {
                    payAmount = BigDecimal.ONE.divide(preExrate, 10, 4)
                            .subtract(BigDecimal.ONE.divide(fwdExrate, 10, 4))
                            .multiply(principal);
                }
            }
        }

        // Non-deliverable deals negate on a sell, so a sell with a difference of 100 stores −100;
        // all other deals negate on a buy, so a deliverable buy with sellamount 7200 stores −7200.
        if(DeliveryWayEnum.non_deliverable.getValue().equals(deliverWay)) {
            if(TradeDirectionEnum.sell.getValue().equals(tradeDir)){
                payAmount = payAmount.negate();
            }
        } else {
            if (TradeDirectionEnum.buy.getValue().equals(tradeDir)) {
                payAmount = payAmount.negate();
            }
        }
        cashFlow.put("cfpayamount", payAmount);
    }

    /**
     * Marks the row with the sell direction and, for non-deliverable forwards, records the
     * principal that refresh reuses.
     */
    @Override
    protected void initOtherData(Map<String, Object> cashFlow) {
        cashFlow.put("cfdirection", TradeDirectionEnum.sell);
        if ("tm_forex_forward".equals(model.getDynamicObject().getDataEntityType().getName())) {
            String deliverWay = (String) model.getValue("deliveryway");
            if (DeliveryWayEnum.non_deliverable.getValue().equals(deliverWay)) {
                cashFlow.put("cfprincipal", model.getValue("amount"));
            }
        }
    }

    /**
     * Returns the single market id taken from the bill's sellmarket reference.
     */
    @Override
    protected Long[] getMarket(ModelAgent model) {
        Long sellMarketId = ((DynamicObject) model.getValue("sellmarket")).getLong("id");
        return new Long[] {sellMarketId};
    }

    /**
     * The sell direction value that refresh uses to load only sell rows.
     */
    @Override
    protected String getFilter() {
        return TradeDirectionEnum.sell.getValue();
    }
}
