/*
 * Builds coupon date lists, picks the next cash flows for rate fixing, interest payment and
 * principal exchange, derives each leg's lifecycle status after audit or unaudit, and creates and
 * values profit-and-loss records for rate and currency swaps. The three selector methods load a
 * trade's pay (buy) and receive (sell) cash flows through loadLeg and scan them in the loaded
 * order. Each returns a map of ids, amounts and dates, or a map holding only an error entry.
 * getBizOp and getLastPayDate work on an ordered array supplied by the caller. createSwapPlInfo
 * fills the quote type and reference rate that toPlCurrency later reads when the float P&L methods
 * sum present values, and setAmtprecision rounds the record's amounts to currency precision.
 */
package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.fbp.common.bean.tc.FreqPeriodListBean;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.PayFrequeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.CashFlowTypeEnum;
import kd.tmc.tm.common.enums.RateSwapsPayTypeEnum;
import kd.tmc.tm.common.enums.RateTypeEnum;
import kd.tmc.tm.common.enums.SwapExchangeType;
import kd.tmc.tm.common.enums.SwapTypeEnum;
import kd.tmc.tm.common.resource.TeBizResource;

/**
 * 利率互换（tm_rateswap）的付息计划、生命周期状态、损益信息。
 * <p>支付方（pay）的现金流方向为 buy、字段不带前缀；收取方（rec）的现金流方向为 sell、字段带 rec 前缀（工作日历为
 * payworkcalendar / recworkcalendar）。</p>
 */
public class RateSwapHelper {

    private static final String ENTITY = "tm_rateswap";

    private static final String CASHFLOW = "tm_cashflow";

    private static final String PROJECT = "tmc-tm-common";

    /**
     * Lists every cash-flow and reset-entry field that the selector methods read from loadLeg
     * results; a field added to those reads belongs here too.
     */
    private static final String CASHFLOW_SELECTOR = "billno,cftype,cfispay,cfpaydate,cfpayamount,entrys.id,entrys.cfisratecfg,"
            + "entrys.cfratefixdate,entrys.cfresetpredictrate,entrys.cfuserate";

    /**
     * 分段计息的未调整付息日列表。付息期从起息日按付息频率逐期推算（第 k 期为起息日加 k 个频率，避免月末漂移），到期日为最后一个期末；
     * 前置残段时首期为起息日至首次付息日，其后从首次付息日起推算；后置残段时推算到倒数第二次付息日，末期为其至到期日。
     * 期末付息时返回各期期末，期初付息（isPayDateForward）时返回各期期初。例如起息日1月15日、到期日7月15日、3m：4月15日、7月15日。
     */
    public static LinkedList<Date> getDateList_PayStage(String payFreq, Date valueDate, boolean isStub, boolean isPayDateForward,
            boolean isStubFront, Date firstCopDate, Date penuCopDate, DynamicObject bill) {
        // The end date always comes from the bill, while the value date and stub dates arrive as
        // arguments, so the caller passes the leg-specific ones.
        Date endDate = bill.getDate("enddate");
        // payFreq must be an exact enum constant name, or valueOf throws IllegalArgumentException.
        PayFrequeEnum freq = PayFrequeEnum.valueOf(payFreq);
        List<Date> bounds = new ArrayList<>();
        // A stub is used only when its date lies strictly inside the value-to-end range; a null
        // stub date, or one equal to either bound, falls back to plain rolling from the value
        // date.
        if (isStub && isStubFront && isBetween(firstCopDate, valueDate, endDate)) {
            bounds.add(valueDate);
            // Front stub: the first period runs from the value date to firstCopDate, then regular
            // periods roll from firstCopDate itself. With a 3-month frequency, bounds are the
            // value date, firstCopDate, firstCopDate plus 3, 6 months and so on, then the end
            // date.
            bounds.addAll(roll(firstCopDate, freq, endDate));
        } else if (isStub && !isStubFront && isBetween(penuCopDate, valueDate, endDate)) {
            // Back stub: regular periods roll from the value date and stop at penuCopDate, which
            // roll appends as the last bound, so the irregular final period is penuCopDate to the
            // end date.
            bounds.addAll(roll(valueDate, freq, penuCopDate));
            bounds.add(endDate);
        } else {
            bounds.addAll(roll(valueDate, freq, endDate));
        }
        // bounds holds n+1 period edges for n periods; dropping the last edge yields period starts
        // and dropping the first yields period ends. If the value date is not before the end date,
        // bounds has one element and the result is empty.
        return new LinkedList<>(isPayDateForward ? bounds.subList(0, bounds.size() - 1) : bounds.subList(1, bounds.size()));
    }

