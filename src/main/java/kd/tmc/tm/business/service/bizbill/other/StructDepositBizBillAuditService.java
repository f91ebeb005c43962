/*
 * Audits business bills raised against a structured deposit trade bill, for two operations: rate
 * confirmation (ratecfg) and settlement (pay). verifyBeforeDo stops at the first failed rule and
 * returns flag false with a tip. Both operations require a surviving trade bill. Rate confirmation
 * also requires that no audited rate confirmation follows it downstream. Settlement also requires
 * every cash flow entry to be rate confirmed. When the checks pass, it hands over to
 * checkUnAuditDownBizBill. auditBusinessBill dispatches on the bill's operate value. Each branch
 * first copies the trade bill's cash flows under the business bill id, then rewrites them, appends
 * a row to the tm_bizrecord ledger and saves the trade bill with the new bizop. Settlement also
 * adds an exposure entry, finishes the trade bill and writes back to combination data.
 */
package kd.tmc.tm.business.service.bizbill.other;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.business.opservice.cashflow.CashFlowBuildAndSaveService;
import kd.tmc.tm.business.service.bizbill.AbstractBizBillAuditService;
import kd.tmc.tm.common.enums.BizBillTypeEnum;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.helper.CashFlowHelper;
import kd.tmc.tm.common.helper.CombTradeBillWriteBackHelper;

/**
 * <p>结构性存款 的业务单据审核服务</p>
 */
public class StructDepositBizBillAuditService extends AbstractBizBillAuditService {
    /**
     * Entity used both to load the trade bill's status and as the source entity when looking up
     * downstream tm_businessbill records.
     */
    private String entityName = "tm_structdeposit";

    @Override
    public String getBizBillTypeId(String op) {
        // Maps an operate value to its business bill type id; any operate other than ratecfg or
        // pay yields null.
        if (BizOperateEnum.ratecfg.getValue().equals(op)) {
            return BizBillTypeEnum.rate.getId();
        } else if (BizOperateEnum.pay.getValue().equals(op)) {
            return BizBillTypeEnum.pay.getId();
        }
        return null;
    }

    @Override
    public Map<String, Object> verifyBeforeDo(Long id, String op) {
        // Receives flag false and a localized tip from the first failed rule; on success it stays
        // empty here and is handed to checkUnAuditDownBizBill.
        Map<String, Object> result = new HashMap<>(16);
        // 交易单状态校验，只有存续的单子才能利率确认及结算
        DynamicObject bill = TmcDataServiceHelper.loadSingle(id, entityName, "billstatus");
        // Only billstatus is loaded, so this object serves just the status checks and its primary
        // key.
        String billstatus = bill.getString("billstatus");
        if (BizOperateEnum.ratecfg.getValue().equals(op)) {
            if (!TcBillStatusEnum.SURVIVAL.getValue().equals(billstatus)) {
                result.put("flag", Boolean.FALSE);
                result.put("tip", ResManager.loadKDString("只能对存续状态的交易进行操作，请重新选择数据。", "Check_Survival", "tmc-tm-business", new Object[0]));
                return result;
            }
            // 校验是否有利率确认的下游单子
            QFilter filter = new QFilter("operate", "=", BizOperateEnum.ratecfg.getValue());
            // Only downstream ratecfg business bills whose status is at or above the AUDIT value
            // count; one such bill blocks a second rate confirmation.
            filter.and(new QFilter("billstatus", ">=", TcBillStatusEnum.AUDIT.getValue()));
            DynamicObject[] bills = TmcBotpHelper.getTargetBills(entityName, id, "tm_businessbill", filter);
            if(EmptyUtil.isNoEmpty(bills)) {
                result.put("flag", Boolean.FALSE);
                result.put("tip", ResManager.loadKDString("只能对存续状态且没有利率确认的交易进行操作，请重新选择数据。", "Check_Survival_NotRateCfg", "tmc-tm-business", new Object[0]));
                return result;
            }
        } 
        // A separate if rather than else-if, but the two operate values differ, so at most one
        // block runs per call.
        if (BizOperateEnum.pay.getValue().equals(op)) {
            // 交易单的现金流
            QFilter filter_cashflow = new QFilter("billid", "=", bill.getPkValue());
            // The same surviving-status rule as for rate confirmation; a finished or otherwise
            // non-surviving trade bill cannot be settled.
            if (!TcBillStatusEnum.SURVIVAL.getValue().equals(billstatus)) {
                result.put("flag", Boolean.FALSE);
                result.put("tip", ResManager.loadKDString("只能对存续状态的交易进行操作，请重新选择数据。", "Check_Survival", "tmc-tm-business", new Object[0]));
                return result;
            }
            // 校验利率是否已确认 如果有一笔不符合那就算都不符合规则
            DynamicObject[] cashflows = TmcDataServiceHelper.load("tm_cashflow", "entrys.cfisratecfg", new QFilter[]{filter_cashflow});
            // Any single entry with cfisratecfg false fails the whole check; cash flows without
            // entries are skipped, so a trade bill with no cash flows passes.
            for (DynamicObject info : cashflows) {
                DynamicObjectCollection entrys = info.getDynamicObjectCollection("entrys");
                if (EmptyUtil.isNoEmpty(entrys)) {
                    for (DynamicObject entry : entrys) {
                        if (!entry.getBoolean("cfisratecfg")) {
                            result.put("flag", Boolean.FALSE);
                            result.put("tip", ResManager.loadKDString("只能对已利率确认的交易进行操作，请选择其他单据。", "Check_RateCfg", "tmc-tm-business", new Object[0]));
                            return result;
                        }
                    }
                }
            }
        }
        // Reached only after every rule for the given op has passed.
        checkUnAuditDownBizBill(entityName, id, result);
        return result;
    }

