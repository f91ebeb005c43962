/*
 * Undoes the effects of an audited lifecycle business bill on its trade bill. biz_common and
 * deferOrMaudate run the same steps: restore cash flows from backup, roll back the business
 * record, delete records spawned by this bill, and remove its profit/loss entry. biz_common then
 * writes back option combination bills, while deferOrMaudate deletes profit/loss and history rows
 * sourced from the bill. dealBizRecord must run before deletePlBizRecord, because it returns the
 * record whose restored remaining amount is copied onto the profit/loss info. Unaudit is refused
 * unless the bill is the last entry of its business record and no record names it as source.
 */
package kd.tmc.tm.business.service.bizbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.helper.CashFlowHelper;
import kd.tmc.tm.common.helper.CombTradeBillWriteBackHelper;
import kd.tmc.tm.common.helper.OptionCombBillWriteBackHelper;
import kd.tmc.tm.common.helper.PlHelper;

/**
 * 业务生命周期 反审核 公共逻辑处理
 */
public abstract class AbstractBizBillUnAuditService implements IBizBillUnAuditService {
    /**
     * 判断是否是最后一条业务记录（是最后一次业务操作），删除生命周期单对应的业务记录对象，更新总交易单上业务留存金额
     */
    protected DynamicObject dealBizRecord(DynamicObject tradebill, DynamicObject bill) {
        // The same message is used for both refusals below.
        String tip = ResManager.loadKDString("当前生命周期单不是最近操作。", "BusinessOpIsNotLast", "tmc-tm-business", new Object[0]);
        Long bizRecordId = bill.getLong("bizrecordid");
        // The last row of entryentity identifies the most recent operation on this record.
        DynamicObject bizRecord = TmcDataServiceHelper.loadSingle(bizRecordId, "tm_bizrecord");
        DynamicObjectCollection entry = bizRecord.getDynamicObjectCollection("entryentity");
        // 是最后一次有效操作（判断以业务生命周期对象是否是bizrecord中生命周期单最后一个的id，如果是，接着往下判断）
        if (entry.get(entry.size() - 1).getLong("bizbillid") != bill.getLong("id")) {
            throw new KDBizException(tip);
        }
        // 下查可能生成的下级 生命周期单（srcbizbill=bill） 如果有，就不允许反审核（进行新业务操作）
        QFilter filter_sub = new QFilter("srcbizbill", "=", bill.getLong("id"));
        // Any business record whose srcbizbill is this bill and which has entries means a later
        // operation was built on it, so unaudit is refused.
        DynamicObject subBizRecord = TmcDataServiceHelper.loadSingle("tm_bizrecord", "entryentity.bizop", new QFilter[]{filter_sub});
        if (EmptyUtil.isNoEmpty(subBizRecord) && subBizRecord.getDynamicObjectCollection("entryentity").size() > 0) {
            throw new KDBizException(tip);
        }
        // tradebill 的 bizrestamt = 所有业务记录的restamt求和（不含本生命周期单生成的业务记录）
        // 操作名含 _n 或 _f 时按近端、远端分别汇总

        boolean isSwapOp = false;
        String operate = bill.getString("operate");
        // indexOf > 0 requires "_n" or "_f" after the first character. "defer_n" counts as a swap
        // operation, but a name starting with "_n" does not.
        if (operate.indexOf("_n") > 0 || operate.indexOf("_f") > 0) {
            isSwapOp = true;
        }
        if (isSwapOp) {
            // Adds the last entry's amount back: restamt 300 with a last amount of 200 becomes
            // 500.
            BigDecimal restAmt = entry.get(entry.size() - 1).getBigDecimal("amount").add(bizRecord.getBigDecimal("restamt"));
            bizRecord.set("restamt", restAmt);
            tradebill.set("bizop", getLastOp(tradebill, bill));// 更新总交易单上的上次操作op
            QFilter filter = new QFilter("tradebillid", "=", tradebill.getLong("id"));
            // The database still holds the old restamt for bizRecord because it is saved only at
            // the end. The loop therefore substitutes restAmt when it meets that record's id.
            DynamicObject[] bizRecords = TmcDataServiceHelper.load("tm_bizrecord", "restamt,swapdir,srcbizbill", new QFilter[]{filter});
            BigDecimal amtNear = BigDecimal.ZERO;
            BigDecimal amtFar = BigDecimal.ZERO;
            // Records spawned by this bill are skipped because they are deleted later. For
            // example, isnear records with 500 (current, restored) and 100 give bizrestamt 600. A
            // swapdir that is neither isnear nor isfar adds nothing.
            for (DynamicObject oneRecord : bizRecords) {
                // 跳过本生命周期单生成的业务记录
                if (oneRecord.getLong("srcbizbill") != bill.getLong("id")) {
                    if (oneRecord.getLong("id") == bizRecord.getLong("id")) {
                        // 当前业务记录使用回滚后的剩余金额
                        if ("isnear".equals(oneRecord.getString("swapdir"))) {
                            amtNear = amtNear.add(restAmt);
                        }
                        if ("isfar".equals(oneRecord.getString("swapdir"))) {
                            amtFar = amtFar.add(restAmt);
                        }
                    } else {
                        // 其他业务记录直接累加其剩余金额
                        if ("isnear".equals(oneRecord.getString("swapdir"))) {
                            amtNear = amtNear.add(oneRecord.getBigDecimal("restamt"));
                        }
                        if ("isfar".equals(oneRecord.getString("swapdir"))) {
                            amtFar = amtFar.add(oneRecord.getBigDecimal("restamt"));
                        }
                    }
                }
            }
            tradebill.set("bizrestamt", amtNear);
            tradebill.set("farbizrestamt", amtFar);
            // With a remaining amount restored, a finished trade bill goes back to surviving.
            if (TcBillStatusEnum.FINISH.getValue().equals(tradebill.getString("billstatus"))) {
                tradebill.set("billstatus", TcBillStatusEnum.SURVIVAL.getValue());//交易单的状态从终止到存续
            }
            SaveServiceHelper.save(new DynamicObject[]{tradebill});
            // Runs whenever the status is surviving after the save, including when it already was.
            if (tradebill.getString("billstatus").equals(TcBillStatusEnum.SURVIVAL.getValue())) {
                CombTradeBillWriteBackHelper.survivalWriteBack(new DynamicObject[]{tradebill});
            }
            // 移除bizrecord的entryentity 交易表体 的最后一条记录
            entry.remove(entry.size() - 1);
        } else {
            BigDecimal restAmt = entry.get(entry.size() - 1).getBigDecimal("amount").add(bizRecord.getBigDecimal("restamt"));
            bizRecord.set("restamt", restAmt);// 恢复业务记录的剩余金额
            tradebill.set("bizop", getLastOp(tradebill, bill));// 更新总交易单上的上次操作op
            //总单剩余金额的回滚
            BigDecimal amt = BigDecimal.ZERO;
            QFilter filter = new QFilter("tradebillid", "=", tradebill.getLong("id"));
            // Same summing as the swap branch, without splitting by direction.
            DynamicObject[] bizRecords = TmcDataServiceHelper.load("tm_bizrecord", "restamt,srcbizbill", new QFilter[]{filter});
            //循环判断bizrecord中每条业务操作的结果，累计金额，更新tradebill上的bizrestamt
            for (DynamicObject oneRecord : bizRecords) {
                // 跳过本生命周期单生成的业务记录
                if (oneRecord.getLong("srcbizbill") != bill.getLong("id")) {
                    if (oneRecord.getLong("id") == bizRecord.getLong("id")) {
                        amt = amt.add(restAmt);
                    } else {
                        amt = amt.add(oneRecord.getBigDecimal("restamt"));
                    }
                }
            }
            tradebill.set("bizrestamt", amt);
            if (TcBillStatusEnum.FINISH.getValue().equals(tradebill.getString("billstatus"))) {
                tradebill.set("billstatus", TcBillStatusEnum.SURVIVAL.getValue());//交易单的状态从终止到存续
            }
            SaveServiceHelper.save(new DynamicObject[]{tradebill});
            if (tradebill.getString("billstatus").equals(TcBillStatusEnum.SURVIVAL.getValue())) {
                CombTradeBillWriteBackHelper.survivalWriteBack(new DynamicObject[]{tradebill});
            }
            // 移除bizrecord的entryentity 交易表体 的最后一条记录
            entry.remove(entry.size() - 1);
        }
        // Persists the restored restamt and the removed entry after the trade bill has been saved.
        SaveServiceHelper.save(new DynamicObject[]{bizRecord});
        return bizRecord;
    }