    /**
     * 生命周期操作后（或反审核撤销后）一侧的业务状态（bizop / recbizop）。cashFlows 为该侧现金流，按流水号升序。
     * <ul>
     * <li>利率确认（id 为重置分录）：审核时该分录是所在现金流的最后一个重置行则为“利率确认待付息”，否则为“利率确认”；
     * 反审核时不是首个重置行则回到“利率确认”，是首个时之前有付息现金流为“收付息”，否则无状态（null）。</li>
     * <li>收付息（id 为现金流）：审核时是最后一笔现金流为“全部收付息”，否则为“收付息”；反审核时浮动利率现金流回到“利率确认待付息”，
     * 固定利率现金流之前有付息现金流为“收付息”，否则无状态。</li>
     * <li>本金交换：审核为“本金交换”；反审核时之前有付息现金流为“收付息”，否则无状态。</li>
     * </ul>
     */
    public static BizOperateEnum getBizOp(BizOperateEnum op, Long id, DynamicObject[] cashFlows, boolean isUnAudit) {
        // Rate confirmation is keyed by a reset-entry id, so it searches the entries of every cash
        // flow instead of using indexOf.
        if (op == BizOperateEnum.ratecfg) {
            for (int i = 0; i < cashFlows.length; i++) {
                DynamicObjectCollection entrys = cashFlows[i].getDynamicObjectCollection("entrys");
                for (int j = 0; j < entrys.size(); j++) {
                    // id is unboxed for this comparison, so it must not be null; the same holds
                    // for indexOf below.
                    if (entrys.get(j).getLong("id") != id) {
                        continue;
                    }
                    if (!isUnAudit) {
                        // The last reset row of a cash flow completes that flow's rate fixing,
                        // which moves the leg to waiting for payment.
                        return j == entrys.size() - 1 ? BizOperateEnum.ratecfgWaitPay : BizOperateEnum.ratecfg;
                    }
                    // Undoing a later reset row leaves the earlier rows of the same flow
                    // confirmed, so the status stays at rate confirmation.
                    if (j > 0) {
                        return BizOperateEnum.ratecfg;
                    }
                    // Undoing the first reset row of a flow: the status falls back to whatever the
                    // earlier flows imply.
                    return hasInterestBefore(cashFlows, i) ? BizOperateEnum.interestpay : null;
                }
            }
            // An id found in no entry gives null, the same result as no status.
            return null;
        }
        // For interest payment and principal exchange the id is a cash-flow id matched against the
        // array's own ids.
        int index = indexOf(cashFlows, id);
        if (index < 0) {
            return null;
        }
        if (!isUnAudit) {
            if (op == BizOperateEnum.interestpay) {
                // With four flows in the leg, auditing the payment of the flow at index 3 gives
                // interestpayAll, while indexes 0 to 2 give interestpay.
                return index == cashFlows.length - 1 ? BizOperateEnum.interestpayAll : BizOperateEnum.interestpay;
            }
            // Any other operation, such as principal exchange, is returned unchanged on audit.
            return op;
        }
        if (op == BizOperateEnum.interestpay
                && CashFlowTypeEnum.floatrate.getValue().equals(cashFlows[index].getString("cftype"))) {
            // An undone float-rate payment returns to the state reached once all its rates were
            // confirmed, not to plain payment.
            return BizOperateEnum.ratecfgWaitPay;
        }
        // Reached for undone fixed-rate payments and undone principal exchanges.
        return hasInterestBefore(cashFlows, index) ? BizOperateEnum.interestpay : null;
    }

