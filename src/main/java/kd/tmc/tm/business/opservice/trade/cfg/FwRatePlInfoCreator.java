/*
 * Builds the P&L record for a forward rate agreement bill and computes its floating profit or
 * loss. `genPlInfo_ForwRateAgree` copies the bill's fields, resolves the org's base currency and
 * picks the reference yield curve from the price rule. It then reads the first cash flow entry,
 * derives a reference rate from the curve or the fixed rate, and computes the floating amount.
 * When the trade currency differs from the base currency, it converts that amount through a forex
 * quote. `calcFloatPlAmt_forwRateAgree` is public and can be called without the rest of the build.
 */
package kd.tmc.tm.business.opservice.trade.cfg;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.PayFrequeEnum;
import kd.tmc.fbp.common.enums.RateTermEnum;
import kd.tmc.fbp.common.enums.ReturnValTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.enums.YieldTypeEnum;
import kd.tmc.fbp.common.helper.MarketDataHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.helper.RateSwapHelper;
import kd.tmc.tm.common.resource.TeBizResource;

public class FwRatePlInfoCreator {

    /**
     * 生成平盘信息
     */
    public DynamicObject genPlInfo_ForwRateAgree(DynamicObject bill, DynamicObject bizRecord) {
        DynamicObject plInfo = BusinessDataServiceHelper.newDynamicObject("tbo_plinfo");
        plInfo.set("tradebizdate", bill.get("bizdate"));
        plInfo.set("tradebill", bill);
        DynamicObject org = bill.getDynamicObject("org");
        plInfo.set("org", org);
        // The number is generated from the partly filled record and the org id. An empty number
        // stops the build with a `KDBizException` instead of falling back to another value.
        String billNo = CodeRuleServiceHelper.getNumber("tbo_plinfo", plInfo, org != null ? org.getString("id") : null);
        if (EmptyUtil.isEmpty(billNo)) {
            throw new KDBizException(TeBizResource.plCodeRuleNotSet());
        }
        plInfo.set("billno", billNo);
        plInfo.set("tradeType", bill.get("protecttype"));

        // 标准币种
        plInfo.set("standardcurrency", bill.get("currency"));
        // 名义金额
        BigDecimal tradeAmount = bill.getBigDecimal("amount");
        plInfo.set("amount", tradeAmount);
        // 执行汇率
        BigDecimal contractRate = bill.getBigDecimal("contractrate");
        plInfo.set("exrate", contractRate);
        // 本位币
        Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo((Long) ((DynamicObject) bill.get("org")).getPkValue());
        Long localCurrencyId = result.get("baseCurrencyID");
        DynamicObject localCurrency = BusinessDataServiceHelper.loadSingleFromCache(localCurrencyId, "bd_currency");
        validateBaseCurrency(localCurrencyId);
        plInfo.set("localcurrency", localCurrency);

        // 平盘币种
        plInfo.set("plcurrency", bill.get("currency"));

        // 状态
        plInfo.set("billstatus", TcBillStatusEnum.SAVE.getValue());
        // 更新日期
        Date now = TcDateUtils.getCurrentDate();
        plInfo.set("updatedate", now);

        DynamicObject pricerule = bill.getDynamicObject("pricerule");
        DynamicObject market = bill.getDynamicObject("market");
        // `yields` is null when the bill has no price rule or no matching reference curve. In that
        // case the reference rate becomes zero before the fixing date.
        DynamicObject yields = this.getYields(market, pricerule);
        plInfo.set("yieldcurve", yields);

        DynamicObject cashFlowEntry = this.getCashFlow(bill.getLong("id"));
        // The same `now` value serves as the update date stored on the record and as the valuation
        // date for the curve lookup.
        BigDecimal predictRate = calRefrate_forwRateAgree(cashFlowEntry, bill, now, yields);
        plInfo.set("referexrate", predictRate);
        BigDecimal floatPlAmt = calcFloatPlAmt_forwRateAgree(bill, cashFlowEntry, predictRate);
        plInfo.set("floatplamt", floatPlAmt);
        // 本币浮盈金额
        plInfo.set("floatpllocalamt", null);
        // 实际浮盈金额=浮盈金额
        plInfo.set("act_floatplamt", floatPlAmt);

        //获取交易货币与本位币的即期汇率
        if (!localCurrencyId.equals(bill.getDynamicObject("currency").getLong("id"))) {
            //获取交易定价规则
            DynamicObject priceRule = bill.getDynamicObject("pricerule");
            if (priceRule != null) {
                //获取汇率牌价信息
                DynamicObject forexquote = priceRule.getDynamicObject("forexquote");
                // The quote pair is written as P&L currency over local currency, for example
                // "USD/CNY", with both codes trimmed.
                String fxquote_local = plInfo.getDynamicObject("plcurrency").getString("number").trim() + "/" + localCurrency.getString("number").trim();
                //查询汇率牌价获取本币即期汇率
                if (EmptyUtil.isNoEmpty(forexquote)) {
                    // The quote is reloaded to read its issue time. Index 0 assumes the quote
                    // record still exists.
                    forexquote = BusinessDataServiceHelper.load("md_forexquote", "id,issuetime", new QFilter[]{new QFilter("id", "=", forexquote.getLong("id"))})[0];
                    // Because this lookup does not throw, a missing pair leaves the local fields
                    // unset, while the quote id and issue date are still recorded.
                    ForexQuoteInfo fqInfo_local = MarketDataServiceHelper.getForexQuoteInfoWithoutThrow(forexquote.getLong("id"), fxquote_local, now, null);
                    plInfo.set("forexquote", forexquote.getLong("id"));
                    plInfo.set("issuedate", forexquote.getDate("issuetime"));

                    if (fqInfo_local != null) {
                        plInfo.set("fxquote_local", fqInfo_local.getFxquote());
                        Map<String, BigDecimal> infoMap = getExRateANDFloatPlAmtLocal(fqInfo_local, plInfo, floatPlAmt);
                        plInfo.set("exrate_local", infoMap.get("exrate_local"));
                        plInfo.set("floatpllocalamt", infoMap.get("floatPlAmt_local"));
                        plInfo.set("act_floatplamt", infoMap.get("floatPlAmt_local"));
                    }
                }
            }
        }
        // Adjusts amount precision on the finished record before it is returned.
        RateSwapHelper.setAmtprecision(plInfo, null);
        return plInfo;
    }

