/*
 * Works out the exchange rates and settlement amounts for forex trade cash flows. Rates come from
 * MarketDataServiceHelper, using the forex quote on the trade's price rule. The buy or sell price
 * is chosen from the trade direction (or option direction and type) and from whether the trade's
 * pair matches the quote's pair, and the rate is inverted to 10 decimals when the returned pair
 * differs from the trade's fxquote. The pay-amount methods turn the gap between two rates into a
 * payment, then convert it back with the spot rate when the settlement currency is the trade
 * currency. Option payoffs are delegated to ForexOptionsHelper.
 */
package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.OptionsTradeTypeEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 外汇交易现金流的汇率与支付金额计算，与外汇现金流构建器的规则一致。
 */
public class ForexCashFlowHelper {

    /**
     * 外汇即期、远期在某一日期的使用汇率：取定价规则外汇报价在该日的行情。买入且行情币对与货币对一致、或卖出且不一致时取卖出价，
     * 其余取买入价；行情币对与询价币对（fxquote）不同时取倒数（10位小数）。
     */
    public static BigDecimal queryExRate(DynamicObject tradeBill, Date date) {
        return queryRate(tradeBill, date, TradeDirectionEnum.buy.getValue().equals(tradeBill.getString("tradedirect")));
    }

    /**
     * 外汇掉期的使用汇率：近端同 queryExRate，远端方向相反（远端买卖与近端相反）。
     */
    public static BigDecimal queryExRate_forexSwap(DynamicObject tradeBill, Date date, boolean isNear) {
        boolean isBuy = TradeDirectionEnum.buy.getValue().equals(tradeBill.getString("tradedirect"));
        // isNear == isBuy gives the effective direction: a buy near leg or a sell far leg counts
        // as buying, while a sell near leg or a buy far leg counts as selling.
        return queryRate(tradeBill, date, isNear == isBuy);
    }

    /**
     * 外汇期权在调整后结算日的市场汇率。货币对与行情币对一致时，买入看涨或卖出看跌取卖出价；不一致时，卖出看涨或买入看跌取卖出价；
     * 其余取买入价。行情币对与询价币对不同时取倒数（10位小数）。
     */
    public static BigDecimal getMarketRate(DynamicObject tradeBill) {
        String fxQuote = tradeBill.getString("fxquote");
        ForexQuoteInfo fxInfo = MarketDataServiceHelper.getForexQuoteInfo(getForexQuoteId(tradeBill), fxQuote, null,
                tradeBill.getDate("adjustsettledate"));
        String dir = tradeBill.getString("tradedirect");
        String tradeType = tradeBill.getString("tradetype");
        String fq = fxInfo.getFxquote();
        // The side is decided against the pair the quote service actually returned (fq), not
        // against the requested fxquote.
        boolean sellPrice = tradeBill.getString("pair").equals(fq) ? ForexOptionsHelper.callAndBuyORPutAndsell(dir, tradeType)
                : ForexOptionsHelper.callAndSellORPutAndBuy(dir, tradeType);
        BigDecimal rate = sellPrice ? fxInfo.getSellPrice() : fxInfo.getBuyPrice();
        // The rate is inverted only when the returned pair differs from the trade's fxquote, so
        // the result is always expressed in fxquote terms; a zero rate here makes divide throw
        // ArithmeticException.
        return fq.equals(fxQuote) ? rate : BigDecimal.ONE.divide(rate, 10, RoundingMode.HALF_UP);
    }

    /**
     * 无本交割远期的支付金额（汇率差额）：
     * 结算币种为卖出币种时，货币对与询价币对一致为 (使用汇率 - 固定汇率) × 本金，否则为 (1/使用汇率 - 1/固定汇率) × 本金；
     * 结算币种为交易货币时，再按即期汇率折回交易货币（一致时除以即期汇率，否则乘以即期汇率）。卖出交易取负数。
     * 例如 (6.6 - 6.5) × 1000 = 100。
     */
    public static BigDecimal calcPayAmount_fwd(DynamicObject tradeBill, BigDecimal principal, BigDecimal fixRate, BigDecimal useRate) {
        boolean sameFx = isSameFx(tradeBill);
        BigDecimal payAmount;
        if (sameFx) {
            payAmount = useRate.subtract(fixRate).multiply(principal);
        } else {
            // Both rates are inverted at 10 decimals before subtracting; for example useRate 0.15
            // and fixRate 0.16 give (6.6666666667 − 6.25) × 1000 = 416.6666666700.
            payAmount = BigDecimal.ONE.divide(useRate, 10, RoundingMode.HALF_UP)
                    .subtract(BigDecimal.ONE.divide(fixRate, 10, RoundingMode.HALF_UP)).multiply(principal);
        }
        DynamicObject settleCurrency = tradeBill.getDynamicObject("settlecurrency");
        DynamicObject currency = tradeBill.getDynamicObject("currency");
        // Currencies are compared by id; if either is missing, no spot conversion is done and the
        // amount stays in the pay currency.
        if (settleCurrency != null && currency != null && settleCurrency.getLong("id") == currency.getLong("id")) {
            BigDecimal spotRate = getSpotRate(tradeBill);
            // The division keeps 10 decimals, while the multiplication keeps the full product
            // scale.
            payAmount = sameFx ? payAmount.divide(spotRate, 10, RoundingMode.HALF_UP) : payAmount.multiply(spotRate);
        }
        // The sign is applied last, after any spot conversion, so sell trades always return the
        // negated converted amount.
        if (TradeDirectionEnum.sell.getValue().equals(tradeBill.getString("tradedirect"))) {
            payAmount = payAmount.negate();
        }
        return payAmount;
    }