    /**
     * 上一笔现金流的支付日（cashFlows 按流水号升序），是第一笔时为null。
     */
    public static Date getLastPayDate(DynamicObject[] cashFlows, long cashFlowId) {
        // An unknown id gives -1 and the first flow gives 0; both return null.
        int index = indexOf(cashFlows, cashFlowId);
        return index > 0 ? cashFlows[index - 1].getDate("cfpaydate") : null;
    }

    /**
     * 利率确认的现金流：每个浮动利率侧取第一个未付息浮息现金流中第一个未确认利率的重置分录。返回 cashflow_pay / cashflow_rec
     * （重置分录id）、ratefixdate_*（定盘日）、fixedrate_*（预估利率）、totalrate_*（使用利率）；两侧都没有时返回 error。
     */
    public static Map<String, Object> getCashFlowToRateCfg(Long id) {
        // Only the two rate-type fields are loaded here; the cash flows come separately through
        // loadLeg.
        DynamicObject bill = TmcDataServiceHelper.loadSingle(id, ENTITY, "ratetype,recratetype");
        Map<String, Object> result = new HashMap<>(16);
        // The pay leg is checked first, then the receive leg; each leg writes its own suffixed
        // keys, so both sets may be present.
        for (boolean isPay : new boolean[]{true, false}) {
            if (!RateTypeEnum.rate_float.getValue().equals(bill.getString(isPay ? "ratetype" : "recratetype"))) {
                continue;
            }
            for (DynamicObject cashFlow : loadLeg(id, isPay)) {
                // Principal, fixed-rate and paid flows are skipped; a float flow whose entries are
                // all confirmed yields no entry, and the scan moves to the next flow.
                if (!CashFlowTypeEnum.floatrate.getValue().equals(cashFlow.getString("cftype")) || cashFlow.getBoolean("cfispay")) {
                    continue;
                }
                DynamicObject entry = cashFlow.getDynamicObjectCollection("entrys").stream()
                        .filter(e -> !e.getBoolean("cfisratecfg")).findFirst().orElse(null);
                if (entry != null) {
                    String suffix = isPay ? "_pay" : "_rec";
                    result.put("cashflow" + suffix, entry.getLong("id"));
                    result.put("ratefixdate" + suffix, entry.getDate("cfratefixdate"));
                    result.put("fixedrate" + suffix, entry.getBigDecimal("cfresetpredictrate"));
                    result.put("totalrate" + suffix, entry.getBigDecimal("cfuserate"));
                    // Only the first matching entry per leg is reported.
                    break;
                }
            }
        }
        // The error key is added only when neither leg produced an entry; otherwise the map holds
        // data keys only.
        if (!result.containsKey("cashflow_pay") && !result.containsKey("cashflow_rec")) {
            result.put("error", ResManager.loadKDString("该交易没有需要利率确认的现金流，请重新选择数据。", "RateSwapHelper_0", PROJECT,
                    new Object[0]));
        }
        return result;
    }