    /**
     * Loads the bill's cash flow and returns only its first entry, which supplies the fixing date,
     * index, period days and fixed rate.
     */
    private DynamicObject getCashFlow(Long tradeBillId) {
        DynamicObject cashflowCol = TmcDataServiceHelper.loadSingle("tm_cashflow",
                "entrys.cfratefixdate,entrys.cfratefixindex,entrys.cfperioddays,entrys.cfuserate",
                new QFilter[]{new QFilter("billid", "=", tradeBillId)});
        DynamicObjectCollection entrys = cashflowCol.getDynamicObjectCollection("entrys");
        DynamicObject cashFlowEntry = entrys.get(0);
        return cashFlowEntry;
    }

    /**
     * If the P&L currency is the base of the pair (the part before "/"), the amount is multiplied
     * by the buy price; otherwise it is divided by the sell price at 10 decimals. Example: 100 on
     * "USD/CNY" with USD and buy 7 gives 700; on a "CNY/USD" quote with sell 0.14 it gives
     * 714.2857142857.
     */
    private Map<String, BigDecimal> getExRateANDFloatPlAmtLocal(ForexQuoteInfo fqInfo_local, DynamicObject plInfo, BigDecimal floatPlAmt) {
        Map<String, BigDecimal> returnMap = new HashMap<>();
        BigDecimal exrate_local;
        BigDecimal floatPlAmt_local;
        if (plInfo.getDynamicObject("plcurrency").getString("number").equals(fqInfo_local.getFxquote().split("/")[0])){
            exrate_local = fqInfo_local.getBuyPrice();
            floatPlAmt_local = floatPlAmt.multiply(exrate_local);
        } else {
            exrate_local = fqInfo_local.getSellPrice();
            floatPlAmt_local = floatPlAmt.divide(exrate_local, 10, RoundingMode.HALF_UP);
        }

        returnMap.put("exrate_local", exrate_local);
        returnMap.put("floatPlAmt_local", floatPlAmt_local);
        return returnMap;
    }

