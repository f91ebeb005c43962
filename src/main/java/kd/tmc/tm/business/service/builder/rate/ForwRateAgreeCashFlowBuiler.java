/*
 * Builds and refreshes the cash flows of a forward rate agreement: one settlement row plus one
 * child reset row linked to it through pid. During a build, the reset row is created first because
 * its estimated rate drives the settlement amount, present value and theta. During a refresh,
 * initCashFlow carries the history flag and confirmation data over from the stored bill.
 * buildBillUpdateData then recomputes the settlement with the confirmed or a newly estimated rate,
 * and buildEntrysUpdateData updates the unconfirmed reset rows. All trade and market values come
 * from the inherited model and view.
 */
package kd.tmc.tm.business.service.builder.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.RateTermEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.enums.YieldTypeEnum;
import kd.tmc.fbp.common.helper.MarketDataHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.tm.business.service.builder.AbstractCashFlowBuilder;
import kd.tmc.tm.common.enums.CashFlowTypeEnum;
import kd.tmc.tm.common.helper.ForwRateAgreeCFBizHelper;

/**
 * 远期利率协议现金流：结算现金流"1"在调整后结算日（adjustsettledate）支付参考利率与合约利率之差的利息，其利率重置行"1.1"
 * 记计息期（起息日至到期日）、定盘日（起息日按工作日历前推交割延迟天数）、参考利率和预估利率。利率确认前按参考利率期限的远期利率
 * 预估，确认后按确认的固定利率计算。
 */
public class ForwRateAgreeCashFlowBuiler extends AbstractCashFlowBuilder {

    @Override
    protected List<Map<String, Object>> bulidCashFlow() {
        // Two rows: the settlement row first, then its reset row.
        List<Map<String, Object>> datas = new ArrayList<>(2);
        Map<String, Object> cashFlow = new HashMap<>(20);
        cashFlow.put("id", DBServiceHelper.genGlobalLongId());
        cashFlow.put("no", "1");
        cashFlow.put("cftype", CashFlowTypeEnum.floatrate);
        cashFlow.put("cfpaydate", model.getValue("adjustsettledate"));
        cashFlow.put("cfcurrency", model.getValue("currency"));
        cashFlow.put("cfdirection", model.getValue("tradedirect"));
        cashFlow.put("cfprincipal", model.getValue("amount"));
        // Outstanding principal starts equal to the notional.
        cashFlow.put("cfosprincipal", model.getValue("amount"));
        cashFlow.put("cfdealrival", model.getValue("counterparty"));
        // New rows are not historical, so later refreshes recompute them.
        cashFlow.put("cfishis", Boolean.FALSE);
        // The reset row is built before the amount is filled because fillPayAmount needs its
        // cfuserate.
        Map<String, Object> resetRow = createResetCashFlowData(cashFlow);
        fillPayAmount(cashFlow, (BigDecimal) resetRow.get("cfuserate"));
        datas.add(cashFlow);
        datas.add(resetRow);
        return datas;
    }

    /**
     * 利率重置行：确认前的使用利率为预估利率。
     */
    protected Map<String, Object> createResetCashFlowData(Map<String, Object> cashFlow) {
        Map<String, Object> resetRow = new HashMap<>(20);
        resetRow.put("id", DBServiceHelper.genGlobalLongId());
        resetRow.put("pid", cashFlow.get("id"));
        // Child numbering: parent 1 gives 1.1.
        resetRow.put("no", cashFlow.get("no") + ".1");
        resetRow.put("cfresetpaydate", cashFlow.get("cfpaydate"));
        resetRow.put("cfratefixdate", getRateFixDate());
        DynamicObject refIndex = getReferRate();
        resetRow.put("cfratefixindex", refIndex);
        resetRow.put("cfreferindexfreq", refIndex.getString("term"));
        // Unadjusted and adjusted dates are both filled from the same two trade fields, startdate
        // and adjustenddate.
        resetRow.put("cfunadjstartdate", model.getValue("startdate"));
        resetRow.put("cfadjstartdate", model.getValue("startdate"));
        resetRow.put("cfunadjenddate", model.getValue("adjustenddate"));
        resetRow.put("cfadjenddate", model.getValue("adjustenddate"));
        // Any method other than no_adjust, including null, marks the dates as adjusted.
        resetRow.put("cfisadjust", !AdjustMethodEnum.no_adjust.getValue().equals(model.getValue("dateadjustmethod")));
        // Counts the days of the accrual period using the trade's basis and its working calendars.
        resetRow.put("cfperioddays", TradeBusinessHelper.getBasis_BetweenDay((Date) model.getValue("startdate"),
                (Date) model.getValue("adjustenddate"), BasisEnum.getEnum((String) model.getValue("basis")),
                getWorkCalendars().toArray(new DynamicObject[0])));
        resetRow.put("cfbasis", model.getValue("basis"));
        BigDecimal predictRate = callPredictRate();
        resetRow.put("cfresetpredictrate", predictRate);
        resetRow.put("cfuserate", predictRate);
        // false marks the rate as unconfirmed, so refreshes keep replacing cfuserate.
        resetRow.put("cfisratecfg", Boolean.FALSE);
        return resetRow;
    }