    /**
     * 收付息的现金流：每侧第一笔未付息的利息现金流，取支付日最早的一侧（两侧同日时都取）。浮动利率现金流须已全部确认利率。返回
     * cashflow_pay / cashflow_rec（现金流id）、bizamt1（支付利息，正数）、bizamt2（收取利息）、plsettledate（支付日）；不能收付息时返回 error。
     */
    public static Map<String, Object> getCashFlowToInterestPay(Long id) {
        Map<String, Object> result = new HashMap<>(16);
        // Slot 0 holds the pay leg's candidate and slot 1 the receive leg's; a null slot means
        // that leg has no unpaid interest flow.
        DynamicObject[] next = new DynamicObject[2];
        for (int leg = 0; leg < 2; leg++) {
            for (DynamicObject cashFlow : loadLeg(id, leg == 0)) {
                // Fixed-rate and float-rate interest flows both qualify; principal flows are left
                // to getCashFlowToCapitalPay.
                if (!cashFlow.getBoolean("cfispay") && !CashFlowTypeEnum.capital.getValue().equals(cashFlow.getString("cftype"))) {
                    next[leg] = cashFlow;
                    break;
                }
            }
        }
        // A null date means neither leg has a candidate.
        Date payDate = earliestPayDate(next);
        if (payDate == null) {
            result.put("error", ResManager.loadKDString("该交易没有需要收付息的现金流，请重新选择数据。", "RateSwapHelper_1", PROJECT,
                    new Object[0]));
            return result;
        }
        for (int leg = 0; leg < 2; leg++) {
            DynamicObject cashFlow = next[leg];
            // A leg whose next flow falls due after the other leg's is left out of this payment.
            if (cashFlow == null || cashFlow.getDate("cfpaydate").compareTo(payDate) != 0) {
                continue;
            }
            boolean rateUnConfirmed = CashFlowTypeEnum.floatrate.getValue().equals(cashFlow.getString("cftype"))
                    && cashFlow.getDynamicObjectCollection("entrys").stream().anyMatch(e -> !e.getBoolean("cfisratecfg"));
            if (rateUnConfirmed) {
                // The pay leg may already be written when the receive leg fails this check, so the
                // map is cleared to return the error alone.
                result.clear();
                result.put("error", ResManager.loadKDString("本期浮动利率尚未全部确认，请先进行利率确认。", "RateSwapHelper_2", PROJECT,
                        new Object[0]));
                return result;
            }
            if (leg == 0) {
                result.put("cashflow_pay", cashFlow.getLong("id"));
                // The pay amount is made positive whatever sign cfpayamount carries, while the
                // receive amount is copied as stored; stored values of -1000 and 1200 give bizamt1
                // 1000 and bizamt2 1200.
                result.put("bizamt1", cashFlow.getBigDecimal("cfpayamount").abs());
            } else {
                result.put("cashflow_rec", cashFlow.getLong("id"));
                result.put("bizamt2", cashFlow.getBigDecimal("cfpayamount"));
            }
        }
        // plsettledate is the shared due date of the chosen flows.
        result.put("plsettledate", payDate);
        return result;
    }

    /**
     * 本金交换的现金流：每侧第一笔未支付的本金现金流，取支付日最早的一侧（两侧同日时都取），其前面的利息现金流须已收付。返回
     * cashflow_pay / cashflow_rec（现金流id）、bizamt1 / bizamt2（本金金额，按现金流符号）、plsettledate；不能交换时返回 error。
     */
    public static Map<String, Object> getCashFlowToCapitalPay(Long id) {
        Map<String, Object> result = new HashMap<>(16);
        DynamicObject[] next = new DynamicObject[2];
        boolean[] interestUnpaid = new boolean[2];
        for (int leg = 0; leg < 2; leg++) {
            // Becomes true once an unpaid interest flow is passed before the leg's first unpaid
            // principal flow; paid flows are skipped and do not count.
            boolean unpaidBefore = false;
            for (DynamicObject cashFlow : loadLeg(id, leg == 0)) {
                if (cashFlow.getBoolean("cfispay")) {
                    continue;
                }
                if (CashFlowTypeEnum.capital.getValue().equals(cashFlow.getString("cftype"))) {
                    next[leg] = cashFlow;
                    // Records whether interest was still open ahead of this principal flow.
                    interestUnpaid[leg] = unpaidBefore;
                    break;
                }
                unpaidBefore = true;
            }
        }
        Date payDate = earliestPayDate(next);
        if (payDate == null) {
            result.put("error", ResManager.loadKDString("该交易没有需要本金交换的现金流，请重新选择数据。", "RateSwapHelper_3", PROJECT,
                    new Object[0]));
            return result;
        }
        // Only legs whose principal is due on the chosen date are checked; a leg with open
        // interest but a later principal date does not block the other leg.
        if ((interestUnpaid[0] && next[0].getDate("cfpaydate").compareTo(payDate) == 0)
                || (interestUnpaid[1] && next[1].getDate("cfpaydate").compareTo(payDate) == 0)) {
            result.put("error", ResManager.loadKDString("本金交换前的利息尚未收付，请先进行收付息。", "RateSwapHelper_4", PROJECT,
                    new Object[0]));
            return result;
        }
        for (int leg = 0; leg < 2; leg++) {
            DynamicObject cashFlow = next[leg];
            if (cashFlow != null && cashFlow.getDate("cfpaydate").compareTo(payDate) == 0) {
                result.put(leg == 0 ? "cashflow_pay" : "cashflow_rec", cashFlow.getLong("id"));
                // Unlike interest payment, both principal amounts keep the sign stored on the cash
                // flow.
                result.put(leg == 0 ? "bizamt1" : "bizamt2", cashFlow.getBigDecimal("cfpayamount"));
            }
        }
        result.put("plsettledate", payDate);
        return result;
    }

