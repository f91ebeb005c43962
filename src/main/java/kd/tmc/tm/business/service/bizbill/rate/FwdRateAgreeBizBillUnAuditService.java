/*
 * Reverses the audit effects of forward rate agreement business bills. Both operations first
 * restore cash flows through the inherited dealCashFlow, then reset the business record's
 * remaining amount to the trade amount and drop its rows for that operation. Rate confirmation
 * also clears the trade's bizop. Interest payment also empties the interest processing history and
 * returns the trade to survival status with its full remaining amount, so a settlement can be
 * entered again.
 */
package kd.tmc.tm.business.service.bizbill.rate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.tm.business.service.bizbill.AbstractBizBillUnAuditService;
import kd.tmc.tm.common.enums.BizOperateEnum;

/**
 * 远期利率协议业务流水-反审核服务
 */
public class FwdRateAgreeBizBillUnAuditService extends AbstractBizBillUnAuditService {

    @Override
    public void unAudit(DynamicObject tradeBill, DynamicObject bill) {
        //操作类型
        String operate = bill.getString("operate");
        BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
        switch (bizOp) {
            case ratecfg:
                rateCfg(tradeBill, bill);
                break;
            case interestpay:
                interestPay(tradeBill, bill);
                break;
            default:
                break;
        }

    }

    /**
     * 反审核时还原利率确认信息、业务信息、现金流
     *
     * @param tradebill
     * @param bill
     */
    private void rateCfg(DynamicObject tradebill, DynamicObject bill) {
        //还原现金流
        dealCashFlow(tradebill, bill);

        // 还原业务信息
        QFilter filter = new QFilter("tradebillid", "=", tradebill.getPkValue());
        // The business record is found through the trade id, not through the bizrecordid that
        // audit used.
        DynamicObject bizRecord = BusinessDataServiceHelper.loadSingle("tm_bizrecord", "id,restamt,entryentity,entryentity.bizop", new QFilter[]{filter});
        bizRecord.set("restamt", tradebill.get("amount"));//剩余金额
        // 更新业务流水表体分录
        DynamicObjectCollection entryEntity = (DynamicObjectCollection) bizRecord.get("entryentity");
        // Every rate confirmation row on the record is removed, not only the one that points to
        // this bill.
        entryEntity.removeIf(row -> BizOperateEnum.ratecfg.getValue().equals(row.get("bizop")));
        SaveServiceHelper.save(new DynamicObject[]{bizRecord});

        // 清空源单业务轨迹
        tradebill.set("bizop", null);
        SaveServiceHelper.save(new DynamicObject[]{tradebill});
    }

    private void interestPay(DynamicObject tradebill, DynamicObject bill) {
        //还原现金流
        dealCashFlow(tradebill, bill);
        //调整业务流水信息
        QFilter filter = new QFilter("tradebillid", "=", tradebill.getPkValue());
        DynamicObject bizRecord = BusinessDataServiceHelper.loadSingle("tm_bizrecord", "id,restamt,entryentity,entryentity.bizop", new QFilter[]{filter});
        bizRecord.set("restamt", tradebill.get("amount"));//剩余金额
        DynamicObjectCollection entryEntity = (DynamicObjectCollection) bizRecord.get("entryentity");
        // Every interest payment row is removed, regardless of which bill added it.
        entryEntity.removeIf(row -> BizOperateEnum.interestpay.getValue().equals(row.get("bizop")));
        SaveServiceHelper.save(new DynamicObject[]{bizRecord});
        //调整利息处理历史信息
        QFilter filterPlInfo = new QFilter("tradebill", "=", tradebill.getPkValue());
        DynamicObject plInfo = BusinessDataServiceHelper.loadSingle("tbo_plinfo", "id,floatplamt,floatpllocalamt,plamt_sum,pllocalamt_sum,entrys", new QFilter[]{filterPlInfo});
        DynamicObjectCollection entrys = (DynamicObjectCollection) plInfo.get("entrys");
        // All history entries are removed, and the header sums are zeroed to match an empty table.
        entrys.clear();//清空表体分录
        plInfo.set("floatplamt", BigDecimal.ZERO);//本金浮动盈亏
        plInfo.set("floatpllocalamt", BigDecimal.ZERO);//本位币浮动盈亏
        plInfo.set("pllocalamt_sum", BigDecimal.ZERO);//本位币金额合计
        SaveServiceHelper.save(new DynamicObject[]{plInfo});

        //更新源单交易信息
        tradebill.set("bizop", BizOperateEnum.ratecfg.getValue());
        tradebill.set("bizrestamt", tradebill.get("amount"));//剩余金额
        tradebill.set("billstatus", TcBillStatusEnum.SURVIVAL.getValue());//单据状态
        SaveServiceHelper.save(new DynamicObject[]{tradebill});
    }

}