    /**
     * 刷新时：历史现金流不变；已确认利率的按确认的固定利率、未确认的按最新预估利率重算结算金额、贴现因子、现值和 theta。
     */
    @Override
    protected Map<String, Object> buildBillUpdateData(Map<String, Object> cashFlow) {
        // Historical settlement rows are returned as stored.
        if (Boolean.TRUE.equals(cashFlow.get("cfishis"))) {
            return cashFlow;
        }
        // cfisratecfg and cffixrate come from initCashFlow, which copies them from the first reset
        // entry. Without entries the flag is absent and the estimate is used.
        BigDecimal rate = Boolean.TRUE.equals(cashFlow.get("cfisratecfg")) ? (BigDecimal) cashFlow.get("cffixrate") : callPredictRate();
        fillPayAmount(cashFlow, rate);
        return cashFlow;
    }

    /**
     * 未确认利率的重置行刷新预估利率和使用利率。
     */
    @Override
    protected Map<String, Map<String, Object>> buildEntrysUpdateData(Map<String, Map<String, Object>> cashFlows) {
        BigDecimal predictRate = null;
        for (Map<String, Object> row : cashFlows.values()) {
            if (!Boolean.TRUE.equals(row.get("cfisratecfg"))) {
                // The estimate is computed once, lazily, and shared by all unconfirmed rows; if
                // every row is confirmed, no market lookup happens.
                predictRate = predictRate == null ? callPredictRate() : predictRate;
                row.put("cfresetpredictrate", predictRate);
                row.put("cfuserate", predictRate);
            }
        }
        return cashFlows;
    }

    /**
     * 刷新时带上历史标识和首个重置行的利率确认信息。
     */
    @Override
    protected Map<String, Object> initCashFlow(DynamicObject bill) {
        Map<String, Object> cashFlow = super.initCashFlow(bill);
        cashFlow.put("cfishis", bill.getBoolean("cfishis"));
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entrys");
        if (!entrys.isEmpty()) {
            // Only the first entry is read, matching the single reset row this builder creates.
            cashFlow.put("cfisratecfg", entrys.get(0).getBoolean("cfisratecfg"));
            cashFlow.put("cffixrate", entrys.get(0).getBigDecimal("cffixrate"));
        }
        return cashFlow;
    }

    /**
     * 已完结的交易不刷新现金流。
     */
    @Override
    protected boolean isRefresh(ModelAgent bill, DynamicObject[] cashFlows) {
        // Only the bill status decides: any status other than FINISH allows a refresh.
        return !TcBillStatusEnum.FINISH.getValue().equals(bill.getValue("billstatus"));
    }

    @Override
    protected List<String> getTradeBillSelector() {
        // Extends the base selection with the trade fields this contract type needs.
        List<String> sic = super.getTradeBillSelector();
        sic.add("startdate");
        sic.add("adjustenddate");
        sic.add("tradedirect");
        sic.add("contractrate");
        sic.add("payrule");
        sic.add("refindex");
        return sic;
    }

    @Override
    protected Long[] getMarket(ModelAgent model) {
        // A single market taken from the trade; callPredictRate reads index 0.
        return new Long[]{((DynamicObject) model.getValue("market")).getLong("id")};
    }

    /**
     * 支付日及其前一日。
     */
    @Override
    protected Date[] getIntDate(Map<String, Object> cashFlow, ModelAgent model) {
        Date payDate = (Date) cashFlow.get("cfpaydate");
        // The previous day is used only to take the difference of discount factors for theta.
        return new Date[]{payDate, TcDateUtils.getLastDay(payDate, 1)};
    }

