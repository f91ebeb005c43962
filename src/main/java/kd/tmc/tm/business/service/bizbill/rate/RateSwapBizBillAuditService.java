/*
 * Checks and applies business bills on interest-rate swap trades for three operations: rate
 * confirmation, interest settlement and principal settlement. verifyBeforeDo rejects an operation
 * unless the trade is in survival status and the swap helper reports no error for it.
 * auditBusinessBill then dispatches on the bill's operate value to a handler. Each handler reloads
 * the trade, saves a backup copy of all its cash flows tagged with the business bill id, rewrites
 * the pay leg and then the receive leg, saves the trade with its per-leg operation flags, and
 * appends an entry to the trade's operation record. The settlement handlers also close a fully
 * delivered trade, write that back to the combination trade bill and generate P&L records.
 */
package kd.tmc.tm.business.service.bizbill.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.bean.tc.FreqPeriodListBean;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.PayFrequeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.MarketDataHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.business.service.bizbill.AbstractBizBillAuditService;
import kd.tmc.tm.common.enums.BizBillTypeEnum;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.ConfigPayTypeEnum;
import kd.tmc.tm.common.enums.RateTypeEnum;
import kd.tmc.tm.common.helper.CashFlowHelper;
import kd.tmc.tm.common.helper.CombTradeBillWriteBackHelper;
import kd.tmc.tm.common.helper.RateSwapHelper;

/**
 * Subclass of the generic business-bill audit service for the tm_rateswap entity; it shares no
 * mutable state across calls beyond the constant entity name, so each audit works only on the
 * objects it loads.
 */
public class RateSwapBizBillAuditService extends AbstractBizBillAuditService {

    private static final Log logger = LogFactory.getLog(RateSwapBizBillAuditService.class);
    /**
     * Used by verifyBeforeDo and the inherited down-stream check; the audit handlers pass the same
     * entity name as a literal when reloading the trade.
     */
    private String entityName = "tm_rateswap";

    public RateSwapBizBillAuditService() {}

    /**
     * Maps an operation to its business bill type: rate confirmation gets the rate type, interest
     * and principal payment share the payment type, and every other operation yields null.
     */
    public String getBizBillTypeId(String op) {
        if (BizOperateEnum.ratecfg.getValue().equals(op)) {
            return BizBillTypeEnum.rateswap_rate.getId();
        } else if (BizOperateEnum.interestpay.getValue().equals(op) || BizOperateEnum.capitalpay.getValue().equals(op)) {
            return BizBillTypeEnum.rateswap_pay.getId();
        } else {
            return null;
        }
    }