    /**
     * 无本交割期权按当前市场汇率（getMarketRate）计算的支付盈亏。
     */
    public static BigDecimal calPayAmt_ForexOption(DynamicObject tradeBill, BigDecimal principal) {
        return calPayAmt_ForexOption(tradeBill, principal, getMarketRate(tradeBill));
    }

    /**
     * 无本交割期权的支付盈亏：看涨按（市场汇率, 执行汇率）、看跌按（执行汇率, 市场汇率）计算价内金额，货币对与询价币对不一致时按倒数计算；
     * 结算币种为交易货币时按即期汇率折算：交易货币为行情基准币时除以卖出价（6位小数），否则乘以买入价。
     */
    public static BigDecimal calPayAmt_ForexOption(DynamicObject tradeBill, BigDecimal principal, BigDecimal marketRate) {
        BigDecimal contractRate = tradeBill.getBigDecimal("exchangerate");
        boolean isCall = OptionsTradeTypeEnum.call.getValue().equals(tradeBill.getString("tradetype"));
        BigDecimal first = isCall ? marketRate : contractRate;
        BigDecimal second = isCall ? contractRate : marketRate;
        ModelAgent model = new ModelAgent(tradeBill);
        BigDecimal amount = isSameFx(tradeBill) ? ForexOptionsHelper.calAmountForwardDirection(first, second, principal, model)
                : ForexOptionsHelper.calAmountReverseDirection(first, second, principal, model);
        DynamicObject currency = tradeBill.getDynamicObject("currency");
        DynamicObject settleCurrency = tradeBill.getDynamicObject("settlecurrency");
        if (currency != null && settleCurrency != null && currency.getLong("id") == settleCurrency.getLong("id")) {
            ForexQuoteInfo spotInfo = MarketDataServiceHelper.getForexQuoteInfo(getForexQuoteId(tradeBill),
                    tradeBill.getString("fxquote"), null, null);
            // The base currency is the text before the first "/" of the returned quote pair; only
            // the divide branch is rounded (6 decimals).
            if (currency.getString("number").equals(spotInfo.getFxquote().split("/")[0])) {
                amount = amount.divide(spotInfo.getSellPrice(), 6, RoundingMode.HALF_UP);
            } else {
                amount = amount.multiply(spotInfo.getBuyPrice());
            }
        }
        return amount;
    }

    private static BigDecimal queryRate(DynamicObject tradeBill, Date date, boolean isBuy) {
        String fxQuote = tradeBill.getString("fxquote");
        ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfo(getForexQuoteId(tradeBill), fxQuote, null, date);
        boolean samePair = tradeBill.getString("pair").equals(info.getFxquote());
        // isBuy == samePair selects the sell price for a buy on the same pair or a sell on a
        // reversed pair; the other two cases use the buy price.
        BigDecimal rate = isBuy == samePair ? info.getSellPrice() : info.getBuyPrice();
        return info.getFxquote().equals(fxQuote) ? rate : BigDecimal.ONE.divide(rate, 10, RoundingMode.HALF_UP);
    }

    /**
     * 即期汇率（不带日期的行情），货币对与行情币对一致取卖出价，否则取买入价，并按询价币对取倒数。
     */
    private static BigDecimal getSpotRate(DynamicObject tradeBill) {
        String fxQuote = tradeBill.getString("fxquote");
        // No date is passed, unlike queryRate, which asks for the quote on a specific date.
        ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfo(getForexQuoteId(tradeBill), fxQuote, null, null);
        BigDecimal rate = tradeBill.getString("pair").equals(info.getFxquote()) ? info.getSellPrice() : info.getBuyPrice();
        return info.getFxquote().equals(fxQuote) ? rate : BigDecimal.ONE.divide(rate, 10, RoundingMode.HALF_UP);
    }

    private static Long getForexQuoteId(DynamicObject tradeBill) {
        // Requires pricerule and its forexquote to be set on the bill; the chained calls do not
        // check for null.
        return tradeBill.getDynamicObject("pricerule").getDynamicObject("forexquote").getLong("id");
    }

    private static boolean isSameFx(DynamicObject tradeBill) {
        String pair = tradeBill.getString("pair");
        String fxQuote = tradeBill.getString("fxquote");
        // Returns false when either field is empty, so an unset pair or fxquote always takes the
        // inverted-rate branch in the callers.
        return !EmptyUtil.isAnyoneEmpty(pair, fxQuote) && pair.equals(fxQuote);
    }
}