    /**
     * 只有一个方向的现金流，刷新时取交易单的全部现金流。
     */
    @Override
    protected String getFilter() {
        return null;
    }

    /**
     * 结算金额写入金额、支付金额和利息；theta 为 -(df(支付日) - df(前一日)) × 金额，现值为金额 × df(支付日)，均保留10位小数。
     */
    private void fillPayAmount(Map<String, Object> cashFlow, BigDecimal rate) {
        // The same amount fills the amount, the paid amount and the interest.
        BigDecimal payAmount = ForwRateAgreeCFBizHelper.getPayAmount(rate, model);
        cashFlow.put("cfamount", payAmount);
        cashFlow.put("cfpayamount", payAmount);
        cashFlow.put("cfinterest", payAmount);
        // Only the first yield curve's discount factors are used.
        Map<Date, BigDecimal> dfs = getDiscfactor(cashFlow, model).getYieldCurve()[0].getDfMap();
        Date[] dates = getIntDate(cashFlow, model);
        BigDecimal df = dfs.get(dates[0]);
        BigDecimal dfBefore = dfs.get(dates[1]);
        cashFlow.put("cfdiscfactor", df);
        // Without a discount factor for the pay date, cfpv and cftheta are left unset. Example:
        // amount 1000, df 0.99 and previous df 0.9899 give pv 990 and theta -0.1.
        if (df != null) {
            cashFlow.put("cfpv", payAmount.multiply(df).setScale(10, RoundingMode.HALF_UP));
            if (dfBefore != null) {
                cashFlow.put("cftheta", df.subtract(dfBefore).multiply(payAmount).negate().setScale(10, RoundingMode.HALF_UP));
            }
        }
    }

    /**
     * 预估利率：参考利率期限的远期利率，从定盘日起算（定盘日已过估值日时从估值日起算），取自定价规则的参考收益曲线；曲线没有数据时为0。
     */
    private BigDecimal callPredictRate() {
        Date referDate = getReferDate();
        Date fixDate = getRateFixDate();
        // A fixing date on or before the valuation date is replaced by the valuation date, so the
        // forward period never starts earlier than that date.
        Date startDate = fixDate.after(referDate) ? fixDate : referDate;
        String term = getReferRate().getString("term");
        // The index end date is the start date plus the reference rate's term.
        Date indexDate = TermUtils.getDateByTerm(RateTermEnum.valueOf(term).getName(), startDate);
        Map<Date, BigDecimal> rates = MarketDataHelper.getFurRateByYieldCurve(view, YieldTypeEnum.ref, getPriceRule(model),
                getMarket(model)[0], referDate, startDate, new Date[]{indexDate});
        BigDecimal rate = rates == null ? null : rates.get(indexDate);
        // Missing curve data, or no point for indexDate, gives zero.
        return rate == null ? BigDecimal.ZERO : rate;
    }

    /**
     * 定盘日：起息日按工作日历前推交割延迟（settledelay）个工作日。
     */
    private Date getRateFixDate() {
        Object settleDelay = model.getValue("settledelay");
        // A missing settledelay means fixing on the start date itself.
        int delay = settleDelay == null ? 0 : ((Number) settleDelay).intValue();
        // The delay is negated so the calculation steps backward over working days.
        return TradeBusinessHelper.callSettleDelayDate(getWorkCalendars(), (Date) model.getValue("startdate"), -delay);
    }

    private DynamicObject getReferRate() {
        DynamicObject refIndex = (DynamicObject) model.getValue("refindex");
        // Both the reset row and the estimate need the index, so a missing index stops the build
        // with a business error.
        if (refIndex == null) {
            throw new KDBizException(ResManager.loadKDString("请录入参考利率。", "ForwRateAgreeCashFlowBuiler_0", "tmc-tm-business",
                    new Object[0]));
        }
        return refIndex;
    }

    private DynamicObjectCollection getWorkCalendars() {
        DynamicObjectCollection workCalendars = (DynamicObjectCollection) model.getValue("workcalendar");
        // An empty collection lets the date functions run without calendars instead of receiving
        // null.
        return workCalendars == null ? new DynamicObjectCollection() : workCalendars;
    }
}
