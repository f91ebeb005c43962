/*
 * Provides shared audit-time helpers for lifecycle bills ("tm_businessbill") that hang off a trade
 * bill. The helpers check for unaudited lifecycle bills, update the business record
 * ("tm_bizrecord") and the P&L row ("tbo_plinfo"), split and renumber cash flows ("tm_cashflow"),
 * and recompute the trade bill's remaining amounts and finished status. Many of them key off the
 * lifecycle bill's "bizrecordid", which links the bill to its business record, to its cash flows
 * (through "cfbizrecordid") and to its P&L row. genPlBizRecord, dealTradeBill_Forex and
 * dealSelectedContractRestAmt save their own changes; the other builders return unsaved objects or
 * fill caller-owned collections for the caller to persist.
 */
package kd.tmc.tm.business.service.bizbill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.BizRecordDescEnum;
import kd.tmc.tm.common.enums.CashFlowTypeEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.ForexSwapsTypeEnum;
import kd.tmc.tm.common.helper.CombTradeBillWriteBackHelper;
import kd.tmc.tm.common.helper.PlHelper;
import kd.tmc.tm.common.helper.RateSwapHelper;

/**
 * Holds no fields, so each helper works only on its arguments and on rows it loads itself, and
 * subclasses decide the order of calls.
 */
public abstract class AbstractBizBillAuditService implements IBizBillAuditService{

    /**
     * 交易单存在未审核的生命周期单时，返回不通过及提示
     */
    protected void checkUnAuditDownBizBill(String entityName, Long id, Map<String, Object> result){
        // Matches lifecycle bills of this trade bill whose status sorts below the audited value,
        // which the check treats as not yet audited.
        QFilter filter = new QFilter("tradebill", QCP.equals, id);
        QFilter filter_status = new QFilter("billstatus", QCP.less_than, TcBillStatusEnum.AUDIT.getValue());
        // Writes to the result map only when such a bill exists; otherwise the caller's existing
        // "flag" and "tip" stay as they were.
        if(TmcDataServiceHelper.exists("tm_businessbill", new QFilter[]{filter, filter_status})){
            result.put("flag", Boolean.FALSE);
            result.put("tip", ResManager.loadKDString("该交易单存在未审核的生命周期单，请重新选择数据。", "IsExistUnAuditBizBillDown",
                    "tmc-tm-business"));
        }
    }

    /**
     * 赎回单、获权单、到期平仓单，资金流量需拆分逻辑
     */
    protected void splitCashFlow(DynamicObject tradebill, DynamicObject bill, String dir
            , List<DynamicObject> updateCol, Set<Long> delCol, List<DynamicObject> writeBackCol
            , boolean isNeedReNo){
        // Cash flows of this bill's business record are either kept for update and write-back or
        // marked for deletion. Other cash flows in the same direction are only collected when
        // renumbering is requested, so reSetCashFlowNo can reorder the full set.
        Long bizRecordId = bill.getLong("bizrecordid");
        QFilter filter_cashflow = new QFilter("billid", QCP.equals, tradebill.getPkValue());
        QFilter filter_dir = new QFilter("cfdirection", QCP.equals, dir);
        DynamicObject[] cashflowCol = TmcDataServiceHelper.load("tm_cashflow",
                "billno,cfbizrecordid,cfishis,cfpaydate,cfcurrency,cfpayamount,cfprincipal,no,cffixrate,cfuserate",
                new QFilter[]{filter_cashflow, filter_dir});
        for(DynamicObject cashflow : cashflowCol){
            if(bizRecordId.equals(cashflow.getLong("cfbizrecordid"))){
                // 判断余额是否为0，不为0更新否则删除
                if(BigDecimal.ZERO.compareTo(bill.getBigDecimal("restamt1")) != 0){
                    writeBackCol.add(cashflow);
                    updateCol.add(cashflow);
                }else{
                    delCol.add(cashflow.getLong("id"));
                }
            }else{
                if(isNeedReNo){
                    updateCol.add(cashflow);
                }
            }
        }
    }