    /**
     * 与现金流构建一致的计息期列表：仅分段计息且计息基础为 ICMA Actual/Actual 的一侧需要（按起息日、到期日、残段、付息频率、
     * 到期日调整方式和该侧工作日历构建），其余返回null，计息基础按起止日计算。
     */
    public static FreqPeriodListBean createFreqPeriodList(DynamicObject tradeBill, boolean isPay) {
        // Receive-leg fields carry the rec prefix, while enddate and endadjmethod have none and
        // are shared by both legs.
        String prefix = isPay ? "" : "rec";
        boolean isPayStage = RateSwapsPayTypeEnum.pay_stages.getValue().equals(tradeBill.getString(prefix + "paytype"));
        // Both conditions must hold; any other payment type or basis returns null.
        if (!isPayStage || BasisEnum.ICMA_Actual_actual != BasisEnum.getEnum(tradeBill.getString(prefix + "basis"))) {
            return null;
        }
        // Each leg adjusts dates with its own work calendar collection.
        DynamicObjectCollection workCalendars = tradeBill.getDynamicObjectCollection(isPay ? "payworkcalendar" : "recworkcalendar");
        return new FreqPeriodListBean(tradeBill.getDate(prefix + "valuedate"), tradeBill.getDate("enddate"),
                tradeBill.getBoolean(prefix + "stub"), "front".equals(tradeBill.getString(prefix + "stubtype")),
                tradeBill.getDate(prefix + "firstpaycopdate"), tradeBill.getDate(prefix + "penupaycopdate"),
                PayFrequeEnum.valueOf(tradeBill.getString(prefix + "payfrequency")),
                AdjustMethodEnum.getEnumByValue(tradeBill.getString("endadjmethod")), workCalendars, true);
    }

