/*
 * Shared profit-and-loss routines for lifecycle bills and P&L info records (tbo_plinfo). Currency
 * conversion follows one scheme: isBaseOfQuote decides whether a currency is the base of a
 * "base/quote" pair, toOther multiplies or divides by a rate accordingly, convert and rateOf pick
 * the buy or sell price from a market quote, and convertInPair skips conversion within one
 * currency. Market quotes use the forex quote on the trade's price rule, found through
 * getForexQuoteId. Other methods read the confirmation parameter, decide whether P&L or the
 * voucher panel applies, recompute amounts on P&L info, write computed maps into P&L info and copy
 * its values property by property.
 */
package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.ForexSwapsTypeEnum;

/**
 * 损益（PL）计算公共类：生命周期单的平仓/交割损益、损益币种与本位币折算、损益信息（tbo_plinfo）的维护。
 * <p>汇率均按交易单的外汇报价方式（fxquote，"基准币/标价币"）表示：1 单位基准币折合的标价币数量。
 */
public class PlHelper {

    /** 损益确认参数（交易管理应用参数，按组织取值） */
    private static final String PARAM_PL_CONFIRM = "enableplconfirm";

    /**
     * The number of decimal places kept by divisions in this class, except calcPLBuySellAmount,
     * which uses 6.
     */
    private static final int SCALE = 10;

    /** 复制损益信息时不复制的属性：主键、单号、原损益单的损益明细及其汇总、最新估值历史 */
    private static final Set<String> COPY_EXCLUDED = new HashSet<>(Arrays.asList(
            "id", "billno", "entrys", "plamt_sum", "pllocalamt_sum", "maxhistoryplinfo"));

    /**
     * Loads the entry fields that getPlInfoForPlConfirm rewrites and sums, together with the
     * header total it resets.
     */
    private static final String PL_CONFIRM_SELECTOR = "entrys.seq,entrys.bizdate,entrys.settledate,entrys.biztype,entrys.plamt,"
            + "entrys.pllocalamt,entrys.bizbillid,entrys.bizbillamt,entrys.bizbillvoucherpl,entrys.bizbillplcurrency,pllocalamt_sum";

    /**
     * Copied entry rows keep the new row's own id instead of the source row's id.
     */
    private static final Set<String> ROW_COPY_EXCLUDED = new HashSet<>(Arrays.asList("id"));

    /**
     * 按原汇率与现汇率计算生命周期单业务金额（bizamt1，币种1即交易单 currency）的损益，结果为卖出币种（sellcurrency）金额。
     * <p>币种1为报价基准币时：损益 = bizamt1 × (exRate − beforeExrate)；否则：损益 = bizamt1 ÷ exRate − bizamt1 ÷ beforeExrate。
     * 交易方向为卖出时取反。例：买入 USD 1000，USD/CNY 原汇率 7.1、现汇率 7.2，损益 100 CNY。
     * 任一汇率为空（0）时损益为 0。
     */
    public static BigDecimal calAmt_PL(DynamicObject bill, DynamicObject tradeBill, BigDecimal exRate, BigDecimal beforeExrate) {
        BigDecimal amount = bill.getBigDecimal("bizamt1");
        // A null or zero amount or rate short-circuits to zero, which also avoids dividing by zero
        // below.
        if (EmptyUtil.isAnyoneEmpty(amount, exRate, beforeExrate)) {
            return BigDecimal.ZERO;
        }
        BigDecimal plAmt;
        if (isBaseOfQuote(tradeBill.getDynamicObject("currency"), tradeBill.getString("fxquote"))) {
            plAmt = amount.multiply(exRate.subtract(beforeExrate));
        } else {
            // Example with currency CNY and quote USD/CNY, bizamt1 7100, before 7.1, now 7.2: 7100
            // / 7.2 − 7100 / 7.1 = 986.1111111111 − 1000 = −13.8888888889 (USD).
            plAmt = amount.divide(exRate, SCALE, RoundingMode.HALF_UP)
                    .subtract(amount.divide(beforeExrate, SCALE, RoundingMode.HALF_UP));
        }
        // The direction sign is applied after the rate arithmetic, so a sell reverses whichever
        // branch ran.
        return isBuy(tradeBill) ? plAmt : plAmt.negate();
    }