    /**
     * Before the fixing date, the reference rate is the forward rate from the curve, running from
     * the fixing date to the next date stepped by the index term. Without a curve it is zero. On
     * or after the fixing date (an equal date counts), the entry's fixed rate `cfuserate` is used.
     */
    private BigDecimal calRefrate_forwRateAgree(DynamicObject cashFlowEntry, DynamicObject bill, Date updateDate,
                                                DynamicObject yields) {

        Date cfratefixdate = cashFlowEntry.getDate("cfratefixdate");
        DynamicObject cfratefixindex = cashFlowEntry.getDynamicObject("cfratefixindex");
        String cfreferindexfreq = cfratefixindex.getString("term");
        if (updateDate.before(cfratefixdate)) {
            if (yields != null && EmptyUtil.isNoEmpty(yields.getPkValue())) {
                Date nextDateByPayfreq = PayFrequeEnum
                        .getNextDateByPayfreq(cfratefixdate,
                                PayFrequeEnum.getEnumByName(RateTermEnum.getName(cfreferindexfreq)));
                return MarketDataHelper.yieldCurve((Long) yields.getPkValue(), YieldTypeEnum.ref,
                        ReturnValTypeEnum.furrate, updateDate, cfratefixdate, nextDateByPayfreq);
            }
            return BigDecimal.ZERO;
        } else {
            return cashFlowEntry.getBigDecimal("cfuserate");
        }
    }

    /**
     * Returns the first yield entry of the price rule whose market equals the bill's market and
     * whose type is reference, or null if there is none.
     */
    private DynamicObject getYields(DynamicObject market, DynamicObject priceRule) {
        if (priceRule != null) {
            DynamicObject priceRuleInfo = TmcDataServiceHelper.loadSingle(priceRule.getPkValue(),
                    "md_pricerule");
            DynamicObjectCollection yields = priceRuleInfo.getDynamicObjectCollection("yield");
            for (DynamicObject yield : yields) {
                DynamicObject yieldMarket = yield.getDynamicObject("market");
                if (yieldMarket.getPkValue().equals(market.getPkValue())
                        && YieldTypeEnum.ref.getValue().equals(yield.get("type"))) {
                    return yield.getDynamicObject("yields");
                }
            }
        }
        return null;
    }

    /**
     * Computes (reference − contract) × amount ÷ 100 × days ÷ year basis, negated for anything
     * other than "buy". Example: rates 3.5 and 3.0, amount 1,000,000, 90 days on a 360 basis gives
     * 0.5 × 1,000,000 ÷ 100 × 0.25 = 1250.
     */
    public BigDecimal calcFloatPlAmt_forwRateAgree(DynamicObject bill, DynamicObject cashflowEntry, BigDecimal referexrate) {
        BigDecimal contractrate = bill.getBigDecimal("contractrate");
        BigDecimal amount = bill.getBigDecimal("amount");
        int cfperioddays = cashflowEntry.getInt("cfperioddays");
        int basis = TradeBusinessHelper.getBasis_YearDay(0, BasisEnum.getEnum(bill.getString("basis")));
        String tradeDirect = bill.getString("tradedirect");
        BigDecimal periodDaysDivYrbasis = BigDecimal.valueOf(cfperioddays).divide(BigDecimal.valueOf(basis), 10, RoundingMode.HALF_UP);
        BigDecimal floatPlAmt = referexrate.subtract(contractrate)
                .multiply(amount)
                .divide(Constants.ONE_HUNDRED)
                .multiply(periodDaysDivYrbasis);

        //结算规则为advance时，浮盈金额 = 浮盈金额 ÷ (1 + 参考利率(%) × 计息周期天数 ÷ 年基础天数)
        String payrule = bill.getString("payrule");
        // With "advance" settlement, the result is discounted by 1 + reference% × days ÷ basis. In
        // the example, 1250 ÷ 1.00875 ≈ 1239.16.
        if ("advance".equals(payrule)) {

            floatPlAmt = floatPlAmt.divide(referexrate.divide(Constants.ONE_HUNDRED).multiply(periodDaysDivYrbasis).add(BigDecimal.ONE), 10, RoundingMode.HALF_UP);

        }

        if ("buy".equals(tradeDirect)) {
            return floatPlAmt;
        } else {
            return floatPlAmt.negate();
        }
    }

    /**
     * Throws when the org has no base currency id.
     */
    private void validateBaseCurrency(Long localCurrencyId) {
        if (EmptyUtil.isEmpty(localCurrencyId)) {
            throw new KDBizException(TeBizResource.checkTradeCfgBaseCurrency());
        }
    }
}