    /**
     * 新建利率互换的损益信息（tbo_plinfo，未保存）：编号按编码规则，损益币种取交易的损益币种（为空时取收取币种），本位币取组织的核算本位币。
     * 货币互换时按定价规则的外汇报价记下损益币种与另一币种的报价方式和参考汇率（损益币种不是基准币取买入价，否则取卖出价）；
     * 期初本金实际交换时，加一行买入清算的实现损益（交易的 plamt，本位币金额在损益币种为本位币时取 plamt，否则取 baseplamt）。
     */
    public static DynamicObject createSwapPlInfo(DynamicObject tradeBill) {
        DynamicObject plInfo = BusinessDataServiceHelper.newDynamicObject("tbo_plinfo");
        plInfo.set("tradebill", tradeBill);
        plInfo.set("tradebizdate", tradeBill.get("bizdate"));
        DynamicObject org = tradeBill.getDynamicObject("org");
        plInfo.set("org", org);
        // The code rule is evaluated against the partly filled record, with the organization id,
        // or null when the trade has no organization.
        String billNo = CodeRuleServiceHelper.getNumber("tbo_plinfo", plInfo, org != null ? org.getString("id") : null);
        // An empty number means no code rule produced one, and creation stops with a business
        // exception.
        if (EmptyUtil.isEmpty(billNo)) {
            throw new KDBizException(TeBizResource.plCodeRuleNotSet());
        }
        plInfo.set("billno", billNo);
        plInfo.set("tradetype", tradeBill.get("protecttype"));
        plInfo.set("billstatus", TcBillStatusEnum.SAVE.getValue());
        plInfo.set("createtime", new Date());
        plInfo.set("updatedate", TcDateUtils.getCurrentDate());
        DynamicObject plCurrency = tradeBill.getDynamicObject("plcurrency");
        // Falls back to the receive currency, which may itself be null; later steps check
        // plCurrency for null.
        if (plCurrency == null) {
            plCurrency = tradeBill.getDynamicObject("reccurrency");
        }
        plInfo.set("plcurrency", plCurrency);
        plInfo.set("amount", tradeBill.get("recamount"));
        // getBaseAccountingInfo receives null when the trade has no organization; an empty base
        // currency id then stops creation.
        Long localCurrencyId = BaseDataServiceHelper.getBaseAccountingInfo(org == null ? null : org.getLong("id")).get("baseCurrencyID");
        if (EmptyUtil.isEmpty(localCurrencyId)) {
            throw new KDBizException(TeBizResource.checkTradeCfgBaseCurrency());
        }
        DynamicObject localCurrency = BusinessDataServiceHelper.loadSingleFromCache(localCurrencyId, "bd_currency");
        plInfo.set("localcurrency", localCurrency);

        boolean isCurrencySwap = SwapTypeEnum.currency.getValue().equals(tradeBill.getString("rateswaptype"));
        DynamicObject priceRule = tradeBill.getDynamicObject("pricerule");
        DynamicObject forexQuote = priceRule == null ? null : priceRule.getDynamicObject("forexquote");
        // The quote fields stay empty unless this is a currency swap with a pricing-rule quote and
        // a P&L currency; toPlCurrency then turns amounts in another currency into zero.
        if (isCurrencySwap && forexQuote != null && plCurrency != null) {
            DynamicObject payCurrency = tradeBill.getDynamicObject("currency");
            DynamicObject recCurrency = tradeBill.getDynamicObject("reccurrency");
            // The other currency is the pay currency when the P&L currency is the receive
            // currency, and the receive currency otherwise.
            DynamicObject otherCurrency = recCurrency != null && plCurrency.getLong("id") == recCurrency.getLong("id") ? payCurrency : recCurrency;
            String pair = plCurrency.getString("number") + "/" + otherCurrency.getString("number");
            ForexQuoteInfo quote = MarketDataServiceHelper.getForexQuoteInfo(forexQuote.getLong("id"), pair, null, null);
            plInfo.set("forexquote", forexQuote);
            plInfo.set("fxquotetype", quote.getFxquote());
            // The returned quote type, not the requested pair, decides the side; toPlCurrency
            // applies the same test to choose division or multiplication.
            boolean plIsBase = plCurrency.getString("number").equals(quote.getFxquote().split("/")[0]);
            plInfo.set("referexrate", plIsBase ? quote.getSellPrice() : quote.getBuyPrice());
            plInfo.set("issuedate", quote.getIssuetime());
        }

        // Only an actual initial principal exchange books realised P&L at creation; otherwise the
        // entry collection stays empty and the sums are not set.
        if (isCurrencySwap && SwapExchangeType.Actual.getValue().equals(tradeBill.getString("initpriextype"))) {
            DynamicObject row = plInfo.getDynamicObjectCollection("entrys").addNew();
            row.set("seq", 1);
            row.set("biztype", "buysettle");
            row.set("bizdate", tradeBill.get("bizdate"));
            row.set("settledate", tradeBill.get("buysettledate"));
            row.set("plamt", tradeBill.get("plamt"));
            // Without a P&L currency, the local amount comes from baseplamt.
            boolean plIsLocal = plCurrency != null && plCurrency.getLong("id") == localCurrencyId;
            Object localAmt = plIsLocal ? tradeBill.get("plamt") : tradeBill.get("baseplamt");
            row.set("pllocalamt", localAmt);
            // With a single row, the header sums equal that row's amounts.
            plInfo.set("plamt_sum", tradeBill.get("plamt"));
            plInfo.set("pllocalamt_sum", localAmt);
        }
        return plInfo;
    }