    /**
     * 计算损益并折算为生命周期单的损益币种：先按 {@link #calAmt_PL} 得到卖出币种损益，
     * 损益币种不是卖出币种时再用现汇率 exRate 折算（卖出币种为报价基准币时乘，否则除）。汇率为空时损益为 0。
     */
    public static BigDecimal calPlAmtWithPlCurrency(DynamicObject bill, DynamicObject tradeBill, BigDecimal exRate, BigDecimal beforeExrate) {
        BigDecimal plAmt = calAmt_PL(bill, tradeBill, exRate, beforeExrate);
        DynamicObject plCurrency = bill.getDynamicObject("plcurrency");
        DynamicObject srcCurrency = tradeBill.getDynamicObject("sellcurrency");
        // No conversion is done when either currency is missing or both have the same id.
        if (EmptyUtil.isAnyoneEmpty(plCurrency, srcCurrency) || plCurrency.getLong("id") == srcCurrency.getLong("id")) {
            return plAmt;
        }
        if (EmptyUtil.isEmpty(exRate)) {
            return BigDecimal.ZERO;
        }
        // For example, sell currency USD with quote USD/CNY and rate 7.2: 100 USD × 7.2 = 720 CNY.
        if (isBaseOfQuote(srcCurrency, tradeBill.getString("fxquote"))) {
            return plAmt.multiply(exRate);
        }
        return plAmt.divide(exRate, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * 损益币种不是卖出币种（损益原币）时，把卖出币种损益折算为损益币种：
     * 取交易单定价规则的外汇报价在生命周期单业务日期的即期报价，卖出币种为基准币时乘买入价，否则除卖出价。
     * 损益币种为空或与卖出币种相同时原值返回。
     */
    public static BigDecimal dealPlAmt_PlCurrencyNotSrc(DynamicObject bill, DynamicObject tradeBill, BigDecimal plAmt) {
        DynamicObject plCurrency = bill.getDynamicObject("plcurrency");
        DynamicObject srcCurrency = tradeBill.getDynamicObject("sellcurrency");
        if (EmptyUtil.isAnyoneEmpty(plCurrency, srcCurrency) || plCurrency.getLong("id") == srcCurrency.getLong("id")) {
            return plAmt;
        }
        // The pair is requested as "sell currency/P&L currency", but convert uses the pair the
        // service returns, so a reversed quote still converts correctly.
        ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfoWithIssueTime(getForexQuoteId(tradeBill),
                srcCurrency.getString("number") + "/" + plCurrency.getString("number"), bill.getDate("bizdate"), null);
        return convert(plAmt, srcCurrency, info);
    }

    /**
     * 生命周期单的本位币损益信息：损益币种折本位币汇率（baseexrate）与本位币损益（baseplamt）。
     * 汇率取交易单定价规则的外汇报价在业务日期的"本位币/损益币种"报价，损益币种为基准币时取买入价并乘，否则取卖出价并除；
     * 损益币种即本位币时汇率为 1。任一币种为空时不处理。
     */
    public static void setBaseInfo_PlForBizUpdate(DynamicObject bill, DynamicObject tradeBill) {
        DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
        DynamicObject plCurrency = bill.getDynamicObject("plcurrency");
        if (EmptyUtil.isAnyoneEmpty(baseCurrency, plCurrency)) {
            return;
        }
        BigDecimal plAmt = bill.getBigDecimal("plamt");
        // A missing plamt is treated as zero, so baseplamt is always written once both currencies
        // are present.
        if (plAmt == null) {
            plAmt = BigDecimal.ZERO;
        }
        if (baseCurrency.getLong("id") == plCurrency.getLong("id")) {
            bill.set("baseexrate", BigDecimal.ONE);
            bill.set("baseplamt", plAmt);
            return;
        }
        // rateOf and convert read the returned pair, so the order of the requested pair does not
        // affect the direction of conversion.
        ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfoWithIssueTime(getForexQuoteId(tradeBill),
                baseCurrency.getString("number") + "/" + plCurrency.getString("number"), bill.getDate("bizdate"), null);
        bill.set("baseexrate", rateOf(plCurrency, info));
        bill.set("baseplamt", convert(plAmt, plCurrency, info));
    }

    /**
     * 取记录该生命周期单损益的损益信息（tbo_plinfo），并用生命周期单当前的损益金额更新其损益明细：
     * 明细损益 = plamt，本位币损益 = 本位币与损益币种相同时取 plamt，否则取 baseplamt，本位币损益合计随之重算。
     * 生命周期单尚未记入损益（未审核）时，返回交易单该业务记录的损益信息（不作修改）。
     */
    public static DynamicObject getPlInfoForPlConfirm(DynamicObject bill) {
        long billId = bill.getLong("id");
        DynamicObject plInfo = TmcDataServiceHelper.loadSingle("tbo_plinfo", PL_CONFIRM_SELECTOR,
                new QFilter[]{new QFilter("entrys.bizbillid", "=", billId)});
        if (plInfo != null) {
            DynamicObjectCollection entrys = plInfo.getDynamicObjectCollection("entrys");
            BigDecimal localSum = BigDecimal.ZERO;
            for (DynamicObject entry : entrys) {
                // Only rows for this bill are rewritten, but the local total is summed over every
                // row so that other bills' rows still count.
                if (entry.getLong("bizbillid") == billId) {
                    entry.set("plamt", bill.getBigDecimal("plamt"));
                    entry.set("pllocalamt", getPlLocalAmt(bill));
                }
                BigDecimal localAmt = entry.getBigDecimal("pllocalamt");
                // Rows without a local amount are skipped in the sum instead of being treated as
                // an error.
                localSum = localAmt == null ? localSum : localSum.add(localAmt);
            }
            plInfo.set("pllocalamt_sum", localSum);
            return plInfo;
        }
        DynamicObject tradeBill = bill.getDynamicObject("tradebill");
        // A bill with no trade bill searches for trade bill id 0.
        long tradeBillId = tradeBill == null ? 0L : tradeBill.getLong("id");
        // First looks for P&L info matching both the trade bill and the bill's business record,
        // then falls back to any P&L info of the trade bill.
        plInfo = TmcDataServiceHelper.loadSingle("tbo_plinfo", "id",
                new QFilter("tradebill", "=", tradeBillId).and("bizrecord", "=", bill.getLong("bizrecordid")).toArray());
        if (plInfo == null) {
            plInfo = TmcDataServiceHelper.loadSingle("tbo_plinfo", "id", new QFilter[]{new QFilter("tradebill", "=", tradeBillId)});
        }
        // Throws only when neither lookup finds P&L info; the message carries the bill number.
        if (plInfo == null) {
            throw new KDBizException(ResManager.loadKDString("生命周期单%s的交易没有损益信息，请先进行交易确认。", "PlHelper_0",
                    "tmc-tm-common", bill.getString("billno")));
        }
        return plInfo;
    }

    /**
     * 是否启用损益确认：取生命周期单所属组织（无组织时取交易单组织）的交易管理参数 {@link #PARAM_PL_CONFIRM}。
     */
    public static boolean isEnableCommonForPlConfirm(DynamicObject bill) {
        DynamicObject org = bill.getDynamicObject("org");
        // The trade bill's organisation is used only when the bill has none of its own.
        if (org == null && bill.getDynamicObject("tradebill") != null) {
            org = bill.getDynamicObject("tradebill").getDynamicObject("org");
        }
        if (org == null) {
            return false;
        }
        return TmcParameterHelper.getAppBoolParameter(TmcAppEnum.TM.getId(), org.getLong("id"), PARAM_PL_CONFIRM);
    }

    /**
     * 外汇掉期到期交割是否产生损益：即期对即期的两端、即期对远期的近端按即期成交，没有损益；其余（远期端）有损益。
     */
    public static boolean isNeedPl_ForexSwapExpireDey(long tradeBillId, String operate) {
        DynamicObject tradeBill = QueryServiceHelper.queryOne("tm_forex_swaps", "swaptype",
                new QFilter[]{new QFilter("id", "=", tradeBillId)});
        // A trade bill that is not found gives a null swap type, which matches neither case, so
        // P&L is required.
        String swapType = tradeBill == null ? null : tradeBill.getString("swaptype");
        if (ForexSwapsTypeEnum.SPOTTOSPOT.getValue().equals(swapType)) {
            return false;
        }
        // For spot-to-forward swaps, only the operation expiredey_n returns false; every other
        // operation returns true.
        return !(ForexSwapsTypeEnum.SPOTTOFWD.getValue().equals(swapType) && BizOperateEnum.expiredey_n.getValue().equals(operate));
    }

    /**
     * 是否展示汇兑损益（凭证损益）面板：本金交割（非无本金交割）且买卖两种币种都不是本位币。
     */
    public static boolean isShowVoucherPlPanel(DynamicObject tradeBill, long localCurrencyId) {
        // deliveryway is read only if the entity declares it, so entities without the property are
        // treated as deliverable.
        if (tradeBill.getDataEntityType().getProperties().containsKey("deliveryway")
                && DeliveryWayEnum.non_deliverable.getValue().equals(tradeBill.getString("deliveryway"))) {
            return false;
        }
        DynamicObject currency = tradeBill.getDynamicObject("currency");
        DynamicObject sellCurrency = tradeBill.getDynamicObject("sellcurrency");
        if (EmptyUtil.isAnyoneEmpty(currency, sellCurrency)) {
            return false;
        }
        return currency.getLong("id") != localCurrencyId && sellCurrency.getLong("id") != localCurrencyId;
    }

    /**
     * 按损益信息的剩余可履约金额（bizrestamt，标准币种即币种1的金额）与成交汇率（exrate）重算买入、卖出金额：
     * 另一币种金额 = 标准币种为报价基准币时 bizrestamt × exrate，否则 bizrestamt ÷ exrate（6 位小数）；
     * 标准币种是买入币种时 buyamount = bizrestamt，否则 sellamount = bizrestamt。例：USD/CNY 7.1，USD 1000 得 CNY 7100。
     * 报价方式、汇率、买入币种或标准币种为空时不处理。
     */
    public static void calcPLBuySellAmount(DynamicObject tradeBill, DynamicObject plInfo) {
        String fxQuote = tradeBill.getString("fxquote");
        BigDecimal bizRestAmt = plInfo.getBigDecimal("bizrestamt");
        BigDecimal exRate = plInfo.getBigDecimal("exrate");
        DynamicObject buyCurrency = plInfo.getDynamicObject("buycurrency");
        DynamicObject standardCurrency = plInfo.getDynamicObject("standardcurrency");
        // bizrestamt is checked only for null, so a remaining amount of zero still goes through
        // and sets both amounts to zero.
        if (EmptyUtil.isAnyoneEmpty(fxQuote, exRate, buyCurrency, standardCurrency) || bizRestAmt == null) {
            return;
        }
        BigDecimal otherAmt;
        if (isBaseOfQuote(standardCurrency, fxQuote)) {
            otherAmt = bizRestAmt.multiply(exRate);
        } else {
            // This division keeps 6 decimals, not SCALE.
            otherAmt = bizRestAmt.divide(exRate, 6, RoundingMode.HALF_UP);
        }
        // The standard-currency side keeps bizrestamt exactly, and the other side gets the
        // converted amount.
        if (standardCurrency.getLong("id") == buyCurrency.getLong("id")) {
            plInfo.set("buyamount", bizRestAmt);
            plInfo.set("sellamount", otherAmt);
        } else {
            plInfo.set("buyamount", otherAmt);
            plInfo.set("sellamount", bizRestAmt);
        }
    }

    /**
     * 复制损益信息：把原损益信息的属性复制到新损益信息（同名属性），
     * 不复制主键、单号、原损益单的损益明细与其汇总、最新估值历史。
     */
    public static void copyPlInfo(DynamicObject srcPlInfo, DynamicObject plInfo) {
        copyValues(srcPlInfo, plInfo, COPY_EXCLUDED);
    }

    /**
     * 浮动损益折本位币：损益币种即本位币时本位币浮动损益不使用，为 0；
     * 否则按损益信息的本位币报价方式（fxquote_local）与汇率（exrate_local）折算，损益币种为基准币时乘，否则除。汇率为空时为 0。
     */
    public static BigDecimal calFloatPlLocalAmt(DynamicObject plInfo, BigDecimal floatPlAmt) {
        DynamicObject localCurrency = plInfo.getDynamicObject("localcurrency");
        DynamicObject plCurrency = plInfo.getDynamicObject("plcurrency");
        if (floatPlAmt == null || EmptyUtil.isAnyoneEmpty(localCurrency, plCurrency)
                || localCurrency.getLong("id") == plCurrency.getLong("id")) {
            return BigDecimal.ZERO;
        }
        BigDecimal exRate = plInfo.getBigDecimal("exrate_local");
        String fxQuote = plInfo.getString("fxquote_local");
        if (EmptyUtil.isAnyoneEmpty(exRate, fxQuote)) {
            return BigDecimal.ZERO;
        }
        if (isBaseOfQuote(plCurrency, fxQuote)) {
            return floatPlAmt.multiply(exRate);
        }
        return floatPlAmt.divide(exRate, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * 损益信息的本位币信息。损益币种即本位币（或任一为空）时无需折算，返回空集合；
     * 否则返回：过程币浮动损益（floatplamt）、名义本金（amount，交易货币），
     * 能取到报价时还有本位币报价方式（fxquote_local）、定价汇率（exrate_local）、本位币浮动损益（floatpllocalamt）
     * 与实际浮动损益（act_floatplamt，本位币）。报价取损益信息的报价来源（没有时取交易单定价规则的外汇报价）
     * 在损益信息更新日期的"损益币种/本位币"报价，损益币种为基准币时取买入价并乘，否则取卖出价并除。
     */
    public static Map<String, Object> calcLocalInfo_PlInfo(DynamicObject plInfo, DynamicObject tradeBill, BigDecimal floatPlAmt) {
        Map<String, Object> result = new HashMap<>(8);
        DynamicObject localCurrency = plInfo.getDynamicObject("localcurrency");
        DynamicObject plCurrency = plInfo.getDynamicObject("plcurrency");
        if (EmptyUtil.isAnyoneEmpty(localCurrency, plCurrency) || localCurrency.getLong("id") == plCurrency.getLong("id")) {
            return result;
        }
        BigDecimal amt = floatPlAmt == null ? BigDecimal.ZERO : floatPlAmt;
        result.put("floatplamt", amt);
        // amount is added only when the trade entity declares it.
        if (tradeBill.getDataEntityType().getProperties().containsKey("amount")) {
            result.put("amount", tradeBill.getBigDecimal("amount"));
        }
        Long fqId = null;
        DynamicObject forexQuote = plInfo.getDynamicObject("forexquote");
        if (forexQuote != null) {
            fqId = forexQuote.getLong("id");
        } else {
            fqId = getForexQuoteId(tradeBill);
        }
        // Without a quote source the result holds only floatplamt and possibly amount.
        if (EmptyUtil.isEmpty(fqId)) {
            return result;
        }
        // If no quote is found this returns null instead of throwing, and the result is returned
        // without its local fields.
        ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfoWithoutThrow(fqId,
                plCurrency.getString("number").trim() + "/" + localCurrency.getString("number").trim(), plInfo.getDate("updatedate"), null);
        if (info == null) {
            return result;
        }
        BigDecimal localAmt = convert(amt, plCurrency, info);
        result.put("fxquote_local", info.getFxquote());
        result.put("exrate_local", rateOf(plCurrency, info));
        result.put("floatpllocalamt", localAmt);
        // Actual floating P&L is set to the same converted local amount.
        result.put("act_floatplamt", localAmt);
        return result;
    }

    /**
     * 把计算结果按属性名写入损益信息，损益信息没有的属性忽略。
     */
    public static void setValue(DynamicObject plInfo, Map<String, Object> values) {
        if (values == null) {
            return;
        }
        DataEntityPropertyCollection properties = plInfo.getDataEntityType().getProperties();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // Keys the entity does not declare are skipped, so one result map can serve different
            // P&L info types.
            if (properties.containsKey(entry.getKey())) {
                plInfo.set(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * 利率互换（利率）收付息/本金交换的损益：收取金额（bizamt2，收款现金流）− 支付金额（bizamt1，付款现金流），
     * 没有对应现金流的一方记 0。
     */
    public static BigDecimal calPlAmt_Rate_RateSwapForBusinessBill(DynamicObject bill) {
        // A side counts only when its cash flow id is set; for example receive 120 and pay 100
        // give 20, and receive 120 with no pay cash flow gives 120.
        BigDecimal payAmt = EmptyUtil.isNoEmpty(bill.getLong("cashflow_pay")) ? nvl(bill.getBigDecimal("bizamt1")) : BigDecimal.ZERO;
        BigDecimal recAmt = EmptyUtil.isNoEmpty(bill.getLong("cashflow_rec")) ? nvl(bill.getBigDecimal("bizamt2")) : BigDecimal.ZERO;
        return recAmt.subtract(payAmt);
    }

    /**
     * 货币互换收付息/本金交换的损益（损益币种）：收取金额（bizamt2，收款币种）− 支付金额（bizamt1，付款币种），
     * 不是损益币种的一方按执行汇率（execexrate）折算：该币种为报价基准币时乘，否则除。
     * 报价方式取生命周期单的 fxquotetype，为空时取交易单定价规则的外汇报价对"付款币种/收款币种"返回的报价方式。
     */
    public static BigDecimal calPlAmt_Currency_RateSwapForBusinessBill(DynamicObject bill) {
        DynamicObject tradeBill = bill.getDynamicObject("tradebill");
        DynamicObject plCurrency = bill.getDynamicObject("plcurrency");
        DynamicObject payCurrency = tradeBill.getDynamicObject("currency");
        DynamicObject recCurrency = tradeBill.getDynamicObject("reccurrency");
        BigDecimal exRate = bill.getBigDecimal("execexrate");
        String fxQuote = bill.getString("fxquotetype");
        if (EmptyUtil.isEmpty(fxQuote)) {
            // Needs a trade bill with pricerule and its forexquote; the quote is used here only
            // for its pair orientation.
            fxQuote = MarketDataServiceHelper.getForexQuoteInfoWithIssueTime(getForexQuoteId(tradeBill),
                    payCurrency.getString("number") + "/" + recCurrency.getString("number"), bill.getDate("bizdate"), null).getFxquote();
        }
        BigDecimal plAmt = BigDecimal.ZERO;
        if (EmptyUtil.isNoEmpty(bill.getLong("cashflow_rec"))) {
            // Each side is converted separately, because the receive and pay currencies may differ
            // from the P&L currency in opposite directions of the same pair.
            plAmt = plAmt.add(convertInPair(nvl(bill.getBigDecimal("bizamt2")), recCurrency, plCurrency, fxQuote, exRate));
        }
        if (EmptyUtil.isNoEmpty(bill.getLong("cashflow_pay"))) {
            plAmt = plAmt.subtract(convertInPair(nvl(bill.getBigDecimal("bizamt1")), payCurrency, plCurrency, fxQuote, exRate));
        }
        return plAmt;
    }

    /**
     * 外汇期权行权的损益（损益币种）：结算金额（settleamount，结算币种，行权收益，买入期权为正、卖出期权为负，
     * 见 {@link BusinessBillHelper#calSettleAmount_ForexOptionForBusinessBill}）按执行汇率折为损益币种，
     * 加上期权费（买入期权付出记负、卖出期权收取记正，期权费币种不是损益币种时乘以 premium_pl_exrate）。返回 {plamt}。
     * 例：买入看涨 USD 1000，行权价 7.0，执行汇率 7.2，期权费 50 CNY，损益币种 CNY：200 − 50 = 150。
     */
    public static Map<String, Object> calPlAmt_Ex_ForexOptionForBusinessBill(DynamicObject tradeBill, DynamicObject bill) {
        DynamicObject settleCurrency = tradeBill.getDynamicObject("settlecurrency");
        // Without a settlement currency, the sell currency is taken as the currency of
        // settleamount.
        if (settleCurrency == null) {
            settleCurrency = tradeBill.getDynamicObject("sellcurrency");
        }
        BigDecimal settleAmt = convertInPair(nvl(bill.getBigDecimal("settleamount")), settleCurrency,
                bill.getDynamicObject("plcurrency"), tradeBill.getString("fxquote"), bill.getBigDecimal("execexrate"));
        Map<String, Object> result = new HashMap<>(2);
        result.put("plamt", settleAmt.add(getPremiumPlAmt(tradeBill, bill)));
        return result;
    }

    /**
     * 外汇期权放弃行权的损益（损益币种）：只有期权费，买入期权付出记负、卖出期权收取记正。返回 {plamt}。
     */
    public static Map<String, Object> calPlAmt_GiveUp_ForexOptionForBusinessBill(DynamicObject tradeBill, DynamicObject bill) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("plamt", getPremiumPlAmt(tradeBill, bill));
        return result;
    }

    /**
     * 期权费折损益币种：期权费币种与损益币种不同时乘以生命周期单的期权费折损益币种汇率（premium_pl_exrate），
     * 买入期权为负、卖出期权为正。
     */
    private static BigDecimal getPremiumPlAmt(DynamicObject tradeBill, DynamicObject bill) {
        BigDecimal premium = nvl(tradeBill.getBigDecimal("premium"));
        DynamicObject premiumCurrency = tradeBill.getDynamicObject("premiumcurrency");
        DynamicObject plCurrency = bill.getDynamicObject("plcurrency");
        // The premium is taken as already in the P&L currency when either currency is missing or
        // both share an id.
        if (!EmptyUtil.isAnyoneEmpty(premiumCurrency, plCurrency) && premiumCurrency.getLong("id") != plCurrency.getLong("id")) {
            premium = premium.multiply(nvl(bill.getBigDecimal("premium_pl_exrate")));
        }
        // Buying an option pays the premium, so it is negated; selling receives it.
        return isBuy(tradeBill) ? premium.negate() : premium;
    }

    private static BigDecimal getPlLocalAmt(DynamicObject bill) {
        DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
        DynamicObject plCurrency = bill.getDynamicObject("plcurrency");
        // Currencies are compared here by number, not by id as in the other methods.
        if (baseCurrency != null && plCurrency != null && baseCurrency.getString("number").equals(plCurrency.getString("number"))) {
            return bill.getBigDecimal("plamt");
        }
        return bill.getBigDecimal("baseplamt");
    }

    /** 交易单定价规则的外汇报价（报价来源）id，没有定价规则或外汇报价时为 null */
    private static Long getForexQuoteId(DynamicObject tradeBill) {
        DynamicObject priceRule = tradeBill.getDynamicObject("pricerule");
        if (priceRule == null) {
            return null;
        }
        // The price rule is reloaded by id so that forexquote is available even when the trade
        // bill's reference does not carry it.
        priceRule = TmcDataServiceHelper.loadSingle(priceRule.getLong("id"), "md_pricerule", "forexquote");
        DynamicObject forexQuote = priceRule == null ? null : priceRule.getDynamicObject("forexquote");
        return forexQuote == null ? null : forexQuote.getLong("id");
    }

    /** 币种折另一币种的汇率：币种为报价基准币时取买入价，否则取卖出价 */
    public static BigDecimal rateOf(DynamicObject currency, ForexQuoteInfo info) {
        return isBaseOfQuote(currency, info.getFxquote()) ? info.getBuyPrice() : info.getSellPrice();
    }

    /** 按报价折算金额：币种为报价基准币时乘买入价，否则除卖出价；汇率为空时为 0 */
    private static BigDecimal convert(BigDecimal amt, DynamicObject currency, ForexQuoteInfo info) {
        // A null amount gives zero; an empty rate also gives zero through toOther.
        return amt == null ? BigDecimal.ZERO : toOther(amt, currency, info.getFxquote(), rateOf(currency, info));
    }

    /**
     * 在一个币对内折算：from 即 to 时原值；from 为报价基准币时乘汇率，否则除汇率；汇率为空时为 0。
     */
    private static BigDecimal convertInPair(BigDecimal amt, DynamicObject from, DynamicObject to, String fxQuote, BigDecimal rate) {
        // An unchanged amount is returned when the currencies match or either is missing, even if
        // the rate is empty.
        if (from == null || to == null || from.getLong("id") == to.getLong("id")) {
            return amt;
        }
        return toOther(amt, from, fxQuote, rate);
    }

    /** 按币对汇率把币种金额折为币对中的另一币种：币种为报价基准币时乘，否则除（10 位小数）；汇率为空时为 0 */
    public static BigDecimal toOther(BigDecimal amt, DynamicObject currency, String fxQuote, BigDecimal rate) {
        if (EmptyUtil.isEmpty(rate)) {
            return BigDecimal.ZERO;
        }
        // For example, with USD/CNY at 7.1, USD 1000 becomes 7100 and CNY 7100 becomes
        // 1000.0000000000.
        return isBaseOfQuote(currency, fxQuote) ? amt.multiply(rate) : amt.divide(rate, SCALE, RoundingMode.HALF_UP);
    }

    /** 币种是否为报价方式"基准币/标价币"的基准币；报价方式为空时视为是 */
    public static boolean isBaseOfQuote(DynamicObject currency, String fxQuote) {
        if (EmptyUtil.isEmpty(fxQuote)) {
            // An empty quote makes every currency count as base, so callers multiply.
            return true;
        }
        // Compares the trimmed currency number with the trimmed text before the first "/".
        return currency != null && currency.getString("number").trim().equals(fxQuote.split("/")[0].trim());
    }

    private static boolean isBuy(DynamicObject tradeBill) {
        return TradeDirectionEnum.buy.getValue().equals(tradeBill.getString("tradedirect"));
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /** 把 src 中 target 也有的属性值复制到 target（分录逐行复制，行的 id 不复制）；excluded 为不复制的属性名（小写） */
    public static void copyValues(DynamicObject src, DynamicObject target, Set<String> excluded) {
        DataEntityPropertyCollection srcProperties = src.getDataEntityType().getProperties();
        for (IDataEntityProperty property : target.getDataEntityType().getProperties()) {
            String name = property.getName();
            // Names are lower-cased before the lookup, so excluded sets must hold lower-case
            // names.
            if (excluded.contains(name.toLowerCase()) || !srcProperties.containsKey(name)) {
                continue;
            }
            Object value = src.get(name);
            if (value instanceof DynamicObjectCollection) {
                // Target rows are cleared and rebuilt, and each row is copied recursively so that
                // nested collections are copied too.
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copyValues(row, rows.addNew(), ROW_COPY_EXCLUDED);
                }
            } else {
                target.set(name, value);
            }
        }
    }
}