    @Override
    public Map<String, Object> verifyBeforeDo(Long id, String op) {
        Map<String, Object> result = new HashMap<String, Object>(16);
        // Loads just the status and rate-type fields, since the checks below read nothing else
        // from the trade.
        DynamicObject bill = TmcDataServiceHelper.loadSingle(id, entityName, "billstatus,rateswaptype,ratetype,recratetype");
        String billstatus = bill.getString("billstatus");

        // Rate confirmation needs survival status and at least one floating leg; a trade with both
        // legs fixed has no rate to confirm.
        if (BizOperateEnum.ratecfg.getValue().equals(op)) {
            if (!TcBillStatusEnum.SURVIVAL.getValue().equals(billstatus)) {
                result.put("flag", Boolean.FALSE);
                result.put("tip", ResManager.loadKDString("只能对存续状态的交易进行操作，请重新选择数据。", "Check_Survival", "tmc-tm-business",new Object[0]));
                return result;
            }
            // 支付信息与收取信息均为固定利率，无需进行利率确认
            if (RateTypeEnum.rate_fixed.getValue().equals(bill.getString("ratetype"))
                    && RateTypeEnum.rate_fixed.getValue().equals(bill.getString("recratetype"))) {
                result.put("flag", Boolean.FALSE);
                result.put("tip", ResManager.loadKDString("支付信息与收取信息均为固定利率，无需进行利率确认。", "RateCfgIsNotNeed_RateSwap", "tmc-tm-business",new Object[0]));
                return result;
            }
            // The helper returns a map whose "error" entry, when non-empty, says why no cash flow
            // can be rate-confirmed; that text is passed on unchanged as the tip.
            Map<String, Object> data = RateSwapHelper.getCashFlowToRateCfg(id);
            if (EmptyUtil.isNoEmpty(data.get("error"))) {
                result.put("flag", Boolean.FALSE);
                result.put("tip", data.get("error"));
                return result;
            }
        }

        // The three operation blocks are independent ifs, but an op string equals at most one enum
        // value, so at most one block runs.
        if (BizOperateEnum.interestpay.getValue().equals(op)) {
            if (!TcBillStatusEnum.SURVIVAL.getValue().equals(billstatus)) {
                result.put("flag", Boolean.FALSE);
                result.put("tip", ResManager.loadKDString("只能对存续状态的交易进行操作，请重新选择数据。", "Check_Survival", "tmc-tm-business",new Object[0]));
                return result;
            }
            // Same pattern as rate confirmation, except that interest payment has no fixed-rate
            // precondition and asks the helper for interest cash flows.
            Map<String, Object> data = RateSwapHelper.getCashFlowToInterestPay(id);
            if (EmptyUtil.isNoEmpty(data.get("error"))) {
                result.put("flag", Boolean.FALSE);
                result.put("tip", data.get("error"));
                return result;
            }
        }

        if (BizOperateEnum.capitalpay.getValue().equals(op)) {
            if (!TcBillStatusEnum.SURVIVAL.getValue().equals(billstatus)) {
                result.put("flag", Boolean.FALSE);
                result.put("tip", ResManager.loadKDString("只能对存续状态的交易进行操作，请重新选择数据。", "Check_Survival", "tmc-tm-business",new Object[0]));
                return result;
            }
            Map<String, Object> data = RateSwapHelper.getCashFlowToCapitalPay(id);
            if (EmptyUtil.isNoEmpty(data.get("error"))) {
                result.put("flag", Boolean.FALSE);
                result.put("tip", data.get("error"));
                return result;
            }
        }

        // Reached when the op passed its checks or is none of the three swap operations, in which
        // case only the inherited check applies.
        checkUnAuditDownBizBill(entityName, id, result);
        return result;
    }

    /**
     * The operate field must hold the exact name of a BizOperateEnum constant, because valueOf
     * throws for any other string or for null.
     */
    public void auditBusinessBill(DynamicObject tradebill, DynamicObject bill) {
        String operate = bill.getString("operate");
        BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
        switch (bizOp) {
            case ratecfg:
                rateCfg_rateSwap(tradebill, bill);
                break;
            case interestpay:
                interestPay_rateSwap(tradebill, bill);
                break;
            case capitalpay:
                capitalPay_rateSwap(tradebill, bill);
                break;
            // Operations other than the three swap operations are accepted without any change.
            default:
                break;
        }
    }

    /**
     * Rate confirmation: recomputes the interest of the confirmed pay and receive cash flows,
     * updates the trade's leg flags and records the operation; the billing status is left
     * unchanged.
     */
    protected void rateCfg_rateSwap(DynamicObject tradebill, DynamicObject bill) {
        // 加载最新的交易
        tradebill = TmcDataServiceHelper.loadSingle(tradebill.getPkValue(), "tm_rateswap");

        // Selects every cash flow belonging to this trade, both legs, for the backup below.
        QFilter filter = new QFilter("billid", "=", tradebill.getPkValue());
        QFilter[] filters = new QFilter[] { filter };

        // 备份和恢复现金流，使用id引用
        // 备份
        DynamicObject[] bak = CashFlowHelper.copyCashFlow(filters, bill.getLong("id"));
        // The backup is saved before any cash flow is rewritten, so the stored copy holds the
        // pre-audit values.
        SaveServiceHelper.save(bak);

        // PAY
        dealCashFlow_RateCfg_RateSwap(tradebill, bill, true);
        // REC
        dealCashFlow_RateCfg_RateSwap(tradebill, bill, false);

        // not need to change billstatus, need update bizop only
        SaveServiceHelper.save(new DynamicObject[] { tradebill });

        // 生交易操作记录
        Long bizRecordId = bill.getLong("bizrecordid");
        // The operation record is loaded by the id carried on the business bill; the new entry is
        // numbered after the existing ones, e.g. three entries give seq 4.
        DynamicObject bizRecord = TmcDataServiceHelper.loadSingle(bizRecordId, "tm_bizrecord");
        DynamicObjectCollection entrys = bizRecord.getDynamicObjectCollection("entryentity");
        int seq = entrys.size() + 1;
        DynamicObject newEntry = entrys.addNew();
        newEntry.set("seq", seq);
        newEntry.set("bizbillid", bill.getLong("id"));
        newEntry.set("bizop", BizOperateEnum.ratecfg.getValue());
        newEntry.set("opdate", bill.getDate("bizdate"));
        // 保存
        SaveServiceHelper.save(new DynamicObject[]{bizRecord});
    }

