/*
 * Builds the buy leg of a forex deal: the pay date is the settle date (or the adjusted settle date
 * for forwards), the currency is the buy currency, and the pay amount is the buy amount. For
 * non-deliverable forwards settled in the buy currency, that amount is replaced by a
 * rate-difference amount converted at the spot rate. The sign follows the trade direction, and
 * getFilter and getMarket tie the leg to buy rows and the buy market.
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

public class ForexBuyCashFlowBuilder extends AbstractForexCashFlowBuilder {

    private final static Log logger = LogFactory.getLog(ForexBuyCashFlowBuilder.class);

    /**
     * For forwards, settledate is replaced by adjsettledate_end when isdaterange is set, otherwise
     * by adjustsettledate.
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
        cashFlow.put("cfcurrency", model.getValue("currency"));
    }

    /**
     * Direction buy is what refresh filters on; non-deliverable forwards also store the principal
     * that refresh later reuses.
     */
    @Override
    protected void initOtherData(Map<String, Object> cashFlow) {
        cashFlow.put("cfdirection", TradeDirectionEnum.buy);
        if ("tm_forex_forward".equals(model.getDynamicObject().getDataEntityType().getName())) {
            String deliverWay = (String) model.getValue("deliveryway");
            // 无本交割记录本金
            if (DeliveryWayEnum.non_deliverable.getValue().equals(deliverWay)) {
                cashFlow.put("cfprincipal", model.getValue("amount"));
            }
        }
    }

    @Override
    protected void initPayAmount(Map<String, Object> cashFlow) {
        String tradeDir = (String) model.getValue("tradedirect");
        BigDecimal payAmount = (BigDecimal) model.getValue("amount");

        String deliverWay = (String) model.getValue("deliveryway");
        // Only forwards can take the difference formula; deliverable forwards and spot deals keep
        // the plain buy amount.
        if ("tm_forex_forward".equals(model.getDynamicObject().getDataEntityType().getName())) {
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
            // 无本交割且结算币种同买入币种时，按汇率差额计算付款金额
            if (DeliveryWayEnum.non_deliverable.getValue().equals(deliverWay) &&
                    currency.getLong("id") == settleCurrency.getLong("id")) {
                DynamicObject tradebill = model.getDynamicObject();

                BigDecimal principal = (BigDecimal) model.getValue("amount");
                BigDecimal fwdExrate = (BigDecimal) model.getValue("spotrate");

                DynamicObject pricerule = (DynamicObject) model.getValue("pricerule");
                Long fqId = pricerule.getDynamicObject("forexquote").getLong("id");
                String fxQuote = (String) model.getValue("fxquote");

                // 先取预估汇率
                Date adjDate;
                if (tradebill.getBoolean("isdaterange")) {
                    adjDate = tradebill.getDate("adjsettledate_end");
                } else {
                    adjDate = tradebill.getDate("adjustsettledate");
                }

                // Two quotes are fetched: one with no date, giving the spot rate used to convert
                // the difference, and one at the adjusted settle date, giving the expected rate.
                ForexQuoteInfo spotrateInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, fxQuote, null, null);
                ForexQuoteInfo preExrateInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, fxQuote, null, adjDate);

                String pair = (String) model.getValue("pair");

                String fq = preExrateInfo.getFxquote();
                boolean isSame = pair.equals(fq);
                // The expected rate's side follows the reset row rule (a buy with a matching pair
                // or a sell with a differing pair takes the sell price); the spot side depends
                // only on whether the pair matches.
                BigDecimal preExrate = (isSame && TradeDirectionEnum.buy.getValue().equals(tradeDir))
                        || (!isSame && TradeDirectionEnum.sell.getValue().equals(tradeDir))?
                        preExrateInfo.getSellPrice(): preExrateInfo.getBuyPrice();
                if (!fq.equals(fxQuote)) {
                    BigDecimal newExRate = BigDecimal.ONE.divide(preExrate, 10, RoundingMode.HALF_UP);
                    logger.info("取到的预估汇率{}，汇率倒数{}", preExrate, newExRate);
                    preExrate = newExRate;
                }

                fq = spotrateInfo.getFxquote();
                isSame = pair.equals(fq);
                BigDecimal spotExrate = (isSame)? spotrateInfo.getSellPrice(): spotrateInfo.getBuyPrice();
                if (!fq.equals(fxQuote)) {
                    BigDecimal newExRate = BigDecimal.ONE.divide(spotExrate, 10, RoundingMode.HALF_UP);
                    logger.info("取到的即期汇率{}，汇率倒数{}", spotExrate, newExRate);
                    spotExrate = newExRate;
                }
                // When pair equals fxquote, amount = (expected − bill spotrate) × principal / spot
                // at 10 decimals, HALF_UP, e.g. (7.30 − 7.20) × 1000 / 7.25 = 13.7931034483.
                // Otherwise the two reciprocals are subtracted and multiplied by principal and
                // spot.
                if (isSameFx(model.getDynamicObject())) {
                    payAmount = preExrate.subtract(fwdExrate).multiply(principal).divide(spotExrate, 10, 4);
                } else {
                    payAmount = BigDecimal.ONE.divide(preExrate, 10, 4)
                            .subtract(BigDecimal.ONE.divide(fwdExrate, 10, 4))
                            .multiply(principal).multiply(spotExrate);
                }
            }
        }
        // Sell deals negate the amount whether it is the plain buy amount or the difference.
        if (TradeDirectionEnum.sell.getValue().equals(tradeDir)) {
            payAmount = payAmount.negate();
        }
        cashFlow.put("cfpayamount", payAmount);
    }

    /**
     * Returns the single market id taken from the bill's buymarket reference.
     */
    @Override
    protected Long[] getMarket(ModelAgent model) {
        Long buyMarketId = ((DynamicObject) model.getValue("buymarket")).getLong("id");
        return new Long[] {buyMarketId};
    }

    /**
     * The buy direction value that refresh uses to load only buy rows.
     */
    @Override
    protected String getFilter() {
        return TradeDirectionEnum.buy.getValue();
    }
}
