/*
 * Produces settlement output for structured deposit business bills. Only the pay operation
 * generates a receipt bill through genRecBill, with a null second argument. The settlement setting
 * cache is not used, and any other operation does nothing.
 */
package kd.tmc.tm.business.service.bizbill.other;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.tm.business.service.bizbill.AbstractBizBillSettleService;
import kd.tmc.tm.common.enums.BizOperateEnum;

/**
 * <p>结构性存款 的业务单据结算服务</p>
 */
public class StructDepositBizBillSettleService extends AbstractBizBillSettleService {

    @Override
    public void settle(DynamicObject bizBill, Map<Long, DynamicObject> settlementSettingCache) throws KDException {

        String operate = bizBill.getString("operate");
        // An operate value not matching a BizOperateEnum constant name makes valueOf throw.
        BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
        switch (bizOp) {
            case pay:
                this.genRecBill(bizBill, null);
                break;
            default:
                break;
        }
    }
}