    /**
     * 浮动盈亏：支付方与收取方浮动盈亏之和（损益币种）。
     */
    public static BigDecimal calFloatPlAmt(DynamicObject plInfo, long tradeBillId) {
        // Each leg is loaded by its own query, so the trade's cash flows are read twice.
        return calPayFloatPlAmt(plInfo, tradeBillId).add(calRecFloatPlAmt(plInfo, tradeBillId));
    }

    /**
     * 支付方浮动盈亏：支付方（buy）未发生（非历史）现金流的现值（cfpv）之和，各笔按其币种折算为损益币种。
     */
    public static BigDecimal calPayFloatPlAmt(DynamicObject plInfo, long tradeBillId) {
        return calLegFloatPlAmt(plInfo, tradeBillId, true);
    }

    /**
     * 收取方浮动盈亏：收取方（sell）未发生（非历史）现金流的现值（cfpv）之和，各笔按其币种折算为损益币种。
     */
    public static BigDecimal calRecFloatPlAmt(DynamicObject plInfo, long tradeBillId) {
        return calLegFloatPlAmt(plInfo, tradeBillId, false);
    }

    /**
     * 损益信息的金额按币种精度四舍五入：原币金额按 currency（为空时取损益币种）的精度，本位币金额按本位币精度。
     */
    public static void setAmtprecision(DynamicObject plInfo, DynamicObject currency) {
        DynamicObject plCurrency = currency != null ? currency : plInfo.getDynamicObject("plcurrency");
        DynamicObject localCurrency = plInfo.getDynamicObject("localcurrency");
        round(plInfo, plCurrency, "floatplamt", "payfloatplamt", "recfloatplamt", "plamt_sum");
        round(plInfo, localCurrency, "floatpllocalamt", "pllocalamt_sum");
        for (DynamicObject row : plInfo.getDynamicObjectCollection("entrys")) {
            round(row, plCurrency, "plamt");
            round(row, localCurrency, "pllocalamt");
        }
    }