    /**
     * 获取交易单上最新操作（已审核且不是本生命周期单的最近一次操作）
     */
    protected String getLastOp(DynamicObject tradebill, DynamicObject bill) {
        // Audited business bills of the trade bill, newest audit first. The bill being unaudited
        // is skipped, and null is returned when no other audited bill exists.
        QFilter filter = new QFilter("tradebill", "=", tradebill.getLong("id"));
        QFilter filter_status = new QFilter("billstatus", "=", TcBillStatusEnum.AUDIT.getValue());
        DynamicObject[] bizBills = TmcDataServiceHelper.load("tm_businessbill", "id,operate",
                new QFilter[]{filter, filter_status}, "auditdate desc");
        for (DynamicObject bizBill : bizBills) {
            if (bizBill.getLong("id") != bill.getLong("id")) {
                return bizBill.getString("operate");
            }
        }
        return null;
    }

    // 反审核公共处理：回滚现金流、业务记录、损益并回写组合单
    protected void biz_common(DynamicObject tradebill, DynamicObject bill) {
        // 回写现金流量表的数据
        dealCashFlow(tradebill, bill);
        // 回滚业务记录
        DynamicObject bizRecord = dealBizRecord(tradebill, bill);
        // 删除相关的bizrecord
        QFilter filter = new QFilter("srcbizbill", "=", bill.getLong("id"));
        // These spawned records were already left out of the trade bill sums in dealBizRecord.
        DeleteServiceHelper.delete("tm_bizrecord", new QFilter[]{filter});
        // 删除记入损益单 TBO_PLINFO当中关联的数据
        deletePlBizRecord(tradebill, bill, bizRecord);
        // 回写组合单
        OptionCombBillWriteBackHelper.survivalWriteBack(new DynamicObject[]{tradebill});
    }

