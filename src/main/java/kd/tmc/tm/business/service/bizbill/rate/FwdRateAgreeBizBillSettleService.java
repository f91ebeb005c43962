/*
 * Settles forward rate agreement business bills. Only interest payment generates anything, through
 * the inherited genPayOrRecBill_bySettleAmount, and the settlement-setting cache is not consulted
 * here.
 */
package kd.tmc.tm.business.service.bizbill.rate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.tm.business.service.bizbill.AbstractBizBillSettleService;
import kd.tmc.tm.common.enums.BizOperateEnum;

/**
 * 远期利率协议业务流水-结算服务类
 */
public class FwdRateAgreeBizBillSettleService extends AbstractBizBillSettleService {

    @Override
    public void settle(DynamicObject bizBill, Map<Long, DynamicObject> settlementSettingCache) throws KDException {
        //操作类型
        String operate = bizBill.getString("operate");
        // An operate value that is not an enum constant name throws here; rate confirmation and
        // any other valid operation fall to default and generate no bill.
        BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
        switch (bizOp) {
            case interestpay:
                genPayOrRecBill_bySettleAmount(bizBill);
                break;
            default:
                break;
        }
    }
}