    /**
     * cfishis false limits the sum to flows not yet marked historical; load order does not matter
     * because only a sum is formed.
     */
    private static BigDecimal calLegFloatPlAmt(DynamicObject plInfo, long tradeBillId, boolean isPay) {
        QFilter filter = new QFilter("billid", "=", tradeBillId).and("cfdirection", "=", isPay ? "buy" : "sell")
                .and("cfishis", "=", Boolean.FALSE);
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject cashFlow : TmcDataServiceHelper.load(CASHFLOW, "cfcurrency,cfpv,cfishis", filter.toArray())) {
            BigDecimal pv = cashFlow.getBigDecimal("cfpv");
            // Flows without a present value are skipped rather than treated as errors.
            if (pv != null) {
                total = total.add(toPlCurrency(pv, cashFlow.getDynamicObject("cfcurrency"), plInfo));
            }
        }
        return total;
    }

    /**
     * 按损益信息的报价方式和参考汇率折算为损益币种：损益币种为基准币（损益币/外币）时除以汇率，否则乘以汇率；没有参考汇率时为 0。
     */
    private static BigDecimal toPlCurrency(BigDecimal amount, DynamicObject legCurrency, DynamicObject plInfo) {
        DynamicObject plCurrency = plInfo.getDynamicObject("plcurrency");
        // No conversion is applied when either currency is unknown, the currencies match, or the
        // amount is zero.
        if (plCurrency == null || legCurrency == null || plCurrency.getLong("id") == legCurrency.getLong("id")
                || amount.signum() == 0) {
            return amount;
        }
        BigDecimal rate = plInfo.getBigDecimal("referexrate");
        String fxQuoteType = plInfo.getString("fxquotetype");
        // A missing rate or quote type gives zero, so that flow drops out of the total instead of
        // being added unconverted.
        if (EmptyUtil.isAnyoneEmpty(rate, fxQuoteType)) {
            return BigDecimal.ZERO;
        }
        if (plCurrency.getString("number").equals(fxQuoteType.split("/")[0])) {
            // Quote type USD/CNY, P&L currency USD, rate 7 and an amount of 700 CNY give 700 / 7 =
            // 100 USD, kept at 10 decimals until setAmtprecision rounds it.
            return amount.divide(rate, 10, RoundingMode.HALF_UP);
        }
        // Quote type USD/CNY with P&L currency CNY and rate 7 turns 100 USD into 700 CNY.
        return amount.multiply(rate);
    }

    /**
     * A null currency leaves the fields unrounded.
     */
    private static void round(DynamicObject data, DynamicObject currency, String... fields) {
        if (currency == null) {
            return;
        }
        int precision = currency.getInt("amtprecision");
        for (String field : fields) {
            // Fields missing from the object's type, or holding null, are skipped, so one call can
            // name fields that only some records carry.
            if (data.getDynamicObjectType().getProperties().containsKey(field) && data.getBigDecimal(field) != null) {
                data.set(field, data.getBigDecimal(field).setScale(precision, RoundingMode.HALF_UP));
            }
        }
    }

    private static DynamicObject[] loadLeg(Long tradeBillId, boolean isPay) {
        QFilter filter = new QFilter("billid", "=", tradeBillId);
        QFilter filterDir = new QFilter("cfdirection", "=", isPay ? "buy" : "sell");
        // Pay flows carry direction buy and receive flows sell; callers take the first match in
        // loadAsc's order, so that order decides which flow is next.
        return CashFlowDAOHelper.loadAsc(CASHFLOW_SELECTOR, new QFilter[]{filter, filterDir});
    }

    private static Date earliestPayDate(DynamicObject[] cashFlows) {
        Date payDate = null;
        for (DynamicObject cashFlow : cashFlows) {
            // Ties keep the date found first; callers then take every leg equal to it, so a tie
            // selects both legs.
            if (cashFlow != null && (payDate == null || cashFlow.getDate("cfpaydate").before(payDate))) {
                payDate = cashFlow.getDate("cfpaydate");
            }
        }
        return payDate;
    }

    private static int indexOf(DynamicObject[] cashFlows, long id) {
        for (int i = 0; i < cashFlows.length; i++) {
            if (cashFlows[i].getLong("id") == id) {
                return i;
            }
        }
        return -1;
    }

    private static boolean hasInterestBefore(DynamicObject[] cashFlows, int index) {
        for (int i = 0; i < index; i++) {
            // Any non-principal flow before the index counts, whether it is paid or not.
            if (!CashFlowTypeEnum.capital.getValue().equals(cashFlows[i].getString("cftype"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBetween(Date date, Date start, Date end) {
        // Strict at both ends: a date equal to start or end is not between them.
        return date != null && date.after(start) && date.before(end);
    }

    /**
     * 从锚定日按频率推算到截止日（不含）的日期，最后加上截止日。
     */
    private static List<Date> roll(Date anchor, PayFrequeEnum freq, Date until) {
        List<Date> dates = new ArrayList<>();
        Date date = anchor;
        // Each date is computed from the anchor plus k times the frequency rather than from the
        // previous date, so an anchor on the 31st gives the 30th in a 30-day month but the 31st
        // again in the next 31-day month.
        for (int k = 1; date.before(until); k++) {
            dates.add(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(anchor);
            calendar.add(Calendar.MONTH, freq.getMonth() * k);
            calendar.add(Calendar.DAY_OF_MONTH, freq.getDay() * k);
            date = calendar.getTime();
        }
        // until is always added last: a roll landing exactly on until does not repeat it, a roll
        // that overshoots leaves a short final period, and an anchor at or after until yields only
        // until.
        dates.add(until);
        return dates;
    }
}