    // 反审核回写现金流量表的数据
    protected void dealCashFlow(DynamicObject tradebill, DynamicObject bill) {
        // Live cash flows are selected by trade bill only, while backups are selected by trade
        // bill and this bill. Every live row of the trade bill is deleted and replaced by the
        // returned backups; if none are returned, the trade bill is left with no cash flow rows.
        QFilter filter = new QFilter("billid", "=", tradebill.getPkValue());
        QFilter filter_bak = new QFilter("cfbizbillid", "=", bill.getPkValue());
        // 取回备份的现金流
        DynamicObject[] cashflow = CashFlowHelper.returnCashFlow(new QFilter[]{filter, filter_bak});
        //删除正式，生效记录
        DeleteServiceHelper.delete("tm_cashflow", new QFilter[]{filter});
        //保存回滚记录
        SaveServiceHelper.save(cashflow);
        //删除备份记录
        DeleteServiceHelper.delete("tm_cashflow_bak", new QFilter[]{filter, filter_bak});
    }

    // 反审核删除损益单中关联本生命周期单的记录
    protected void deletePlBizRecord(DynamicObject tradebill, DynamicObject bill, DynamicObject bizRecord) {
        Long bizRecordId = bill.getLong("bizrecordid");
        // 回滚记入损益
        QFilter filter = new QFilter("tradebill", "=", tradebill.getLong("id"));
        //根据交易单和业务单来找到自己
        QFilter filter_bizrecord = new QFilter("bizrecord", "=", bizRecordId);
        // Profit/loss info matched by trade bill and the bill's business record. When none exists,
        // nothing is changed.
        DynamicObject plInfo = TmcDataServiceHelper.loadSingle("tbo_plinfo", "entrys.seq,entrys.bizdate,entrys.settledate,entrys.biztype,entrys.plamt,entrys.pllocalamt,entrys.bizbillid,billno,tradebill,org,tradetype,type,localcurrency,plamt_sum,pllocalamt_sum,floatplamt,floatpllocalamt,forfloatplamt,forfloatpllocalamt,referexrate,forreferexrate,plcurrency,plcurrency_s,updatedate,forexquote,fxquotetype,fxquote_local,exrate_local,floatplamt,floatpllocalamt,voucher_pl,act_floatplamt,bizrestamt,exrate,buycurrency,buyamount,sellamount,standardcurrency", new QFilter[]{filter, filter_bizrecord});
        if (EmptyUtil.isNoEmpty(plInfo)) {
            plInfo.set("bizrestamt", bizRecord.getBigDecimal("restamt"));// 同步业务记录的剩余金额
            // Called after bizrestamt holds the restored remaining amount.
            PlHelper.calcPLBuySellAmount(tradebill, plInfo);
            DynamicObjectCollection entrys = plInfo.getDynamicObjectCollection("entrys");
            BigDecimal pllocalamt_sum = plInfo.getBigDecimal("pllocalamt_sum");
            // 删除关联的损益汇总数据累计金额，更新汇总总金额
            for (DynamicObject one : entrys) {
                Long bizbillid = one.getLong("bizbillid");
                Long id = bill.getLong("id");//生命周期单的主键
                // 扣减该条损益并移除
                if (bizbillid.longValue() == id.longValue()) {
                    pllocalamt_sum = pllocalamt_sum.subtract(one.getBigDecimal("pllocalamt"));
                    entrys.remove(one);
                    break;
                }
            }
            plInfo.set("pllocalamt_sum", pllocalamt_sum);

            // 外汇远期、外汇掉期、外汇期权清零浮动盈亏
            DynamicObject protectType = tradebill.getDynamicObject("protecttype");
            // Forward, swap and option forex trades have four float and voucher fields cleared;
            // the SWAP type below clears only the two float amounts.
            if (ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))
                    || ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))
                    || ProductTypeEnum.FOREXOPTION.getId().equals(protectType.getString("id"))) {
                plInfo.set("floatplamt", BigDecimal.ZERO);
                plInfo.set("floatpllocalamt", BigDecimal.ZERO);
                plInfo.set("voucher_pl", BigDecimal.ZERO);
                plInfo.set("act_floatplamt", BigDecimal.ZERO);
            }
            if (ProductTypeEnum.SWAP.getId().equals(protectType.getString("id"))) {
                plInfo.set("floatplamt", BigDecimal.ZERO);
                plInfo.set("floatpllocalamt", BigDecimal.ZERO);
            }

            SaveServiceHelper.save(new DynamicObject[]{plInfo});
        }
    }

    /**
     * 原子操作反审核  到期交割 展期
     */
    protected void deferOrMaudate(DynamicObject tradebill, DynamicObject bill) {
        // 回写现金流量表的数据
        dealCashFlow(tradebill, bill);
        // 回滚业务记录
        DynamicObject bizRecord = dealBizRecord(tradebill, bill);
        // 删除相关的bizrecord
        QFilter filter = new QFilter("srcbizbill", "=", bill.getLong("id"));
        // The srcbizbill filter is reused below to delete profit/loss and history rows produced by
        // this bill.
        DeleteServiceHelper.delete("tm_bizrecord", new QFilter[]{filter});
        // 回滚记入损益
        deletePlBizRecord(tradebill, bill, bizRecord);
        // 删除本业务产生的 浮动盈亏数据
        DeleteServiceHelper.delete("tbo_plinfo", new QFilter[]{filter});
        DeleteServiceHelper.delete("tbo_plinfo_history", new QFilter[]{filter});
    }
}