    @Override
    public void auditBusinessBill(DynamicObject tradebill, DynamicObject bill) {
        // operate must match a BizOperateEnum constant name, otherwise valueOf throws
        // IllegalArgumentException; other constants fall to default and change nothing.
        String operate = bill.getString("operate");
        BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
        switch (bizOp) {
            case ratecfg:
                rateCfg_structDeposit(tradebill, bill);
                break;
            case pay:
                pay_structDeposit(tradebill, bill);
                break;
            default:
                break;
        }
    }

    /**
     * 利率确认，更新现金流、保存原币现金流，更新台账、更新交易单
     */
    protected void rateCfg_structDeposit(DynamicObject sourceTradeBill, DynamicObject bill) {
        // 1、更新交易单现金流为实际利率、保存原币现金流
        // 保存原币现金流
        QFilter filterCashFlow = new QFilter("billid", "=", sourceTradeBill.getPkValue());
        // The copy must be saved before the delete-and-rebuild below, otherwise the
        // pre-confirmation cash flows would be gone.
        DynamicObject[] bak = CashFlowHelper.copyCashFlow(new QFilter[]{filterCashFlow}, bill.getLong("id"));
        SaveServiceHelper.save(bak);

        // 赎回日
        Date redeemDay = bill.getDate("redeemday");
        // Read before the rebuild so the reset predicted rate and end dates of the current flows
        // can be carried into the new ones.
        DynamicObject[] originalCashFlows = TmcDataServiceHelper.load("tm_cashflow",
                "billno,entrys.cfresetpredictrate,cfunadjenddate,cfadjenddate",
                new QFilter[]{filterCashFlow});
        BigDecimal resetPredictRate = BigDecimal.ZERO;
        Map<String, String> paramMap = new HashMap<>();
        for (DynamicObject cashFlow : originalCashFlows) {
            // Only the cash flow with billno "2" supplies these values, taken from its first
            // entry; without one, the rate stays zero and both dates are left out of paramMap. A
            // "2" flow with no entries would make get(0) throw.
            if ("2".equals(cashFlow.getString("billno"))) {
                DynamicObject resetRow = (DynamicObject) ((DynamicObjectCollection) cashFlow.get("entrys")).get(0);
                resetPredictRate = resetRow.getBigDecimal("cfresetpredictrate");
                if (EmptyUtil.isNoEmpty(resetRow.getDate("cfunadjenddate"))) {
                    paramMap.put("cfunadjenddate", TcDateUtils.formatString(resetRow.getDate("cfunadjenddate"), "yyyy-MM-dd"));
                }
                if (EmptyUtil.isNoEmpty(resetRow.getDate("cfadjenddate"))) {
                    paramMap.put("cfadjenddate", TcDateUtils.formatString(resetRow.getDate("cfadjenddate"), "yyyy-MM-dd"));
                }
            }
        }
        
        // All dates go into paramMap as yyyy-MM-dd strings, e.g. a redeem day of 15 March 2024
        // becomes "2024-03-15"; redeemday is added only when set.
        if (EmptyUtil.isNoEmpty(redeemDay)) {
            paramMap.put("redeemday", TcDateUtils.formatString(redeemDay,"yyyy-MM-dd"));
        } 
        paramMap.put("bizdate", TcDateUtils.formatString(bill.getDate("bizdate"),"yyyy-MM-dd"));
        // The confirmed rate must be present, because toString on a null rate throws.
        paramMap.put("rate", bill.getBigDecimal("rate").toString());
        paramMap.put("rate_cfg_struct_deposit", String.valueOf(true));
        paramMap.put("cfresetpredictrate", resetPredictRate.toString());
        // 构造现金流单据数据
        DynamicObjectCollection cashFlows = new CashFlowBuildAndSaveService().builderCashFlow(sourceTradeBill, paramMap);
        // All existing cash flows of the trade bill are deleted before the rebuilt set is saved,
        // so the trade bill keeps exactly one set of flows.
        QFilter filter = new QFilter("billid", "=", sourceTradeBill.getLong("id"));
        DeleteServiceHelper.delete("tm_cashflow", filter.toArray());
        SaveServiceHelper.save(cashFlows.toArray(new DynamicObject[cashFlows.size()]));

        // 更新台账
        QFilter filterBizRecord = new QFilter("tradebillid", "=", sourceTradeBill.getPkValue());
        // Assumes a ledger exists for the trade bill; a missing one makes the set calls below
        // throw.
        DynamicObject bizRecord = BusinessDataServiceHelper.loadSingle("tm_bizrecord", "id,exrate,bizdate,entryentity.seq,entryentity.bizop,entryentity.opdate", new QFilter[]{filterBizRecord});
        bizRecord.set("exrate", bill.get("rate"));
        // The ledger's business date becomes the redeem day when the bill has one, otherwise the
        // trade bill's settlement date.
        if (EmptyUtil.isNoEmpty(redeemDay)) {
            bizRecord.set("bizdate", bill.get("redeemday"));
        } else {
            bizRecord.set("bizdate", sourceTradeBill.get("settledate"));
        }
        DynamicObjectCollection entryEntity = bizRecord.getDynamicObjectCollection("entryentity");
        // The new row is numbered after the existing ones, e.g. two rows already present gives seq
        // 3.
        int seq = entryEntity.size() + 1;

        DynamicObject row1 = entryEntity.addNew();
        row1.set("seq", seq);
        row1.set("bizop", BizOperateEnum.ratecfg.getValue());
        row1.set("opdate", bill.get("bizdate"));
        SaveServiceHelper.save(new DynamicObject[]{bizRecord});

        // 更新交易单
        sourceTradeBill.set("bizop", BizOperateEnum.ratecfg.getValue());
        SaveServiceHelper.save(new DynamicObject[]{sourceTradeBill});
    }