    /**
     * Interest settlement: fixes the paid amounts and valuation on the referenced cash flows,
     * derives each leg's flag from its position in the leg's schedule, and closes the trade once
     * both legs report all interest paid.
     */
    protected void interestPay_rateSwap(DynamicObject tradebill, DynamicObject bill) {
        // 加载最新的交易
        tradebill = TmcDataServiceHelper.loadSingle(tradebill.getPkValue(), "tm_rateswap");

        QFilter filter = new QFilter("billid", "=", tradebill.getPkValue());
        QFilter[] filters = new QFilter[] { filter };

        // 备份和恢复现金流，使用id引用
        // 备份
        DynamicObject[] bak = CashFlowHelper.copyCashFlow(filters, bill.getLong("id"));
        SaveServiceHelper.save(bak);

        // PAY
        Long payCashFlowId = bill.getLong("cashflow_pay");
        // The pay leg is touched only when the bill references a pay cash flow; otherwise the
        // reloaded trade keeps its stored bizop.
        if (EmptyUtil.isNoEmpty(payCashFlowId)) {
            DynamicObject cashflow = TmcDataServiceHelper.loadSingle(payCashFlowId, "tm_cashflow");
            // The settlement date on the business bill replaces the cash flow's planned pay date.
            Date paydate = bill.getDate("plsettledate");
            DynamicObject market = tradebill.getDynamicObject("market");
            // Discount factor at the pay date from the pay-leg market curve under the trade's
            // pricing rule as of today; the helper returns a map keyed by date, so the value is
            // read back with the same date.
            BigDecimal df = (BigDecimal) MarketDataHelper.getDiscfactor(null,
                    TcDateUtils.getCurrentDate(), tradebill.getDynamicObject("pricerule"),
                    market.getLong("id"), paydate).get(paydate);
            // The factor for the previous day is used for theta, the one-day change in value.
            Date paydate_1 = TcDateUtils.getLastDay(paydate, 1);
            BigDecimal df_1 = (BigDecimal) MarketDataHelper.getDiscfactor(null,
                    TcDateUtils.getCurrentDate(), tradebill.getDynamicObject("pricerule"),
                    market.getLong("id"), paydate_1).get(paydate_1);
            // Paid interest is an outflow, so the pay leg stores it negated.
            BigDecimal payAmount = bill.getBigDecimal("bizamt1").negate();
            cashflow.set("cfpaydate", paydate);// 支付日
            cashflow.set("cfpayamount", bill.getBigDecimal("bizamt1").negate());// 本期支付利息（实际利息），负值
            cashflow.set("cfispay", Boolean.TRUE);
            cashflow.set("cfishis", Boolean.TRUE);
            cashflow.set("cfdiscfactor", df);
            // Theta is amount times (df of the day before minus df), e.g. amount -1000, df 0.99,
            // previous-day df 0.9901 gives -0.1, while cfpv is -990.
            cashflow.set("cftheta", roundDecimal(payAmount.multiply(df_1.subtract(df))));
            cashflow.set("cfpv", roundDecimal(payAmount.multiply(df)));
            SaveServiceHelper.save(new DynamicObject[] { cashflow });

            // Pay-leg cash flows have direction buy; they are sorted numerically by bill number so
            // the helper sees the schedule in order.
            QFilter filter_pay = new QFilter("cfdirection", "=", "buy");
            // sort the cashflows
            DynamicObject[] tempCashFlow = TmcDataServiceHelper.load("tm_cashflow", "cftype,billno", new QFilter[] { filter, filter_pay }, "TO_DECIMAL(billno) asc");
            BizOperateEnum payBizFlag = RateSwapHelper.getBizOp(BizOperateEnum.interestpay, payCashFlowId, tempCashFlow, false);
            // A null result from the helper clears the pay-leg flag.
            tradebill.set("bizop", payBizFlag == null? null: payBizFlag.getValue());
        }

        // REC
        Long recCashFlowId = bill.getLong("cashflow_rec");
        if (EmptyUtil.isNoEmpty(recCashFlowId)) {
            // The receive leg mirrors the pay leg but uses the receive market curve and keeps
            // bizamt2 positive as an inflow.
            DynamicObject cashflow = TmcDataServiceHelper.loadSingle(recCashFlowId, "tm_cashflow");
            DynamicObject market = tradebill.getDynamicObject("recmarket");
            Date paydate = bill.getDate("plsettledate");
            BigDecimal df = (BigDecimal) MarketDataHelper.getDiscfactor(null,
                    TcDateUtils.getCurrentDate(), tradebill.getDynamicObject("pricerule"),
                    market.getLong("id"), paydate).get(paydate);
            Date paydate_1 = TcDateUtils.getLastDay(paydate, 1);
            BigDecimal df_1 = (BigDecimal) MarketDataHelper.getDiscfactor(null,
                    TcDateUtils.getCurrentDate(), tradebill.getDynamicObject("pricerule"),
                    market.getLong("id"), paydate_1).get(paydate_1);
            BigDecimal recAmount = bill.getBigDecimal("bizamt2");
            cashflow.set("cfpaydate", paydate);
            cashflow.set("cfpayamount", recAmount);
            cashflow.set("cfispay", Boolean.TRUE);
            cashflow.set("cfishis", Boolean.TRUE);
            cashflow.set("cfdiscfactor", df);
            cashflow.set("cftheta", roundDecimal(recAmount.multiply(df_1.subtract(df))));
            cashflow.set("cfpv", roundDecimal(recAmount.multiply(df)));
            SaveServiceHelper.save(new DynamicObject[] { cashflow });

            // Receive-leg cash flows have direction sell.
            QFilter filter_sell = new QFilter("cfdirection", "=", "sell");
            DynamicObject[] tempCashFlow = TmcDataServiceHelper.load("tm_cashflow", "cftype,billno", new QFilter[] { filter, filter_sell }, "TO_DECIMAL(billno) asc");
            BizOperateEnum recBizFlag = RateSwapHelper.getBizOp(BizOperateEnum.interestpay, recCashFlowId, tempCashFlow, false);
            tradebill.set("recbizop", recBizFlag == null? null: recBizFlag.getValue());
        }

        // 判断是否已全部交割
        if (BizOperateEnum.interestpayAll.getValue().equals(tradebill.getString("bizop"))
            && BizOperateEnum.interestpayAll.getValue().equals(tradebill.getString("recbizop"))) {
            // Finished only when both flags equal interestpayAll; a leg without a cash flow on
            // this bill keeps the flag the reloaded trade already had.
            tradebill.set("billstatus", TcBillStatusEnum.FINISH.getValue());
        }

        // save tradebill
        SaveServiceHelper.save(new DynamicObject[] { tradebill });

        // 交割完成，反写组合交易单状态
        if (tradebill.getString("billstatus").equals(TcBillStatusEnum.FINISH.getValue())) {
            // Runs after the trade is saved, so the combination trade bill sees the finished
            // status.
            CombTradeBillWriteBackHelper.finishWriteBack(new DynamicObject[]{tradebill});
        }

        // 生交易操作记录
        Long bizRecordId = bill.getLong("bizrecordid");
        DynamicObject bizRecord = TmcDataServiceHelper.loadSingle(bizRecordId, "tm_bizrecord");
        DynamicObjectCollection entrys = bizRecord.getDynamicObjectCollection("entryentity");
        int seq = entrys.size() + 1;
        DynamicObject newEntry = entrys.addNew();
        newEntry.set("seq", seq);
        newEntry.set("bizbillid", bill.getLong("id"));
        newEntry.set("bizop", BizOperateEnum.interestpay.getValue());
        newEntry.set("opdate", bill.getDate("bizdate"));
        // Interest entries carry both paid amounts as entered on the bill, before the pay-leg
        // negation.
        newEntry.set("amount", bill.getBigDecimal("bizamt1"));
        newEntry.set("recamount", bill.getBigDecimal("bizamt2"));
        // 保存
        SaveServiceHelper.save(new DynamicObject[]{bizRecord});

        // 生成浮动损益入库
        genPlBizRecord(tradebill, bill, bizRecord);
    }