    /**
     * 生成单据业务记录
     */
    protected DynamicObject genBizRecord(DynamicObject bill, String bizOp){
        // Copies the bill's remaining amount onto the record and appends an entry whose seq is the
        // existing count plus one; for example, 3 entries give seq 4. The record is returned
        // unsaved.
        Long bizRecordId = bill.getLong("bizrecordid");
        DynamicObject bizRecord = TmcDataServiceHelper.loadSingle(bizRecordId, "tm_bizrecord");
        bizRecord.set("restamt", bill.getBigDecimal("restamt1"));

        DynamicObjectCollection entrys = bizRecord.getDynamicObjectCollection("entryentity");
        int seq = entrys.size() + 1;
        DynamicObject newEntry = entrys.addNew();
        newEntry.set("seq", seq);
        newEntry.set("bizbillid", bill.getLong("id"));
        newEntry.set("bizop", bizOp);
        newEntry.set("opdate", bill.getDate("bizdate"));
        newEntry.set("amount", bill.getBigDecimal("bizamt1"));
        return bizRecord;
    }

    /**
     * 在损益单上追加损益业务记录，settledate取生命周期单的plsettledate
     */
    protected DynamicObject genPlBizRecord(DynamicObject tradebill, DynamicObject bill, DynamicObject bizRecord){
        // If there is no P&L row for this trade bill and business record, nothing is changed or
        // saved and null is returned.
        DynamicObject plInfo = queryPlInfo(tradebill, bill);
        if(plInfo != null){
            plInfo.set("bizrestamt", bill.getBigDecimal("restamt1"));
            PlHelper.calcPLBuySellAmount(tradebill, plInfo);
        }
        // 生成损益业务记录
        DynamicObject productType = bill.getDynamicObject("protecttype");
        // Runs even when no P&L row exists, so the bill must carry a product type whose number
        // resolves through ProductTypeEnum.
        String entityType = ProductTypeEnum.getEnumByValue(productType.getString("number")).getEntity();
        String op = bill.getString("operate");
        if(EmptyUtil.isNoEmpty(plInfo)){
            DynamicObjectCollection entrys = plInfo.getDynamicObjectCollection("entrys");
            int seq = entrys.size() + 1;
            DynamicObject newRecord = entrys.addNew();
            newRecord.set("seq", seq);
            newRecord.set("bizdate", bill.getDate("bizdate"));
            newRecord.set("settledate", bill.getDate("plsettledate"));
            newRecord.set("biztype", bill.getString("operate"));
            // The trade bill's sell currency is used for forex delivery, for spot-to-spot swaps on
            // near or far delivery, and for spot-to-forward swaps on near delivery; every other
            // case takes the bill's own P&L currency.
            if(BizOperateEnum.expiredey.getValue().equals(op) && "tm_forex".equals(entityType)){
                newRecord.set("bizbillplcurrency", tradebill.get("sellcurrency"));
            }else if("tm_forex_swaps".equals(entityType) &&
                    (ForexSwapsTypeEnum.SPOTTOSPOT.getValue().equals(tradebill.getString("swaptype")) && (BizOperateEnum.expiredey_n.getValue().equals(op) || BizOperateEnum.expiredey_f.getValue().equals(op))
                            || ForexSwapsTypeEnum.SPOTTOFWD.getValue().equals(tradebill.getString("swaptype")) && BizOperateEnum.expiredey_n.getValue().equals(op))){
                newRecord.set("bizbillplcurrency", tradebill.get("sellcurrency"));
            }else{
                newRecord.set("bizbillplcurrency", bill.get("plcurrency"));
            }

            newRecord.set("plamt", bill.getBigDecimal("plamt"));
            DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
            DynamicObject plCurrency = bill.getDynamicObject("plcurrency");
            // When base and P&L currency share a number, no conversion applies, so the local
            // amount equals plamt; otherwise the bill's baseplamt is used.
            if(baseCurrency != null && plCurrency != null && baseCurrency.getString("number").equals(plCurrency.getString("number"))){
                newRecord.set("pllocalamt", bill.getBigDecimal("plamt"));
            }else{
                newRecord.set("pllocalamt", bill.getBigDecimal("baseplamt"));
            }

            newRecord.set("bizbillid", bill.getLong("id"));
            if("tm_forex".equals(entityType)
                    || "tm_forex_forward".equals(entityType)
                    || "tm_forex_swaps".equals(entityType)
                    || "tm_forex_options".equals(entityType)){
                newRecord.set("bizbillamt", bill.get("bizamt1"));
                newRecord.set("bizbillvoucherpl", bill.get("voucher_pl"));
                // 外汇类产品，预估更新为0
                plInfo.set("floatplamt", BigDecimal.ZERO);
                plInfo.set("floatpllocalamt", BigDecimal.ZERO);
                plInfo.set("voucher_pl", BigDecimal.ZERO);
                plInfo.set("act_floatplamt", BigDecimal.ZERO);
            }
            // Applies to every product type. For rate swaps the block below then sets the float
            // values again.
            if(BigDecimal.ZERO.compareTo(bill.getBigDecimal("restamt1")) == 0){
                // 单据余额为0时，预估更新为0
                plInfo.set("floatplamt", BigDecimal.ZERO);
                plInfo.set("floatpllocalamt", BigDecimal.ZERO);
            }
            // For rate swaps, a finished trade bill zeroes the floating P&L; otherwise it is
            // recalculated from the P&L row and the trade bill id.
            if("tm_rateswap".equals(entityType)){
                // 浮动盈亏
                if(TcBillStatusEnum.FINISH.getValue().equals(tradebill.getString("billstatus"))){
                    plInfo.set("floatplamt", BigDecimal.ZERO);
                    plInfo.set("floatpllocalamt", BigDecimal.ZERO);
                }else {
                    BigDecimal floatPlAmt = RateSwapHelper.calFloatPlAmt(plInfo, tradebill.getLong("id"));
                    plInfo.set("floatplamt", floatPlAmt);
                    plInfo.set("floatpllocalamt", PlHelper.calFloatPlLocalAmt(plInfo, floatPlAmt));
                }
                newRecord.set("bizbillvoucherpl", bill.get("voucher_pl"));
            }
            // Sums pllocalamt over all entries, including the one just appended; for example,
            // existing 100 and 50 plus a new 30 give 180.
            BigDecimal pllocalamt = entrys.stream().map(s -> s.getBigDecimal("pllocalamt"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            plInfo.set("pllocalamt_sum", pllocalamt);
            SaveServiceHelper.save(new DynamicObject[]{plInfo});
        }

        return plInfo;
    }

    /**
     * Loads only the listed fields; genPlBizRecord saves the returned object, so any field it sets
     * must appear in this list.
     */
    protected DynamicObject queryPlInfo(DynamicObject tradebill, DynamicObject bill) {
        Long bizRecordId = bill.getLong("bizrecordid");
        QFilter filter = new QFilter("tradebill", QCP.equals, tradebill.getLong("id"));
        QFilter filter_bizrecord = new QFilter("bizrecord", QCP.equals, bizRecordId);

        String str = "entrys.seq,entrys.bizdate,entrys.settledate,entrys.biztype,entrys.plamt,entrys.pllocalamt,entrys.bizbillid,entrys.bizbillamt,entrys.bizbillvoucherpl,entrys.bizbillplcurrency,"
                + "billno,tradebill,org,tradetype,type,localcurrency,plamt_sum,pllocalamt_sum,floatplamt,floatpllocalamt,forfloatplamt,forfloatpllocalamt,referexrate,"
                + "forreferexrate,plcurrency,plcurrency_s,updatedate,forexquote,fxquotetype,fxquote_local,exrate_local,floatplamt,floatpllocalamt,act_floatplamt,"
                + "buycurrency,sellcurrency,buyamount,sellamount,standardcurrency,optiontype,premiumcurrency,premium,buy_local_fq,buy_local_exrate,sell_local_fq,"
                + "sell_local_exrate,voucher_pl,bizrestamt,exrate,forexswaptype";

        return TmcDataServiceHelper.loadSingle("tbo_plinfo", str,
                new QFilter[] { filter, filter_bizrecord });
    }

    /**
     * 外汇交易单处理：修改bizrestamt值，bizop字段值，以及状态值
     */
    protected void dealTradeBill_Forex(DynamicObject tradebill, DynamicObject bill, String bizOp
            , DynamicObject bizRecord){
        // 掉期通过业务记录判断所有分录单子总余额都为0时，才设置成完成状态
        boolean isSwapOp = false;
        String operate = bill.getString("operate");
        // An operate value counts as a swap leg when "_n" or "_f" appears after its first
        // character; for example, "expiredey_n" matches.
        if(operate.indexOf("_n") > 0 || operate.indexOf("_f") > 0){
            isSwapOp = true;
        }
        if(isSwapOp){
            // Sums restamt over all business records of the trade bill, split by swapdir into near
            // and far; records with any other swapdir are ignored.
            QFilter filter = new QFilter("tradebillid", QCP.equals, tradebill.getLong("id"));
            DynamicObject[] bizRecords = TmcDataServiceHelper.load("tm_bizrecord", "restamt,swapdir"
                    , new QFilter[]{filter});
            BigDecimal amtNear = BigDecimal.ZERO;
            BigDecimal amtFar = BigDecimal.ZERO;
            for(DynamicObject oneRecord : bizRecords){
                if("isnear".equals(oneRecord.getString("swapdir"))){
                    amtNear = amtNear.add(oneRecord.getBigDecimal("restamt"));
                }
                if("isfar".equals(oneRecord.getString("swapdir"))){
                    amtFar = amtFar.add(oneRecord.getBigDecimal("restamt"));
                }
            }
            // The trade bill becomes finished only when both legs reach zero. With near 0 and far
            // 500 it stays open, but both remaining amounts are still written.
            if(amtNear.compareTo(BigDecimal.ZERO) == 0 && amtFar.compareTo(BigDecimal.ZERO) == 0){
                tradebill.set("billstatus", TcBillStatusEnum.FINISH.getValue());
                CombTradeBillWriteBackHelper.finishWriteBack(new DynamicObject[]{tradebill});
            }
            tradebill.set("bizrestamt", amtNear);
            tradebill.set("farbizrestamt", amtFar);
        } else {
            QFilter filter = new QFilter("tradebillid", QCP.equals, tradebill.getLong("id"));
            // Non-swap path: one total across all business records decides completion.
            DynamicObject[] bizRecords = TmcDataServiceHelper.load("tm_bizrecord", "restamt", new QFilter[]{filter});
            BigDecimal amt = BigDecimal.ZERO;
            for (DynamicObject oneRecord : bizRecords) {
                amt = amt.add(oneRecord.getBigDecimal("restamt"));
            }
            if (amt.compareTo(BigDecimal.ZERO) == 0) {
                tradebill.set("billstatus", TcBillStatusEnum.FINISH.getValue());
            }
            tradebill.set("bizrestamt", amt);
        }
        tradebill.set("bizop", bizOp);
        SaveServiceHelper.save(new DynamicObject[]{tradebill});

        // Runs after the save whenever the status reads finished, including a status that was
        // already finished before this call.
        if(tradebill.getString("billstatus").equals(TcBillStatusEnum.FINISH.getValue())){
            CombTradeBillWriteBackHelper.finishWriteBack(new DynamicObject[]{tradebill});
        }
    }

    /**
     * 生成资金流量
     */
    protected DynamicObject createCashFlow_Forex(DynamicObject tradeBill, String dir, DynamicObject currency
            , BigDecimal payAmount, Date paydate, BigDecimal fixRate, BigDecimal useRate, Boolean isHis, Long bizRecordId){
        // Builds an unsaved cash flow with a fresh global id and no billno; numbering is left to
        // reSetCashFlowNo.
        DynamicObject cashflow = TmcDataServiceHelper.newDynamicObject(
                "tm_cashflow");
        cashflow.set("id", DBServiceHelper.genGlobalLongId());
        cashflow.set("billnumber", tradeBill.getString("billno"));
        cashflow.set("org", tradeBill.getDynamicObject("org"));
        cashflow.set("billid", tradeBill.getLong("id"));
        String deliveryWay = tradeBill.getString("deliveryway");
        // Non-deliverable trades produce a P&L-type flow; any other delivery way produces a
        // capital flow.
        if(DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)){
            cashflow.set("cftype", CashFlowTypeEnum.pl.getValue());
        }else{
            cashflow.set("cftype", CashFlowTypeEnum.capital.getValue());
        }
        cashflow.set("cfdirection", dir);
        cashflow.set("cfcurrency", currency);
        cashflow.set("cfpayamount", payAmount);
        cashflow.set("cfpaydate", paydate);
        cashflow.set("cfishis", isHis);
        cashflow.set("cfbizrecordid", bizRecordId);
        // Adds exactly one entry row, which holds the fixed and the used rate.
        DynamicObject resetRow = cashflow.getDynamicObjectCollection("entrys").addNew();
        resetRow.set("cffixrate", fixRate);
        resetRow.set("cfuserate", useRate);
        return cashflow;
    }

    /**
     * 资金流量按日期从小到大依次重新编排序号
     * @param cashFlowCol
     */
    protected void reSetCashFlowNo(List<DynamicObject> cashFlowCol){
        // 排序
        cashFlowCol.sort((o1, o2) -> {
            // Sorts by pay date ascending, so every flow needs a cfpaydate. On equal dates the
            // arguments are swapped so historical flows (cfishis true) come first.
            int i1 = o1.getDate("cfpaydate").compareTo(o2.getDate("cfpaydate"));
            if(i1 == 0){
                return Boolean.compare(o2.getBoolean("cfishis"), o1.getBoolean("cfishis"));
            }else {
                return i1;
            }
        });
        // Sorts the caller's list in place and then numbers it: billno is the position plus one,
        // and entries get "i.j", so the third flow's second entry becomes "3.2".
        for(int i = 0; i < cashFlowCol.size(); i++){
            cashFlowCol.get(i).set("billno", i + 1);
            // 分录
            DynamicObjectCollection entrys = cashFlowCol.get(i).getDynamicObjectCollection("entrys");
            for(int j = 0; j < entrys.size(); j++){
                entrys.get(j).set("no", (i + 1) + "." + (j+1));
            }
        }
    }

    /**
     * 生成新的损益单：先复制原损益单所有信息，再处理余额、金额、日期等字段。
     */
    protected DynamicObject genNewPlInfo(DynamicObject tradebill, DynamicObject bill, DynamicObject srcPlInfo
            , DynamicObject bizRecord) {
        // Updates the source P&L row first, so that update is already issued even if numbering
        // below then throws.
        dealSelectedContractRestAmt(tradebill, bill);

        DynamicObject plInfo = TmcDataServiceHelper.newDynamicObject("tbo_plinfo");
        // Takes the number from the "tbo_plinfo" code rule and throws a KDBizException if the rule
        // yields nothing.
        String billNo = CodeRuleServiceHelper.getNumber("tbo_plinfo", plInfo, null);
        if(EmptyUtil.isEmpty(billNo)){
            throw new KDBizException(ResManager.loadKDString("请确认已正确设置损益单据编号规则。",
                    "TradeBillCfgOpService_6", "tmc-tm-business"));
        }
        plInfo.set("billno", billNo);
        // Copies first and then overwrites, so the fields set below replace the copied values.
        PlHelper.copyPlInfo(srcPlInfo, plInfo);
        plInfo.set("bizbillno", bill.get("billno"));
        plInfo.set("bizop", bill.get("operate"));
        plInfo.set("createtime", new Date());
        plInfo.set("modifytime", new Date());
        plInfo.set("srcbizbill", bill.getPkValue());
        plInfo.set("bizrecord", bizRecord.getPkValue());
        plInfo.set("amount", bill.get("bizamt1"));
        plInfo.set("exrate", bill.get("spotrate_dey"));
        // The new row starts with the bill's full amount as both amount and remaining amount.
        plInfo.set("bizrestamt", bill.get("bizamt1"));
        plInfo.set("tradebizdate", bill.get("bizdate"));
        // A date-range bill fills the adjusted delivery start and end; otherwise only the single
        // adjusted delivery date is set.
        if(bill.getBoolean("isdaterange")){
            plInfo.set("adjustdeliverydatestart", bill.get("deydate_start"));
            plInfo.set("adjustdeliverydateend", bill.get("deydate_end"));
        }else{
            plInfo.set("adjustdeliverydate", bill.get("deliverydate"));
        }
        PlHelper.calcPLBuySellAmount(tradebill, plInfo);
        // 复写远期实时汇率
        plInfo.set("forexquote", srcPlInfo.get("forexquote"));
        return plInfo;
    }

    /**
     * 更新原损益单的余额及买卖金额
     */
    private void dealSelectedContractRestAmt(DynamicObject tradebill, DynamicObject bill){
        // The P&L row for this trade bill and business record must exist, because it is
        // dereferenced without a check.
        DynamicObject plInfo = TmcDataServiceHelper.loadSingle("tbo_plinfo",
                "exrate,bizrestamt,buycurrency,buyamount,sellcurrency,sellamount,standardcurrency",
                new QFilter("tradebill", QCP.equals, tradebill.getLong("id"))
                        .and("bizrecord", QCP.equals, bill.getLong("bizrecordid"))
                        .toArray());
        // 部分执行时，更新bizrestamt值
        BigDecimal bizRestAmt = bill.getBigDecimal("restamt1");
        // Partial execution leaves the source row with only the bill's remaining amount, and its
        // buy and sell amounts are recomputed from that before the update.
        plInfo.set("bizrestamt", bizRestAmt);
        PlHelper.calcPLBuySellAmount(tradebill, plInfo);
        SaveServiceHelper.update(new DynamicObject[]{plInfo});
    }

    /**
     * 生成递延或提前子业务记录
     */
    protected DynamicObject genSubBizRecord(DynamicObject tradebill, DynamicObject bill, DynamicObject bizRecord){
        Long bizRecordId = bill.getLong("bizrecordid");
        // Counts existing children of the parent record to give the next sequence number; for
        // example, a parent at lv 1 with 2 children yields lv 2 and seqno 3.
        int count = TmcDataServiceHelper.count("tm_bizrecord",
                new QFilter[]{new QFilter("pid", QCP.equals, bizRecordId)});
        DynamicObject subBizRecord = TmcDataServiceHelper.newDynamicObject("tm_bizrecord");
        subBizRecord.set("id", DBServiceHelper.genGlobalLongId());
        subBizRecord.set("createtime", new Date());
        subBizRecord.set("pid", bizRecordId);
        subBizRecord.set("tradebillid", tradebill.getLong("id"));
        subBizRecord.set("srcbizbill", bill.getLong("id"));
        // A date-range bill uses the range start as bizdate and fills enddate; otherwise the
        // delivery date is the bizdate.
        if(bill.getBoolean("isdaterange")){
            subBizRecord.set("bizdate", bill.getDate("deydate_start"));
            subBizRecord.set("enddate", bill.getDate("deydate_end"));
        }else{
            subBizRecord.set("bizdate", bill.getDate("deliverydate"));
        }
        subBizRecord.set("exrate", bill.getBigDecimal("spotrate_dey"));
        subBizRecord.set("restamt", bill.getBigDecimal("bizamt1"));
        subBizRecord.set("currency", tradebill.get("currency"));
        subBizRecord.set("lv", bizRecord.getInt("lv") + 1);
        subBizRecord.set("seqno", count + 1);
        String desc = null;
        String op = bill.getString("operate");
        // valueOf needs operate to be an exact constant name of BizOperateEnum. Operations outside
        // the defer and maudate variants leave desc null.
        BizOperateEnum operateEnum = BizOperateEnum.valueOf(op);
        if(BizOperateEnum.defer == operateEnum ||
                BizOperateEnum.defer_n == operateEnum || BizOperateEnum.defer_f == operateEnum){
            desc = BizRecordDescEnum.DEFER.getValue();
        }else if(BizOperateEnum.maudate == operateEnum ||
                BizOperateEnum.maudate_n == operateEnum || BizOperateEnum.maudate_f == operateEnum){
            desc = BizRecordDescEnum.EARLY.getValue();
        }
        subBizRecord.set("desc", desc);
        return subBizRecord;
    }
}
