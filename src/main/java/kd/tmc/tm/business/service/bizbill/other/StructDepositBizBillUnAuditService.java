/*
 * Reverses the audit of structured deposit business bills, dispatching on operate to rateCfg or
 * pay. Both first call the inherited dealCashFlow and then restore the ledger and the trade bill.
 * Reversing a rate confirmation clears the ledger rate and every ledger entry and resets the trade
 * bill's bizop to null. Reversing a settlement restores the remaining principal to the trade
 * amount and drops the ledger's pay rows. It also empties the exposure entries and local total,
 * returns the trade bill to surviving with bizop ratecfg, and writes survival back to combination
 * data.
 */
package kd.tmc.tm.business.service.bizbill.other;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.tm.business.service.bizbill.AbstractBizBillUnAuditService;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.helper.CombTradeBillWriteBackHelper;

/**
 * <p>structdeposit 结构性存款 的业务单据反审核服务类</p>
 */
public class StructDepositBizBillUnAuditService extends AbstractBizBillUnAuditService {

    @Override
    public void unAudit(DynamicObject tradeBill, DynamicObject bill) {
        String operate = bill.getString("operate");
        BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
        switch (bizOp) {
            case ratecfg:
                this.rateCfg(tradeBill, bill);
                break;
            case pay:
                this.pay(tradeBill, bill);
                break;
            default:
                break;
        }

    }

    /**
     * 反利率确认单据：
     * 1、处理现金流
     * 2、台账中的利率、经办日期、分录信息恢复默认清空
     * 3、交易单中业务操作小分类恢复默认
     */
    private void rateCfg(DynamicObject sourceTradeBill, DynamicObject bill) {
        // 1 反利率确认单据的处理现金流
        dealCashFlow(sourceTradeBill, bill);

        // 2-3 恢复台账数据和交易单数据
        QFilter filterBizRecord = new QFilter("tradebillid", "=", sourceTradeBill.getPkValue());
        DynamicObject bizRecord = BusinessDataServiceHelper.loadSingle("tm_bizrecord", "id,exrate,bizdate,entryentity.seq,entryentity.bizop,entryentity.opdate", new QFilter[]{filterBizRecord});
        // The confirmed rate and business date revert; the date goes back to the trade bill's
        // settledate, matching the no-redeem-day case of the audit.
        bizRecord.set("exrate", null);
        // 经办日期恢复为交易单的 settledate
        bizRecord.set("bizdate", sourceTradeBill.get("settledate"));
        DynamicObjectCollection entryEntity = bizRecord.getDynamicObjectCollection("entryentity");
        // Every ledger row is removed, not only the one the rate confirmation appended.
        entryEntity.clear();
        SaveServiceHelper.save(new DynamicObject[]{bizRecord});

        sourceTradeBill.set("bizop", null);
        SaveServiceHelper.save(new DynamicObject[]{sourceTradeBill});
    }


    /**
     * 反结算单据
     * <p>1、处理现金流
     * 2、台账中恢复剩余本金，删除结算分录
     * 3、清空敞口信息分录
     * 4、交易单中业务操作小分类、剩余本金、交易状态恢复
     * <p/>
     */
    private void pay(DynamicObject sourceTradeBill, DynamicObject bill) {

        // 1 处理现金流
        this.dealCashFlow(sourceTradeBill, bill);

        // 2.恢复台账，删除结算分录
        QFilter filter = new QFilter("tradebillid", "=", sourceTradeBill.getPkValue());
        DynamicObject bizRecord = BusinessDataServiceHelper.loadSingle("tm_bizrecord", "id,restamt,entryentity,entryentity.bizop", new QFilter[]{filter});
        // Remaining principal goes back to the full trade amount, undoing the zero set at
        // settlement.
        bizRecord.set("restamt", sourceTradeBill.get("amount"));
        DynamicObjectCollection entryEntity = bizRecord.getDynamicObjectCollection("entryentity");
        // Drops every ledger row whose bizop is the literal "pay", keeping the other rows.
        entryEntity.removeIf(row -> "pay".equals(row.get("bizop")));
        SaveServiceHelper.save(new DynamicObject[]{bizRecord});

        // 3.更新敞口信息-对应分录置空
        QFilter filterPlInfo = new QFilter("tradebill", "=", sourceTradeBill.getPkValue());
        DynamicObject plInfo = BusinessDataServiceHelper.loadSingle("tbo_plinfo", "id,floatplamt,floatpllocalamt,plamt_sum,pllocalamt_sum,entrys", new QFilter[]{filterPlInfo});
        DynamicObjectCollection entrys = plInfo.getDynamicObjectCollection("entrys");
        // 整行删除 父单据的地方本币金额字段也删除
        entrys.clear();
        // All exposure rows and the local total are cleared, not only the row added by this
        // settlement.
        plInfo.set("pllocalamt_sum", null);
        SaveServiceHelper.save(new DynamicObject[]{plInfo});

        // 4.更新交易单 
        sourceTradeBill.set("bizop", BizOperateEnum.ratecfg.getValue());
        sourceTradeBill.set("bizrestamt", sourceTradeBill.get("amount"));
        sourceTradeBill.set("billstatus", TcBillStatusEnum.SURVIVAL.getValue());
        SaveServiceHelper.save(new DynamicObject[]{sourceTradeBill});

        // 交易单恢复存续后，回写组合数据的存续状态
        if (sourceTradeBill.getString("billstatus").equals(TcBillStatusEnum.SURVIVAL.getValue())) {
            CombTradeBillWriteBackHelper.survivalWriteBack(new DynamicObject[]{sourceTradeBill});
        }
    }

}
