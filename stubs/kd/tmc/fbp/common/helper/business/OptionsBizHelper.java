// Stand-in for the framework library's option pricing helper: the reference premium of a forex
// option trade by Garman-Kohlhagen, in the trade's quotation fxquote "A/B" (B units for one A):
//   call = S e^(-rA T) N(d1) - K e^(-rB T) N(d2),  put = K e^(-rB T) N(-d2) - S e^(-rA T) N(-d1),
//   d1 = (ln(S / K) + (rB - rA + sigma^2 / 2) T) / (sigma sqrt(T)),  d2 = d1 - sigma sqrt(T),
// N the standard normal distribution (commons-math3). S = the rate given (spot or forward), K = the
// trade's exchangerate, T = calendar days from the P/L info's updatedate to the trade's adjexpiredate
// / 365 (at or past expiry, or with no volatility, the value is max(+-(S e^(-rA T) - K e^(-rB T)), 0)),
// sigma and the rates in percent. A call on the trade's pair is a call on A when the pair is the
// quotation, else a put on A. The notional is the trade's amount in its currency (A units, or
// B units / K); the premium, in B, is turned into the P/L info's premium currency (/ S for A).
// Inputs without values (volatility, currencyrate = rate of the trade's currency, pricecurrencyrate
// = rate of the other one) are taken from the P/L info, then the volatility from the trade, and a
// rate from the discount curve of that currency among the trade price rule's disc curves:
// r = -ln(df(expiry)) / T, df(expiry) = 1 / (1 + f T) with f that curve's simple rate from the
// updatedate to expiry. The premium is rounded to 10 places, half up.
package kd.tmc.fbp.common.helper.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import org.apache.commons.math3.distribution.NormalDistribution;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.enums.OptionsTradeTypeEnum;
import kd.tmc.fbp.common.enums.ReturnValTypeEnum;
import kd.tmc.fbp.common.enums.YieldTypeEnum;
import kd.tmc.fbp.common.helper.MarketDataHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;

public final class OptionsBizHelper {

    private static final NormalDistribution N = new NormalDistribution();

    private OptionsBizHelper() {
    }

    /** The reference premium with the volatility and rates given: {volatility, currency rate, price currency rate}, in percent. */
    public static BigDecimal getReferPremiumOption(ModelAgent trade, BigDecimal exRate, DynamicObject plInfo, BigDecimal[] volatilityAndRates) {
        return premium(asOption(trade), exRate, plInfo, volatilityAndRates[0], volatilityAndRates[1], volatilityAndRates[2]);
    }

    /** The reference premium with the volatility and rates that the P/L info lacks taken from the trade and the market. */
    public static BigDecimal getReferPremiumOption(ModelAgent agent, BigDecimal exRate, DynamicObject plInfo) {
        ModelAgent trade = asOption(agent);
        BigDecimal volatility = plInfo.getBigDecimal("volatility");
        if (EmptyUtil.isEmpty(volatility)) {
            volatility = (BigDecimal) trade.getValue("volatility");
        }
        if (EmptyUtil.isEmpty(volatility)) {
            throw new KDBizException(String.format("%s has no volatility for its reference premium.", trade.getValue("billno")));
        }
        DynamicObject currency = (DynamicObject) trade.getValue("currency");
        String[] quote = ((String) trade.getValue("fxquote")).split("/");
        String other = currency.getString("number").equals(quote[0].trim()) ? quote[1].trim() : quote[0].trim();
        BigDecimal currencyRate = plInfo.getBigDecimal("currencyrate");
        BigDecimal priceCurrencyRate = plInfo.getBigDecimal("pricecurrencyrate");
        if (EmptyUtil.isEmpty(currencyRate)) {
            currencyRate = curveRate(trade, plInfo, currency.getString("number"));
        }
        if (EmptyUtil.isEmpty(priceCurrencyRate)) {
            priceCurrencyRate = curveRate(trade, plInfo, other);
        }
        return premium(trade, exRate, plInfo, volatility, currencyRate, priceCurrencyRate);
    }

