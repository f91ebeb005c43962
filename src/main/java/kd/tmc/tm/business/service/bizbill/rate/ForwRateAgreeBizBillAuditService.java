/*
 * Audits forward rate agreement business bills for two operations: rate confirmation and interest
 * settlement. verifyBeforeDo gates both on the trade being in survival status and on the
 * rate-confirmed flag of the first cash-flow entry. Rate confirmation is allowed only while that
 * flag is false, and settlement only once it is true. auditBusinessBill then dispatches on the
 * bill's operate value. Each path first saves copies of the trade's cash flows, tagged with the
 * business bill id, and then rewrites those cash flows, appends a row to the business record and
 * updates the trade. Settlement also closes the trade and adds an entry to the interest processing
 * history.
 */
package kd.tmc.tm.business.service.bizbill.rate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.business.service.bizbill.AbstractBizBillAuditService;
import kd.tmc.tm.common.enums.BizBillTypeEnum;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.helper.CashFlowHelper;
import kd.tmc.tm.common.helper.ForwRateAgreeCFBizHelper;

/**
 * 远期利率协议业务流水-审核服务
 */
public class ForwRateAgreeBizBillAuditService extends AbstractBizBillAuditService {

    /**
     * Trade entity whose status is checked in verifyBeforeDo and which is passed to the
     * downstream-bill check.
     */
    private String entityName = "tm_forwrateagree";//实体编码

    @Override
    public String getBizBillTypeId(String op) {
        // Maps the operation to its business bill type id; any operation other than rate
        // confirmation or interest payment yields null.
        if(BizOperateEnum.ratecfg.getValue().equals(op)){
            return BizBillTypeEnum.forwrateagree_rate.getId();
        }else if(BizOperateEnum.interestpay.getValue().equals(op)){
            return BizBillTypeEnum.forwrateagree_pay.getId();
        }
        return null;
    }

    @Override
    public Map<String, Object> verifyBeforeDo(Long id, String op) {
        // A failed check puts flag FALSE and a localized tip here and returns at once. When every
        // check here passes, only checkUnAuditDownBizBill can add entries.
        Map<String, Object> result = new HashMap<>(16);
        // Only billstatus is loaded, which is the single field both operation checks read.
        DynamicObject bill = TmcDataServiceHelper.loadSingle(id, entityName, "billstatus");
        String billstatus = bill.getString("billstatus");
        // 利率确认校验
        if (BizOperateEnum.ratecfg.getValue().equals(op)) {
            if (!TcBillStatusEnum.SURVIVAL.getValue().equals(billstatus)) {
                result.put("flag", Boolean.FALSE);
                result.put("tip", ResManager.loadKDString("只能对存续状态的交易进行操作，请重新选择数据。", "Check_Survival", "tmc-tm-business", new Object[0]));
                return result;
            }
            // 是否确定利率 若是则不能再利率确认
            QFilter filter_cashflow = new QFilter("billid", "=", bill.getPkValue());
            // Only the first entry of the loaded cash flow is inspected; if the trade has no cash
            // flow, the check is skipped and the operation passes.
            DynamicObject cashflow = TmcDataServiceHelper.loadSingle("tm_cashflow", "entrys.cfisratecfg", new QFilter[]{filter_cashflow});
            // A true flag means rate confirmation has already been audited, so a second
            // confirmation is refused.
            if (EmptyUtil.isNoEmpty(cashflow) && cashflow.getDynamicObjectCollection("entrys").get(0).getBoolean("cfisratecfg")) {
                result.put("flag", Boolean.FALSE);
                result.put("tip", ResManager.loadKDString("该交易当前无需利率确认，请重新选择数据。", "ForwRateAgreeBizFactory_0", "tmc-tm-business", new Object[0]));
                return result;
            }
        }
        // 结息校验
        if (BizOperateEnum.interestpay.getValue().equals(op)) {
            if (!TcBillStatusEnum.SURVIVAL.getValue().equals(billstatus)) {
                result.put("flag", Boolean.FALSE);
                result.put("tip", ResManager.loadKDString("只能对存续状态的交易进行操作，请重新选择数据。", "Check_Survival", "tmc-tm-business", new Object[0]));
                return result;
            }
            // 是否确定利率 若否则不能再结息
            QFilter filter_cashflow = new QFilter("billid", "=", bill.getPkValue());
            DynamicObject cashflow = TmcDataServiceHelper.loadSingle("tm_cashflow", "entrys.cfisratecfg", new QFilter[]{filter_cashflow});
            // The inverse of the rate confirmation check: settlement is refused while the first
            // entry is still unconfirmed, and passes when no cash flow exists.
            if (EmptyUtil.isNoEmpty(cashflow) && !cashflow.getDynamicObjectCollection("entrys").get(0).getBoolean("cfisratecfg")) {
                result.put("flag", Boolean.FALSE);
                result.put("tip", ResManager.loadKDString("只能对已利率确认的交易进行操作，请选择其他单据。", "Check_RateCfg", "tmc-tm-business", new Object[0]));
                return result;
            }
        }
        // 校验未审核下游业务单据
        checkUnAuditDownBizBill(entityName, id, result);
        return result;
    }