    /**
     * Recomputes one leg's interest after rate confirmation; isPay picks pay-side or receive-side
     * fields throughout. It writes amounts, discount factor, theta and PV on the cash flow and
     * sets the leg flag on the in-memory trade, which the caller saves.
     */
    protected void dealCashFlow_RateCfg_RateSwap(DynamicObject tradebill, DynamicObject bill, boolean isPay) {

        // This id names a reset row inside a cash flow's entrys, not the cash flow itself; the
        // load below finds the cash flow through that row.
        Long resetCFId = isPay? bill.getLong("cashflow_pay"):bill.getLong("cashflow_rec");
        if (EmptyUtil.isNoEmpty(resetCFId)) {
            DynamicObjectCollection wc = isPay? tradebill.getDynamicObjectCollection("payworkcalendar"):tradebill.getDynamicObjectCollection("recworkcalendar");
            DynamicObject market = isPay? tradebill.getDynamicObject("market"):tradebill.getDynamicObject("recmarket");
            String basis = isPay? tradebill.getString("basis"):tradebill.getString("recbasis");

            QFilter filter_reset = new QFilter("entrys.id", "=", resetCFId);
            DynamicObject payCashFlow = TmcDataServiceHelper.loadSingle("tm_cashflow",
                    "cftype,cfamount,cfpayamount,cftheta,cfpv,cfdiscfactor,cfpaydate,cfosprincipal,cfinterest,entrys.cffixrate,entrys.cfratefixdate,entrys.cfisratecfg,entrys.cfuserate,entrys.cfadjstartdate,entrys.cfadjenddate",
                    new QFilter[]{filter_reset});
            DynamicObjectCollection entrys = payCashFlow.getDynamicObjectCollection("entrys");
            // Starts the compounded factor at one so that each multi-row reset multiplies into it.
            BigDecimal useRate = BigDecimal.ONE;

            // The frequency is null when the helper builds no period list; both are passed to the
            // day-count calculation as they are.
            FreqPeriodListBean freqPeriodList = RateSwapHelper.createFreqPeriodList(tradebill, isPay);
            PayFrequeEnum freq = freqPeriodList != null ? freqPeriodList.getFreqEnum() : null;
            for (DynamicObject resetRow : entrys) {
                // The confirmed rate and fix date are written onto the matching row before its
                // compounding step, so this same iteration already uses the new cfuserate.
                if (resetRow.getLong("id") == resetCFId) {
                    resetRow.set("cffixrate", isPay? bill.get("fixedrate_pay"):bill.get("fixedrate_rec"));
                    resetRow.set("cfratefixdate", isPay? bill.get("ratefixdate_pay"):bill.get("ratefixdate_rec"));
                    resetRow.set("cfisratecfg", Boolean.TRUE);
                    resetRow.set("cfuserate", isPay? bill.getBigDecimal("totalrate_pay"):bill.getBigDecimal("totalrate_rec"));
                }
                // With several reset rows the factor is the product of (1 + rate/100 x year
                // fraction) per row, e.g. rates 2 and 3 over 0.25 years each give 1.005 x 1.0075 =
                // 1.0125375.
                if (entrys.size() > 1) { // 有重置数据行
                    Date adjStartDate = resetRow.getDate("cfadjstartdate");
                    Date adjEndDate = resetRow.getDate("cfadjenddate");
                    BigDecimal baseBasis =  TradeBusinessHelper.getBaseBasis(adjStartDate, adjEndDate, BasisEnum.getEnum(basis) , wc.toArray(new DynamicObject[0]), null, freq, freqPeriodList);
                    logger.info("互换--利率确认 重置板块: ispay:{}, 计息基准:{},开始日期:{}，结束日期:{}, 计息基准值:{}", isPay, basis, adjStartDate, adjEndDate,baseBasis);
                    useRate = useRate.multiply(BigDecimal.ONE.add(resetRow.getBigDecimal("cfuserate").divide(Constants.ONE_HUNDRED, 10, RoundingMode.HALF_UP).multiply(baseBasis)));
                }
            }
            // Subtracting one turns the product into the period's compounded rate, 0.0125375 in
            // the example above.
            useRate = useRate.subtract(BigDecimal.ONE);

            // sort by billno, cftype not priority
            QFilter filter = new QFilter("billid", "=", tradebill.getPkValue());
            QFilter filter_dir = new QFilter("cfdirection", "=", isPay? "buy": "sell");
            // The leg's cash flows are sorted numerically by bill number for both the
            // last-pay-date lookup and the flag derivation.
            DynamicObject[] tempCashFlow = TmcDataServiceHelper.load("tm_cashflow", "billno,cftype,cfpaydate,entrys.cfadjstartdate,entrys.cfadjenddate,entrys.cffixrate,entrys.cfratefixdate,entrys.cfisratecfg", new QFilter[] { filter, filter_dir }, "TO_DECIMAL(billno) asc");
            // May be null; the forward discounting below then discounts from today using the
            // single factor.
            Date lastPaydate = RateSwapHelper.getLastPayDate(tempCashFlow, payCashFlow.getLong("id"));

            BigDecimal amount;
            // A single reset row uses simple interest: principal x rate/100 x year fraction, e.g.
            // 1,000,000 x 0.03 x 0.5 = 15,000.
            if (entrys.size() == 1) {
                DynamicObject resetRow = entrys.get(0);
                Date adjStartDate = resetRow.getDate("cfadjstartdate");
                Date adjEndDate = resetRow.getDate("cfadjenddate");
                BigDecimal baseBasis =  TradeBusinessHelper.getBaseBasis(adjStartDate, adjEndDate, BasisEnum.getEnum(basis) , wc.toArray(new DynamicObject[0]), null, freq, freqPeriodList);
                // single row
                logger.info("互换--利率确认 一笔重置行: ispay:{}, 计息基准{}，开始日期{}，结束日期{}, 计息基准值:{}", isPay, basis, adjStartDate, adjEndDate,baseBasis);
                amount =  payCashFlow.getBigDecimal("cfosprincipal").multiply(resetRow.getBigDecimal("cfuserate").divide(Constants.ONE_HUNDRED, 10, RoundingMode.HALF_UP)
                        .multiply(baseBasis));
            }
            else {
                // Several rows apply the compounded rate to the outstanding principal.
                amount = payCashFlow.getBigDecimal("cfosprincipal").multiply(useRate);
            }
            Date paydate = payCashFlow.getDate("cfpaydate");
            BigDecimal df = (BigDecimal) MarketDataHelper.getDiscfactor(null,
                    TcDateUtils.getCurrentDate(), tradebill.getDynamicObject("pricerule"),
                    market.getLong("id"), paydate).get(paydate);

            // 锚定利率折现
            String payDateType = isPay? tradebill.getString("paydatetype"): tradebill.getString("recpaydatetype");
            boolean discount = isPay? tradebill.getBoolean("discount"): tradebill.getBoolean("recdiscount");
            // Discounting applies only to forward-paid legs whose discount switch is on; all other
            // legs keep the undiscounted interest.
            if (ConfigPayTypeEnum.forward.getValue().equals(payDateType) && discount) {
                if (lastPaydate == null) {
                    // No earlier pay date, so the interest is discounted with the factor at this
                    // pay date.
                    amount = amount.multiply(df);
                }
                else {
                    BigDecimal df_last = (BigDecimal) MarketDataHelper.getDiscfactor(null, TcDateUtils.getCurrentDate(),
                        tradebill.getDynamicObject("pricerule"),
                        market.getLong("id"), lastPaydate).get(lastPaydate);
                    // Otherwise the interest is discounted from the previous pay date to this one
                    // by the ratio of factors, e.g. 0.98 / 0.99 = 0.9898989899 at scale 10.
                    amount = amount.multiply(df.divide(df_last,10, RoundingMode.HALF_UP));
                }
            }

            Date paydate_1 = TcDateUtils.getLastDay(paydate, 1);
            BigDecimal df_1 = (BigDecimal) MarketDataHelper.getDiscfactor(null,
                    TcDateUtils.getCurrentDate(), tradebill.getDynamicObject("pricerule"),
                    market.getLong("id"), paydate_1).get(paydate_1);
            // Rounding happens before the sign is applied; the pay leg is then stored negative,
            // the receive leg positive.
            amount = roundDecimal(amount);
            amount = isPay? amount.negate(): amount;
            // Amount, paid amount and interest all receive the same recomputed value.
            payCashFlow.set("cfamount", amount);
            payCashFlow.set("cfpayamount", amount);
            payCashFlow.set("cfinterest", amount);
            payCashFlow.set("cfdiscfactor", df);
            payCashFlow.set("cftheta", roundDecimal(amount.multiply(df_1.subtract(df))));
            payCashFlow.set("cfpv", roundDecimal(amount.multiply(df)));
            SaveServiceHelper.save(new DynamicObject[] { payCashFlow });

            // The flag is derived from the reset row id within the sorted leg schedule; null
            // clears the leg's flag.
            BizOperateEnum bizFlag = RateSwapHelper.getBizOp(BizOperateEnum.ratecfg, resetCFId, tempCashFlow, false);
            String flag = isPay ? "bizop" : "recbizop";
            tradebill.set(flag, bizFlag == null ? null : bizFlag.getValue());
        }

    }