    private static BigDecimal premium(ModelAgent trade, BigDecimal exRate, DynamicObject plInfo, BigDecimal volatility,
                                      BigDecimal currencyRate, BigDecimal priceCurrencyRate) {
        BigDecimal strike = (BigDecimal) trade.getValue("exchangerate");
        if (exRate == null || exRate.signum() <= 0 || strike == null || strike.signum() <= 0) {
            throw new KDBizException(String.format("%s needs a positive rate and exchange rate for its reference premium.", trade.getValue("billno")));
        }
        String fxquote = (String) trade.getValue("fxquote");
        String[] quote = fxquote.split("/");
        String base = quote[0].trim();
        boolean currencyIsBase = base.equals(((DynamicObject) trade.getValue("currency")).getString("number"));
        boolean call = OptionsTradeTypeEnum.call.getValue().equals(trade.getValue("tradetype")) == fxquote.equals(trade.getValue("pair"));
        double s = exRate.doubleValue();
        double k = strike.doubleValue();
        double t = Math.max(years(plInfo, trade), 0);
        double sigma = volatility == null ? 0 : volatility.doubleValue() / 100;
        double rA = rate(currencyIsBase ? currencyRate : priceCurrencyRate);
        double rB = rate(currencyIsBase ? priceCurrencyRate : currencyRate);
        double spot = s * Math.exp(-rA * t);
        double strikeValue = k * Math.exp(-rB * t);
        double unit;
        if (t <= 0 || sigma <= 0) {
            unit = Math.max(call ? spot - strikeValue : strikeValue - spot, 0);
        } else {
            double d1 = (Math.log(s / k) + (rB - rA + sigma * sigma / 2) * t) / (sigma * Math.sqrt(t));
            double d2 = d1 - sigma * Math.sqrt(t);
            unit = call ? spot * N.cumulativeProbability(d1) - strikeValue * N.cumulativeProbability(d2)
                    : strikeValue * N.cumulativeProbability(-d2) - spot * N.cumulativeProbability(-d1);
        }
        double amount = ((BigDecimal) trade.getValue("amount")).doubleValue();
        double premium = unit * (currencyIsBase ? amount : amount / k);
        DynamicObject premiumCurrency = plInfo.getDynamicObject("premiumcurrency");
        if (premiumCurrency != null && base.equals(premiumCurrency.getString("number"))) {
            premium = premium / s;
        }
        return BigDecimal.valueOf(premium).setScale(10, RoundingMode.HALF_UP);
    }

    /** The trade as its option bill (a P/L info's trade is typed as the shared trade entity, without the option's fields). */
    private static ModelAgent asOption(ModelAgent trade) {
        DynamicObject bill = trade.getDynamicObject();
        if (bill.getDataEntityType().getProperty("adjexpiredate") != null) {
            return trade;
        }
        return new ModelAgent(TmcDataServiceHelper.loadSingle(bill.getPkValue(), "tm_forex_options"));
    }

    private static double rate(BigDecimal percent) {
        return percent == null ? 0 : percent.doubleValue() / 100;
    }

    /** Years from the P/L info's update date to the trade's adjusted expiry date. */
    private static double years(DynamicObject plInfo, ModelAgent trade) {
        return TcDateUtils.getDiffDays(plInfo.getDate("updatedate"), (Date) trade.getValue("adjexpiredate")) / 365.0;
    }

    /** The zero rate (percent) to expiry of the currency's disc curve in the trade's price rule. */
    private static BigDecimal curveRate(ModelAgent trade, DynamicObject plInfo, String currencyNumber) {
        double t = years(plInfo, trade);
        if (t <= 0) {
            return BigDecimal.ZERO;
        }
        DynamicObject priceRule = (DynamicObject) trade.getValue("pricerule");
        DynamicObject rule = priceRule == null ? null : TmcDataServiceHelper.loadSingle(priceRule.getPkValue(), "md_pricerule");
        if (rule != null) {
            for (DynamicObject yield : rule.getDynamicObjectCollection("yield")) {
                DynamicObject curve = yield.getDynamicObject("yields");
                DynamicObject curveCurrency = curve == null ? null : curve.getDynamicObject("currency");
                if (YieldTypeEnum.disc.getValue().equals(yield.getString("type")) && curveCurrency != null && currencyNumber.equals(curveCurrency.getString("number"))) {
                    Date updateDate = plInfo.getDate("updatedate");
                    BigDecimal forward = MarketDataHelper.yieldCurve(curve.getLong("id"), YieldTypeEnum.disc, ReturnValTypeEnum.furrate,
                            updateDate, updateDate, (Date) trade.getValue("adjexpiredate"));
                    if (forward != null) {
                        return BigDecimal.valueOf(Math.log(1 + forward.doubleValue() / 100 * t) / t * 100);
                    }
                }
            }
        }
        throw new KDBizException(String.format("The price rule of %s has no discount curve of %s.", trade.getValue("billno"), currencyNumber));
    }
}
