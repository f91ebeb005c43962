/*
 * Computes the valuation fields of a P&L info record from its trade bill and market quotes, and
 * writes them back into that record. Forward and swap valuation runs through updatePlInfo_Forex,
 * which sets the reference rate and floating P&L, optionally sets the exchange P&L, and then ends
 * in updatePlInfo_Local. Options compute floating P&L either by rate or by premium, and with
 * isSetValue false they only return the results. updatePlInfo_Local reads floatplamt, so it must
 * run after the floating P&L is set. All state lives in the DynamicObjects passed in; the class
 * holds none.
 */
package kd.tmc.tbo.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.ExRateDirEnum;
import kd.tmc.fbp.common.enums.OptionsTradeTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.enums.UseExRateEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.helper.ForexOptionsHelper;
import kd.tmc.tm.common.helper.PlHelper;

/**
 * 浮动损益（估值）计算公共类，计算损益信息（tbo_plinfo）的参考汇率、浮动损益、汇兑损益与本位币信息。
 * <p>汇率均按交易单的外汇报价方式（fxquote，"基准币/标价币"）表示；除法保留 10 位小数，四舍五入。
 */
public class PlInfoCalculateHelper {

    /**
     * Decimal places for each division in this class; every division rounds HALF_UP.
     */
    private static final int SCALE = 10;

    /**
     * 由损益信息生成估值历史（tbo_plinfo_history）：复制同名属性（含分录，不含主键），plbill 指向该损益信息。
     */
    public static DynamicObject buildPlHistory(DynamicObject plInfo) {
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject("tbo_plinfo_history");
        // The id is excluded so that the source's primary key is not copied into the history row.
        PlHelper.copyValues(plInfo, history, Collections.singleton("id"));
        history.set("plbill", plInfo);
        return history;
    }