    @Override
    public void auditBusinessBill(DynamicObject tradebill, DynamicObject bill) {
        String operate = bill.getString("operate");//业务操作类型
        // valueOf needs operate to be exactly an enum constant name; otherwise it throws before
        // anything is written.
        BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
        switch (bizOp) {
            case ratecfg:
                //利率确认，写入固定利率、用户利率和现金流信息,记录业务轨迹
                rateCfg_forwRateAgree(tradebill, bill);
                break;
            case interestpay:
                //收付息确认，更新现金流、业务轨迹、源单信息和利息处理历史
                pay_forwRateAgree(tradebill, bill);
                break;
            default:
                break;

        }
    }

    /**
     * 利率确认，写入确认日期、固定利率、用户利率和现金流信息,记录业务轨迹
     *
     * @param tradebill
     * @param bill
     */
    protected void rateCfg_forwRateAgree(DynamicObject tradebill, DynamicObject bill) {
        //备份原始现金流
        QFilter filter_cashflow = new QFilter("billid", "=", tradebill.getPkValue());
        // The current cash flows are copied under this bill's id and saved before they are
        // overwritten below, so the pre-confirmation figures are kept.
        DynamicObject[] bak = CashFlowHelper.copyCashFlow(new QFilter[]{filter_cashflow}, bill.getLong("id"));
        SaveServiceHelper.save(bak);
        // 填充利率确认信息
        DynamicObject[] cashflowCol = TmcDataServiceHelper.load("tm_cashflow",
                "cfpaydate,cfpayamount,cftheta,cfdiscfactor,cfpv,entrys.cfpaydate,entrys.cfisratecfg,entrys.cfratefixdate,entrys.cffixrate,entrys.cfuserate,cfamount", new QFilter[]{filter_cashflow});
        // The business bill supplies the agreed fixed rate, which is used both for the payment
        // amount and for the entry rates.
        BigDecimal fixRate = bill.getBigDecimal("fixedrate_pay");
        for (DynamicObject cashflow : cashflowCol) {
            //  fixRate即固定利率，由业务流水带出
            BigDecimal payAmount = ForwRateAgreeCFBizHelper.getPayAmount(fixRate, new ModelAgent(tradebill));
            cashflow.set("cfpayamount", payAmount);
            // 计算 cftheta 、cfdiscfactor 、cfpv
            Date paydate = cashflow.getDate("cfpaydate");
            Date lastPaydate = TcDateUtils.getLastDay(paydate, 1);
            // getDFs must return discount factors keyed by both dates, because both are read below
            // without a null check.
            Map<Date, BigDecimal> DFs = ForwRateAgreeCFBizHelper.getDFs(null, new ModelAgent(tradebill), paydate, lastPaydate);
            // Theta is the negated change in discounted value between the two dates. For example,
            // DF(paydate) 0.98, DF(lastPaydate) 0.979 and an amount of 1000 give -(0.001 × 1000) =
            // -1.
            cashflow.set("cftheta", DFs.get(paydate).subtract(DFs.get(lastPaydate)).multiply(payAmount).negate());
            cashflow.set("cfdiscfactor", DFs.get(paydate));
            // Present value is the discount factor at the pay date times the amount, e.g. 0.98 ×
            // 1000 = 980.
            cashflow.set("cfpv", DFs.get(paydate).multiply(payAmount));
            // 首行分录标记为已确认利率
            DynamicObject resetRow = cashflow.getDynamicObjectCollection("entrys").get(0);
            resetRow.set("cfisratecfg", Boolean.TRUE);
            resetRow.set("cfratefixdate", bill.get("ratefixdate_pay"));
            resetRow.set("cffixrate", fixRate);
            // The used rate is set equal to the confirmed fixed rate.
            resetRow.set("cfuserate", fixRate);
        }
        SaveServiceHelper.save(cashflowCol);

        //更新业务信息
        Long bizRecordId = bill.getLong("bizrecordid");
        DynamicObject bizRecord = TmcDataServiceHelper.loadSingle(bizRecordId, "tm_bizrecord");
        //业务日期取交易的调整后结算日
        bizRecord.set("bizdate", tradebill.get("adjustsettledate"));
        //更新业务流水表体
        DynamicObjectCollection entryEntity = (DynamicObjectCollection) bizRecord.get("entryentity");
        // The new row's seq is one past the current row count; with 3 existing rows it gets 4.
        int seq = entryEntity.size() + 1;
        DynamicObject rowEntry = entryEntity.addNew();
        rowEntry.set("seq", seq);
        rowEntry.set("bizop", BizOperateEnum.ratecfg.getValue());
        // The row records the business bill id, which links the record entry back to this bill.
        rowEntry.set("bizbillid", bill.getLong("id"));
        rowEntry.set("opdate", bill.get("bizdate"));
        SaveServiceHelper.save(new DynamicObject[]{bizRecord});
        //更新源单业务信息
        tradebill.set("bizop", BizOperateEnum.ratecfg.getValue());
        // The trade's bizop is marked as rate confirmed; the unaudit service clears it back to
        // null.
        SaveServiceHelper.save(new DynamicObject[]{tradebill});
    }