    /**
     * Principal settlement: fixes the paid principal and valuation on each referenced cash flow,
     * sets that leg's flag to capitalpay, and closes the trade when both legs carry that flag.
     */
    protected void capitalPay_rateSwap(DynamicObject tradebill, DynamicObject bill) {
        // 加载最新的交易
        tradebill = TmcDataServiceHelper.loadSingle(tradebill.getPkValue(), "tm_rateswap");

        QFilter filter = new QFilter("billid", "=", tradebill.getPkValue());
        QFilter[] filters = new QFilter[] { filter };

        // 备份和恢复现金流，使用id引用
        // 备份
        DynamicObject[] bak = CashFlowHelper.copyCashFlow(filters, bill.getLong("id"));
        SaveServiceHelper.save(bak);

        // PAY
        if (EmptyUtil.isNoEmpty(bill.get("cashflow_pay"))) {
            DynamicObject cashflow = TmcDataServiceHelper.loadSingle(bill.getLong("cashflow_pay"), "tm_cashflow");
            Date paydate = bill.getDate("plsettledate");
            DynamicObject market = tradebill.getDynamicObject("market");
            BigDecimal df = (BigDecimal) MarketDataHelper.getDiscfactor(null,
                    TcDateUtils.getCurrentDate(), tradebill.getDynamicObject("pricerule"),
                    market.getLong("id"), paydate).get(paydate);
            Date paydate_1 = TcDateUtils.getLastDay(paydate, 1);
            BigDecimal df_1 = (BigDecimal) MarketDataHelper.getDiscfactor(null,
                    TcDateUtils.getCurrentDate(), tradebill.getDynamicObject("pricerule"),
                    market.getLong("id"), paydate_1).get(paydate_1);
            // The principal is stored with the sign it has on the bill; unlike interest payment,
            // no negation is applied here.
            BigDecimal amount = bill.getBigDecimal("bizamt1");
            cashflow.set("cfpaydate", paydate);// 支付日
            cashflow.set("cfamount", amount);
            cashflow.set("cfpayamount", amount);
            cashflow.set("cfispay", Boolean.TRUE);
            cashflow.set("cfishis", Boolean.TRUE);
            cashflow.set("cfdiscfactor", df);
            cashflow.set("cftheta", roundDecimal(amount.multiply(df_1.subtract(df))));
            cashflow.set("cfpv", roundDecimal(amount.multiply(df)));
            SaveServiceHelper.save(new DynamicObject[] { cashflow });

            // The flag is set directly rather than derived from the schedule.
            tradebill.set("bizop", BizOperateEnum.capitalpay.getValue());
        }

        // REC
        if (EmptyUtil.isNoEmpty(bill.get("cashflow_rec"))) {
            DynamicObject cashflow = TmcDataServiceHelper.loadSingle(bill.getLong("cashflow_rec"), "tm_cashflow");
            DynamicObject market = tradebill.getDynamicObject("recmarket");
            Date paydate = bill.getDate("plsettledate");
            BigDecimal df = (BigDecimal) MarketDataHelper.getDiscfactor(null,
                    TcDateUtils.getCurrentDate(), tradebill.getDynamicObject("pricerule"),
                    market.getLong("id"), paydate).get(paydate);
            Date paydate_1 = TcDateUtils.getLastDay(paydate, 1);
            BigDecimal df_1 = (BigDecimal) MarketDataHelper.getDiscfactor(null,
                    TcDateUtils.getCurrentDate(), tradebill.getDynamicObject("pricerule"),
                    market.getLong("id"), paydate_1).get(paydate_1);
            BigDecimal amount = bill.getBigDecimal("bizamt2");
            cashflow.set("cfpaydate", paydate);
            cashflow.set("cfamount", amount);
            cashflow.set("cfpayamount", amount);
            cashflow.set("cfispay", Boolean.TRUE);
            cashflow.set("cfishis", Boolean.TRUE);
            cashflow.set("cfdiscfactor", df);
            cashflow.set("cftheta", roundDecimal(amount.multiply(df_1.subtract(df))));
            cashflow.set("cfpv", roundDecimal(amount.multiply(df)));
            SaveServiceHelper.save(new DynamicObject[] { cashflow });

            tradebill.set("recbizop", BizOperateEnum.capitalpay.getValue());
        }

        // 判断是否全部交割
        if (BizOperateEnum.capitalpay.getValue().equals(tradebill.getString("bizop"))
                && BizOperateEnum.capitalpay.getValue().equals(tradebill.getString("recbizop"))) {
            // Both flags must be capitalpay, including a value already stored on the reloaded
            // trade for a leg that this bill does not touch.
            tradebill.set("billstatus", TcBillStatusEnum.FINISH.getValue());
        }

        // save tradebill
        SaveServiceHelper.save(new DynamicObject[] { tradebill });

        // 交割完成，反写组合交易单状态
        if (tradebill.getString("billstatus").equals(TcBillStatusEnum.FINISH.getValue())) {
            // The write-back runs only after the finished status has been saved.
            CombTradeBillWriteBackHelper.finishWriteBack(new DynamicObject[]{tradebill});
        }

        // 生交易操作记录
        Long bizRecordId = bill.getLong("bizrecordid");
        DynamicObject bizRecord = TmcDataServiceHelper.loadSingle(bizRecordId, "tm_bizrecord");
        DynamicObjectCollection entrys = bizRecord.getDynamicObjectCollection("entryentity");
        int seq = entrys.size() + 1;
        DynamicObject newEntry = entrys.addNew();
        newEntry.set("seq", seq);
        newEntry.set("bizbillid", bill.getLong("id"));
        newEntry.set("bizop", BizOperateEnum.capitalpay.getValue());
        newEntry.set("opdate", bill.getDate("bizdate"));
        newEntry.set("amount", bill.getBigDecimal("bizamt1"));
        newEntry.set("recamount", bill.getBigDecimal("bizamt2"));
        // 保存
        SaveServiceHelper.save(new DynamicObject[]{bizRecord});

        // 生成浮动损益入库
        genPlBizRecord(tradebill, bill, bizRecord);
    }

    /**
     * Rounds half-up to ten decimals, e.g. 0.12345678905 becomes 0.1234567891 and 0.123456789049
     * becomes 0.1234567890.
     */
    private BigDecimal roundDecimal(BigDecimal deci) {
        return deci.setScale(10, RoundingMode.HALF_UP);
    }

}