    /**
     * 外汇远期、外汇掉期的浮动损益更新。报价来源（forexquote）为空时只更新本位币信息。
     * <ol>
     * <li>参考汇率：交易管理参数 useexrate 为远期时取交割日（adjustdeliverydate，区间交割取 adjustdeliverydateend）的远期报价，否则取即期报价；
     * 参数 exratedir 为买卖价时按平仓方向取价（持有标准币种且其为基准币、或卖出标准币种且其为标价币时取买入价，否则取卖出价），否则取中间价。
     * 报价来源的报价方式须与交易单一致。</li>
     * <li>浮动损益：标准币种金额按参考汇率折为另一币种，与另一币种金额的差额（买入标准币种为"折算值 − 另一币种金额"，卖出相反），
     * 再折为损益币种。例：买 USD 1000 卖 CNY 7100，参考汇率 7.2，浮动损益 100 CNY。</li>
     * <li>需展示汇兑损益面板时更新汇兑损益，最后更新本位币信息。</li>
     * </ol>
     */
    public static void updatePlInfo_Forex(DynamicObject plInfo, DynamicObject tradeBill) {
        DynamicObject forexQuote = plInfo.getDynamicObject("forexquote");
        if (forexQuote != null) {
            Long fqId = forexQuote.getLong("id");
            String fxQuote = tradeBill.getString("fxquote");
            long orgId = tradeBill.getDynamicObject("org").getLong("id");
            String useExRate = TmcParameterHelper.getAppStringParameter(TmcAppEnum.TM.getId(), orgId, "useexrate");
            String exRateDir = TmcParameterHelper.getAppStringParameter(TmcAppEnum.TM.getId(), orgId, "exratedir");
            // dm stays null unless the parameter selects forward rates, in which case the quote
            // lookup asks for that date. It is the adjusted delivery date, falling back to the
            // range end date.
            Date dm = UseExRateEnum.FORWARD.getValue().equals(useExRate) ? getDeliveryDate(plInfo) : null;
            ForexQuoteInfo fqInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, tradeBill.getString("pair"), null, dm);
            // This check runs before anything is written, so a mismatch leaves plInfo untouched.
            if (!fqInfo.getFxquote().equals(fxQuote)) {
                throw new KDBizException(ResManager.loadKDString("报价来源的外汇报价方式与交易单据的外汇报价方式不一致，请重新选择报价来源。",
                        "PlInfoCalculateHelper_0", "tmc-tbo-common"));
            }
            DynamicObject standardCurrency = plInfo.getDynamicObject("standardcurrency");
            BigDecimal referExRate;
            if (ExRateDirEnum.BUY_OR_SELL_PRICE.getValue().equals(exRateDir)) {
                // Comparing two booleans picks the buy price when both hold or both fail. Example:
                // standard USD under USD/CNY when bought gives true == true, so the buy price; the
                // same USD when sold gives true == false, so the sell price.
                boolean closeAtBuyPrice = PlHelper.isBaseOfQuote(standardCurrency, fxQuote) == isLongStandard(plInfo);
                referExRate = closeAtBuyPrice ? fqInfo.getBuyPrice() : fqInfo.getSellPrice();
            } else {
                referExRate = fqInfo.getMiddleprice();
            }
            plInfo.set("referexrate", referExRate);
            plInfo.set("issuedate", fqInfo.getIssuetime());
            plInfo.set("fxquotetype", fqInfo.getFxquote());
            // floatplamt must be set here because updatePlInfo_Local, called below, reads it.
            plInfo.set("floatplamt", calFloatPl_Forex(plInfo, referExRate, fxQuote));

            DynamicObject localCurrency = plInfo.getDynamicObject("localcurrency");
            // The same dm is passed on, so the exchange P&L uses forward quotes exactly when the
            // reference rate does.
            if (localCurrency != null && isShowVoucherPlPanel(tradeBill, localCurrency.getLong("id"))) {
                setVoucherPl_plInfo(plInfo, fqId, dm);
            }
        }
        // This also runs when there is no quote source, refreshing the local-currency figures from
        // the stored floatplamt.
        updatePlInfo_Local(plInfo);
    }

    /**
     * 外汇期权按汇率轧差计算浮动损益（损益币种）：剩余名义本金（bizrestamt，标准币种）的内在价值。
     * <p>S 为参考汇率（exRate 为空时取损益信息 referexrate），K 为行权价（损益信息 exrate）。标准币种为报价基准币时，
     * 看涨 = bizrestamt × max(S − K, 0)，看跌 = bizrestamt × max(K − S, 0)；否则按倒数计算（看涨 max(1/S − 1/K, 0) × bizrestamt），
     * 见 {@link ForexOptionsHelper}。结果为另一币种金额，损益币种为标准币种时按 S 折算；买入为正、卖出为负。
     * 同时按报价来源取更新日期的即期参考汇率（交易管理参数 exratedir 为买卖价时按期权方向取价，否则取中间价）。
     *
     * @param isSetValue 是否把结果写入损益信息（floatplamt、spotexrate）
     * @return floatplamt：浮动损益；spotexrate：即期参考汇率
     */
    public static Map<String, Object> calFloatPl_ForexOption_byExRate(DynamicObject plInfo, DynamicObject tradeBill,
                                                                      boolean isSetValue, BigDecimal exRate) {
        // An explicit exRate lets a caller try a rate without first storing it in referexrate.
        BigDecimal rate = exRate != null ? exRate : plInfo.getBigDecimal("referexrate");
        BigDecimal strike = plInfo.getBigDecimal("exrate");
        BigDecimal amount = plInfo.getBigDecimal("bizrestamt");
        DynamicObject standardCurrency = plInfo.getDynamicObject("standardcurrency");
        String fxQuote = tradeBill.getString("fxquote");
        BigDecimal floatPlAmt = BigDecimal.ZERO;
        // Any missing input leaves the P&L at zero, but the spot rate below is still refreshed.
        if (!EmptyUtil.isAnyoneEmpty(rate, strike, amount, standardCurrency)) {
            boolean isCall = OptionsTradeTypeEnum.call.getValue().equals(tradeBill.getString("tradetype"));
            boolean standardIsBase = PlHelper.isBaseOfQuote(standardCurrency, fxQuote);
            // Swapping the arguments for puts lets one intrinsic-value helper serve both types: a
            // call passes (S, K) and a put passes (K, S).
            BigDecimal first = isCall ? rate : strike;
            BigDecimal second = isCall ? strike : rate;
            ModelAgent model = new ModelAgent(tradeBill);
            BigDecimal value = standardIsBase ? ForexOptionsHelper.calAmountForwardDirection(first, second, amount, model)
                    : ForexOptionsHelper.calAmountReverseDirection(first, second, amount, model);
            DynamicObject plCurrency = plInfo.getDynamicObject("plcurrency");
            if (plCurrency != null && plCurrency.getLong("id") == standardCurrency.getLong("id")) {
                // Converts the other-currency value into the standard currency. When the standard
                // is the base, it divides: 200 at rate 7.2 gives 27.7777777778. Otherwise it
                // multiplies.
                value = standardIsBase ? value.divide(rate, SCALE, RoundingMode.HALF_UP) : value.multiply(rate);
            }
            floatPlAmt = isBuy(tradeBill) ? value : value.negate();
        }

        // Starts from the stored spot rate, which is returned unchanged when there is no quote
        // source.
        BigDecimal spotExRate = plInfo.getBigDecimal("spotexrate");
        DynamicObject forexQuote = plInfo.getDynamicObject("forexquote");
        if (forexQuote != null) {
            // Unlike the forward path, this lookup passes updatedate as the quote date and no
            // forward date.
            ForexQuoteInfo spotInfo = MarketDataServiceHelper.getForexQuoteInfo(forexQuote.getLong("id"),
                    tradeBill.getString("pair"), plInfo.getDate("updatedate"), null);
            String exRateDir = TmcParameterHelper.getAppStringParameter(TmcAppEnum.TM.getId(),
                    tradeBill.getDynamicObject("org").getLong("id"), "exratedir");
            spotExRate = ExRateDirEnum.BUY_OR_SELL_PRICE.getValue().equals(exRateDir)
                    ? getReferExRate_ForexOptions(spotInfo, tradeBill) : spotInfo.getMiddleprice();
        }
        // With isSetValue false the record is not modified, so callers can preview the values from
        // the returned map.
        if (isSetValue) {
            plInfo.set("floatplamt", floatPlAmt);
            plInfo.set("spotexrate", spotExRate);
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("floatplamt", floatPlAmt);
        result.put("spotexrate", spotExRate);
        return result;
    }

    /**
     * 外汇期权按当日重估净额计算浮动损益（损益币种）：(参考权利金 referpremium − 期权费 premium)，买入为正、卖出取反；
     * 期权费币种不是损益币种时按参考汇率折算（期权费币种为报价基准币时乘，否则除）。
     *
     * @param isSetValue 是否把结果写入损益信息（floatplamt）
     */
    public static BigDecimal calFloatPl_ForexOption_byReferPremium(DynamicObject plInfo, DynamicObject tradeBill, boolean isSetValue) {
        // Null premiums count as zero. Example: referpremium 150 and premium 100 on a sell give
        // -50.
        BigDecimal floatPlAmt = nvl(plInfo.getBigDecimal("referpremium")).subtract(nvl(plInfo.getBigDecimal("premium")));
        if (!isBuy(tradeBill)) {
            floatPlAmt = floatPlAmt.negate();
        }
        DynamicObject premiumCurrency = plInfo.getDynamicObject("premiumcurrency");
        DynamicObject plCurrency = plInfo.getDynamicObject("plcurrency");
        // A conversion is decided only when both currencies are present; if either is missing, the
        // unconverted amount is kept.
        if (!EmptyUtil.isAnyoneEmpty(premiumCurrency, plCurrency) && premiumCurrency.getLong("id") != plCurrency.getLong("id")) {
            BigDecimal rate = plInfo.getBigDecimal("referexrate");
            if (EmptyUtil.isEmpty(rate)) {
                // Without a reference rate no conversion is possible, so the result becomes zero.
                floatPlAmt = BigDecimal.ZERO;
            } else if (PlHelper.isBaseOfQuote(premiumCurrency, tradeBill.getString("fxquote"))) {
                // Continuing the example: -50 in USD, the base of USD/CNY, at 7.2 gives -360 in
                // CNY.
                floatPlAmt = floatPlAmt.multiply(rate);
            } else {
                floatPlAmt = floatPlAmt.divide(rate, SCALE, RoundingMode.HALF_UP);
            }
        }
        if (isSetValue) {
            plInfo.set("floatplamt", floatPlAmt);
        }
        return floatPlAmt;
    }

    /**
     * 外汇期权的参考汇率：报价方式与交易货币对相同时，买入看涨或卖出看跌取卖出价，否则取买入价；
     * 报价方式与货币对相反时，卖出看涨或买入看跌取卖出价，否则取买入价。
     */
    public static BigDecimal getReferExRate_ForexOptions(ForexQuoteInfo fqInfo, DynamicObject tradeBill) {
        String dir = tradeBill.getString("tradedirect");
        String tradeType = tradeBill.getString("tradetype");
        // Only exact string equality counts as the same direction; any other quote method falls
        // through to the reversed rule.
        if (tradeBill.getString("pair").equals(fqInfo.getFxquote())) {
            return ForexOptionsHelper.callAndBuyORPutAndsell(dir, tradeType) ? fqInfo.getSellPrice() : fqInfo.getBuyPrice();
        }
        return ForexOptionsHelper.callAndSellORPutAndBuy(dir, tradeType) ? fqInfo.getSellPrice() : fqInfo.getBuyPrice();
    }

    /**
     * 是否展示汇兑损益面板：本金交割且买卖两种币种都不是本位币（同 {@link PlHelper#isShowVoucherPlPanel}）。
     */
    public static boolean isShowVoucherPlPanel(DynamicObject tradeBill, long localCurrencyId) {
        return PlHelper.isShowVoucherPlPanel(tradeBill, localCurrencyId);
    }

    /**
     * 损益信息的汇兑损益（voucher_pl）= 买入金额折本位币 − 卖出金额折本位币。金额先按币种金额精度四舍五入；
     * 各币种取报价来源"币种/本位币"的报价（dm 不为空时取该日的远期报价），币种为基准币时乘买入价，否则除卖出价。
     * 同时记下买入、卖出币种的本位币报价方式与汇率。例：本位币 CNY，买 USD 100（7.10）、卖 EUR 90（7.80），汇兑损益 8。
     */
    public static void setVoucherPl_plInfo(DynamicObject plInfo, Long fqId, Date dm) {
        DynamicObject localCurrency = plInfo.getDynamicObject("localcurrency");
        DynamicObject buyCurrency = plInfo.getDynamicObject("buycurrency");
        DynamicObject sellCurrency = plInfo.getDynamicObject("sellcurrency");
        // Returns without touching any voucher field, so earlier values remain when a currency is
        // missing.
        if (EmptyUtil.isAnyoneEmpty(localCurrency, buyCurrency, sellCurrency)) {
            return;
        }
        // Each amount is rounded to its currency's amtprecision before conversion; for example,
        // 100.005 at precision 2 becomes 100.01.
        BigDecimal buyAmt = nvl(plInfo.getBigDecimal("buyamount")).setScale(buyCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
        BigDecimal sellAmt = nvl(plInfo.getBigDecimal("sellamount")).setScale(sellCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
        String localNumber = localCurrency.getString("number");

        // Each currency is quoted against the local currency on its own, so the buy and sell sides
        // may use different pairs and quote directions.
        ForexQuoteInfo buyInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, buyCurrency.getString("number") + "/" + localNumber, null, dm);
        BigDecimal buyExRate = PlHelper.rateOf(buyCurrency, buyInfo);
        BigDecimal buyLocalAmt = PlHelper.toOther(buyAmt, buyCurrency, buyInfo.getFxquote(), buyExRate);

        ForexQuoteInfo sellInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, sellCurrency.getString("number") + "/" + localNumber, null, dm);
        BigDecimal sellExRate = PlHelper.rateOf(sellCurrency, sellInfo);
        BigDecimal sellLocalAmt = PlHelper.toOther(sellAmt, sellCurrency, sellInfo.getFxquote(), sellExRate);

        plInfo.set("buy_local_fq", buyInfo.getFxquote());
        plInfo.set("buy_local_exrate", buyExRate);
        plInfo.set("sell_local_fq", sellInfo.getFxquote());
        plInfo.set("sell_local_exrate", sellExRate);
        // The result is positive when the bought side is worth more in local currency than the
        // sold side.
        plInfo.set("voucher_pl", buyLocalAmt.subtract(sellLocalAmt));
    }

    /**
     * 损益信息的本位币信息。损益币种即本位币时本位币浮动损益不使用（为 0），实际浮动损益（act_floatplamt）= 浮动损益。
     * 否则有报价来源时先按更新日期的"损益币种/本位币"报价刷新本位币报价方式（fxquote_local）与汇率（exrate_local，
     * 损益币种为基准币取买入价，否则取卖出价），再按该汇率折算：本位币浮动损益 = 浮动损益 × 汇率（损益币种为基准币）或 ÷ 汇率，
     * 实际浮动损益取本位币浮动损益。没有本位币汇率时不折算。
     */
    public static void updatePlInfo_Local(DynamicObject plInfo) {
        DynamicObject localCurrency = plInfo.getDynamicObject("localcurrency");
        DynamicObject plCurrency = plInfo.getDynamicObject("plcurrency");
        // Nothing is written when either currency is missing.
        if (EmptyUtil.isAnyoneEmpty(localCurrency, plCurrency)) {
            return;
        }
        BigDecimal floatPlAmt = nvl(plInfo.getBigDecimal("floatplamt"));
        if (localCurrency.getLong("id") == plCurrency.getLong("id")) {
            // When the currencies are the same, no conversion is needed; the local amount is set
            // to zero, not copied.
            plInfo.set("floatpllocalamt", BigDecimal.ZERO);
            plInfo.set("act_floatplamt", floatPlAmt);
            return;
        }
        DynamicObject forexQuote = plInfo.getDynamicObject("forexquote");
        if (forexQuote != null) {
            // With the non-throwing lookup, a missing pair falls back to the fxquote_local and
            // exrate_local already stored on the record. Currency numbers are trimmed before they
            // are joined into the pair.
            ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfoWithoutThrow(forexQuote.getLong("id"),
                    plCurrency.getString("number").trim() + "/" + localCurrency.getString("number").trim(), plInfo.getDate("updatedate"), null);
            if (info != null) {
                plInfo.set("fxquote_local", info.getFxquote());
                plInfo.set("exrate_local", PlHelper.rateOf(plCurrency, info));
            }
        }
        BigDecimal exRate = plInfo.getBigDecimal("exrate_local");
        String fxQuote = plInfo.getString("fxquote_local");
        // If no rate was ever stored, floatpllocalamt and act_floatplamt keep their previous
        // values.
        if (EmptyUtil.isAnyoneEmpty(exRate, fxQuote)) {
            return;
        }
        BigDecimal localAmt = PlHelper.toOther(floatPlAmt, plCurrency, fxQuote, exRate);
        plInfo.set("floatpllocalamt", localAmt);
        plInfo.set("act_floatplamt", localAmt);
    }

    /** 外汇远期/掉期浮动损益（损益币种），见 {@link #updatePlInfo_Forex} */
    private static BigDecimal calFloatPl_Forex(DynamicObject plInfo, BigDecimal rate, String fxQuote) {
        DynamicObject standardCurrency = plInfo.getDynamicObject("standardcurrency");
        DynamicObject buyCurrency = plInfo.getDynamicObject("buycurrency");
        DynamicObject sellCurrency = plInfo.getDynamicObject("sellcurrency");
        // A missing rate or currency gives zero instead of failing.
        if (EmptyUtil.isAnyoneEmpty(rate, standardCurrency, buyCurrency, sellCurrency)) {
            return BigDecimal.ZERO;
        }
        boolean isLong = isLongStandard(plInfo);
        // Whichever side holds the standard currency supplies standardAmt; the other side's amount
        // is compared in its own currency.
        BigDecimal standardAmt = nvl(plInfo.getBigDecimal(isLong ? "buyamount" : "sellamount"));
        BigDecimal otherAmt = nvl(plInfo.getBigDecimal(isLong ? "sellamount" : "buyamount"));
        BigDecimal value = PlHelper.toOther(standardAmt, standardCurrency, fxQuote, rate);
        // Short example: sell USD 1000 and buy CNY 7100 at 7.2. The USD converts to 7200, so the
        // P&L is 7100 − 7200 = −100.
        BigDecimal floatPlAmt = isLong ? value.subtract(otherAmt) : otherAmt.subtract(value);
        DynamicObject otherCurrency = isLong ? sellCurrency : buyCurrency;
        DynamicObject plCurrency = plInfo.getDynamicObject("plcurrency");
        // The result is converted only when the P&L currency is the standard currency and differs
        // from the other currency; otherwise it stays in the other currency.
        if (plCurrency != null && plCurrency.getLong("id") != otherCurrency.getLong("id")
                && plCurrency.getLong("id") == standardCurrency.getLong("id")) {
            floatPlAmt = PlHelper.toOther(floatPlAmt, otherCurrency, fxQuote, rate);
        }
        return floatPlAmt;
    }

    /** 买入币种是否标准币种（持有标准币种） */
    private static boolean isLongStandard(DynamicObject plInfo) {
        DynamicObject standardCurrency = plInfo.getDynamicObject("standardcurrency");
        DynamicObject buyCurrency = plInfo.getDynamicObject("buycurrency");
        // False when either currency is missing.
        return standardCurrency != null && buyCurrency != null && standardCurrency.getLong("id") == buyCurrency.getLong("id");
    }

    private static Date getDeliveryDate(DynamicObject plInfo) {
        Date date = plInfo.getDate("adjustdeliverydate");
        // Falls back to adjustdeliverydateend when adjustdeliverydate is empty, and returns null
        // if both are empty.
        return date != null ? date : plInfo.getDate("adjustdeliverydateend");
    }

    private static boolean isBuy(DynamicObject tradeBill) {
        // Any direction other than buy, including null, counts as a sell.
        return TradeDirectionEnum.buy.getValue().equals(tradeBill.getString("tradedirect"));
    }

    private static BigDecimal nvl(BigDecimal value) {
        // Treats missing amounts as zero so the arithmetic never sees null.
        return value == null ? BigDecimal.ZERO : value;
    }
}