    /**
     * 收付息确认,更新现金流、源单信息、业务信息和利息处理历史
     *
     * @param tradebill
     * @param bill
     */
    protected void pay_forwRateAgree(DynamicObject tradebill, DynamicObject bill) {
        //复制需收息或需付息的原始现金流
        QFilter filter_cashflow = new QFilter("billid", "=", tradebill.getPkValue());
        // As with rate confirmation, copies of the current cash flows are saved under this bill's
        // id before they are changed.
        DynamicObject[] bak = CashFlowHelper.copyCashFlow(new QFilter[]{filter_cashflow}, bill.getLong("id"));
        SaveServiceHelper.save(bak);
        //填充收付息信息
        DynamicObject[] cashflowCol = TmcDataServiceHelper.load("tm_cashflow", "cfishis,cfispay,cfpaydate,cfcurrency,cfpayamount,cfexchangerate,cftheta,cfdiscfactor,cfpv", new QFilter[]{filter_cashflow});
        for (DynamicObject cashflow : cashflowCol) {
            // The settlement amount comes from the business bill and is the same for every cash
            // flow of the trade.
            BigDecimal payamount = bill.getBigDecimal("plamt");
            cashflow.set("cfispay", Boolean.TRUE);
            // The pay date is replaced with the settlement date, so the discounting below is done
            // at plsettledate rather than the original pay date.
            cashflow.set("cfpaydate", bill.get("plsettledate"));
            cashflow.set("cfcurrency", bill.get("plcurrency"));
            cashflow.set("cfpayamount", payamount);
            // Both flags mark the cash flow as paid and historical.
            cashflow.set("cfishis", Boolean.TRUE);
            // 计算 cftheta 、cfdiscfactor 、cfpv
            Date paydate = cashflow.getDate("cfpaydate");
            Date lastPaydate = TcDateUtils.getLastDay(paydate, 1);
            Map<Date, BigDecimal> DFs = ForwRateAgreeCFBizHelper.getDFs(null, new ModelAgent(tradebill), paydate, lastPaydate);
            // Same theta formula as rate confirmation, now applied to the settled amount.
            cashflow.set("cftheta", DFs.get(paydate).subtract(DFs.get(lastPaydate)).multiply(payamount).negate());
            cashflow.set("cfdiscfactor", DFs.get(paydate));
            cashflow.set("cfpv", DFs.get(paydate).multiply(payamount));


        }
        SaveServiceHelper.save(cashflowCol);
        //更新源单交易信息
        tradebill.set("bizop", BizOperateEnum.interestpay.getValue());
        //tm_forwrateagree:bizrestamt
        tradebill.set("bizrestamt", BigDecimal.ZERO);//剩余金额
        // Closing the trade with zero remaining amount makes verifyBeforeDo reject any later
        // operation, because the trade is no longer in survival status.
        tradebill.set("billstatus", TcBillStatusEnum.FINISH.getValue());//单据状态
        SaveServiceHelper.save(new DynamicObject[]{tradebill});
        //更新业务信息
        Object bizdate = bill.get("bizdate");//业务日期
        Long bizRecordId = bill.getLong("bizrecordid");
        DynamicObject bizRecord = TmcDataServiceHelper.loadSingle(bizRecordId, "tm_bizrecord");
        // The business record's remaining amount is zeroed to match the trade.
        bizRecord.set("restamt", BigDecimal.ZERO);//剩余金额
        DynamicObjectCollection entryEntity = (DynamicObjectCollection) bizRecord.get("entryentity");
        // Sequence number is one past the current row count, as in rate confirmation.
        int seq = entryEntity.size() + 1;
        DynamicObject rowEntry = entryEntity.addNew();
        rowEntry.set("seq", seq);
        rowEntry.set("bizop", BizOperateEnum.interestpay.getValue());
        rowEntry.set("bizbillid", bill.getLong("id"));
        rowEntry.set("opdate", bizdate);
        // Unlike the rate confirmation row, this row also carries the settled amount.
        rowEntry.set("amount", bill.get("plamt"));
        SaveServiceHelper.save(new DynamicObject[]{bizRecord});

        //生成利息处理历史信息
        //表体金额直接取业务流水单字段,本位币金额按币种取值
        QFilter filterPlInfo = new QFilter("tradebill", "=", tradebill.getPkValue());
        // The trade must already have an interest processing history record; a missing one fails
        // at the next line before the record is saved.
        DynamicObject plInfo = BusinessDataServiceHelper.loadSingle("tbo_plinfo", "id,floatplamt,floatpllocalamt,entrys.bizbillid,entrys.biztype,entrys.bizdate,plamt_sum,pllocalamt_sum,entrys.settledate,entrys.bizbillplcurrency,entrys.plamt,entrys.pllocalamt,yieldcurve", new QFilter[]{filterPlInfo});
        DynamicObjectCollection entrys = (DynamicObjectCollection) plInfo.get("entrys");
        DynamicObject plInfoEntryRow = entrys.addNew();
        plInfoEntryRow.set("bizbillid", bill.getLong("id"));
        plInfoEntryRow.set("biztype", BizOperateEnum.interestpay.getValue());
        plInfoEntryRow.set("bizdate", bizdate);
        plInfoEntryRow.set("settledate", bill.get("plsettledate"));
        plInfoEntryRow.set("plamt", bill.get("plamt"));
        plInfoEntryRow.set("bizbillplcurrency", bill.get("plcurrency"));
        DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");//本位币
        DynamicObject plCurrency = bill.getDynamicObject("plcurrency");//原币币种
        // The original amount is reused as the local amount only when both currencies are present
        // and share a number. Otherwise, including when either currency is null, baseplamt is
        // used.
        if (baseCurrency != null && plCurrency != null && baseCurrency.getString("number").equals(plCurrency.getString("number"))){
            plInfoEntryRow.set("pllocalamt",bill.getBigDecimal("plamt"));

        }
        else {
            plInfoEntryRow.set("pllocalamt",bill.getBigDecimal("baseplamt"));

        }
        // The yield curve and floating profit-and-loss amounts are cleared, because the trade is
        // now settled.
        plInfo.set("yieldcurve", null);
        plInfo.set("floatplamt", BigDecimal.ZERO);
        plInfo.set("floatpllocalamt", BigDecimal.ZERO);
        // The header local total is replaced by this one entry's local amount; it is not added to
        // any earlier total.
        plInfo.set("pllocalamt_sum", plInfoEntryRow.get("pllocalamt"));//利息处理历史的表头字段值取本位币金额，不取原币金额
        SaveServiceHelper.save(new DynamicObject[]{plInfo});
    }

}