    /**
     * 结算 
     * <p>更新现金流、更新台账、更新敞口信息、更新交易单</p>
     */
    protected void pay_structDeposit(DynamicObject sourceTradeBill, DynamicObject bill) {
        // 更新交易单现金流实际结息日、实际结息金额,保存原币现金流
        // 保存原币现金流
        QFilter filterCashFlow = new QFilter("billid", "=", sourceTradeBill.getPkValue());
        // Copy of the cash flows as they stand before payment, saved under the business bill id
        // before any flow is changed.
        DynamicObject[] bak = CashFlowHelper.copyCashFlow(new QFilter[]{filterCashFlow}, bill.getLong("id"));
        SaveServiceHelper.save(bak);

        DynamicObject[] cashFlows = TmcDataServiceHelper.load("tm_cashflow", "billno,cfpaydate,cfpayamount,cfispay,cfinterest", new QFilter[]{filterCashFlow});
        Date plSettleDate = bill.getDate("plsettledate");
        for (DynamicObject cashFlow : cashFlows) {
            // Flows "2" and "3" are both marked paid on the planned settlement date, but only flow
            // "2" gets its pay amount and interest, both set to restamt2; other flows stay
            // untouched.
            if ("2".equals(cashFlow.getString("billno")) || "3".equals(cashFlow.getString("billno"))) {
                cashFlow.set("cfispay", true);
                cashFlow.set("cfpaydate", plSettleDate);
            }
            if ("2".equals(cashFlow.getString("billno"))) {
                cashFlow.set("cfpayamount", bill.get("restamt2"));
                cashFlow.set("cfinterest", bill.get("restamt2"));
            }
        }
        SaveServiceHelper.save(cashFlows);

        // 2.更新台账
        QFilter filterBizRecord = new QFilter("tradebillid", "=", sourceTradeBill.getPkValue());
        DynamicObject bizRecord = BusinessDataServiceHelper.loadSingle("tm_bizrecord", "id,restamt,entryentity.bizop,entryentity.opdate,entryentity.amount,entryentity.seq", new QFilter[]{filterBizRecord});
        // Settlement leaves no remaining principal on the ledger.
        bizRecord.set("restamt", BigDecimal.ZERO);
        DynamicObjectCollection entryEntity = bizRecord.getDynamicObjectCollection("entryentity");
        int seq = entryEntity.size() + 1;

        DynamicObject row2 = entryEntity.addNew();
        row2.set("seq", seq);
        row2.set("bizop", BizOperateEnum.pay.getValue());
        row2.set("opdate", bill.get("bizdate"));
        // The appended ledger row records the business bill's settleamount as the paid amount.
        row2.set("amount", bill.get("settleamount"));
        SaveServiceHelper.save(new DynamicObject[]{bizRecord});

        // 3.更新敞口信息
        QFilter filterPlInfo = new QFilter("tradebill", "=", sourceTradeBill.getPkValue());
        // Exposure record linked to the trade bill; as with the ledger, one is assumed to exist.
        DynamicObject plInfo = BusinessDataServiceHelper.loadSingle("tbo_plinfo", "id,floatplamt,floatpllocalamt,entrys.bizbillid,entrys.biztype,entrys.bizdate,plamt_sum,pllocalamt_sum,entrys.settledate,entrys.bizbillplcurrency,entrys.plamt,entrys.pllocalamt", new QFilter[]{filterPlInfo});
        DynamicObjectCollection entrys = plInfo.getDynamicObjectCollection("entrys");
        DynamicObject plInfoEntryRow = entrys.addNew();
        plInfoEntryRow.set("bizbillid", bill.getLong("id"));
        plInfoEntryRow.set("biztype", BizOperateEnum.pay.getValue());
        plInfoEntryRow.set("bizdate", bill.get("bizdate"));
        plInfoEntryRow.set("settledate", bill.get("plsettledate"));
        plInfoEntryRow.set("plamt", bill.get("plamt"));
        plInfoEntryRow.set("bizbillplcurrency", bill.get("plcurrency"));

        // 本币金额
        DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
        DynamicObject plCurrency = bill.getDynamicObject("plcurrency");
        // 如果本币一样，直接设置本金金额，否则设置折本本金
        if (baseCurrency != null && plCurrency != null && baseCurrency.getString("number").equals(plCurrency.getString("number"))) {
            plInfoEntryRow.set("pllocalamt", bill.getBigDecimal("plamt"));
        } else {
            plInfoEntryRow.set("pllocalamt", bill.getBigDecimal("baseplamt"));
        }
        // The local total is overwritten with this row's amount rather than added to; plamt_sum is
        // loaded but left unchanged, and the floating amounts are cleared.
        plInfo.set("pllocalamt_sum", plInfoEntryRow.get("pllocalamt"));
        plInfo.set("floatplamt", null);
        plInfo.set("floatpllocalamt", null);
        SaveServiceHelper.save(new DynamicObject[]{plInfo});

        // 4.更新交易单
        sourceTradeBill.set("bizop", BizOperateEnum.pay.getValue());
        sourceTradeBill.set("bizrestamt", BigDecimal.ZERO);
        // Settlement closes the trade: no remaining business principal and status FINISH.
        sourceTradeBill.set("billstatus", TcBillStatusEnum.FINISH.getValue());
        SaveServiceHelper.save(new DynamicObject[]{sourceTradeBill});

        // 5. 如果是组合过来，进行组合数据完结状态回写
        if (sourceTradeBill.getString("billstatus").equals(TcBillStatusEnum.FINISH.getValue())) {
            CombTradeBillWriteBackHelper.finishWriteBack(new DynamicObject[]{sourceTradeBill});
        }
    }

}
