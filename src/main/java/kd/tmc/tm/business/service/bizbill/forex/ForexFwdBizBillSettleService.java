/*
 * Settles a forex forward business bill by routing its operate code to document-generation helpers
 * inherited from the parent settlement service. Delivery goes to bDelivery together with the
 * settlement-setting cache. Close, defer and modify each produce a payment or receipt driven by
 * profit and loss. Expiry branches on the delivery way of the linked trade bill.
 */
package kd.tmc.tm.business.service.bizbill.forex;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.tm.business.service.bizbill.AbstractBizBillSettleService;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;

/**
 * 外汇远期业务（单据）结算业务处理服务
 *
 */
public class ForexFwdBizBillSettleService extends AbstractBizBillSettleService {

    @Override
    public void settle(DynamicObject bizBill, Map<Long, DynamicObject> settlementSettingCache) throws KDException {
        DynamicObject tradeBill = bizBill.getDynamicObject("tradebill");
        String operate = bizBill.getString("operate");
        // The operate string must exactly match an enum constant name, or valueOf throws
        // IllegalArgumentException; a null operate throws NullPointerException.
        BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
        switch (bizOp) {
            case bdelivery: //交割
                bDelivery(settlementSettingCache, bizBill);
                break;
            case flat:  //平仓
            case defer: //展期
            case maudate: // 修改
                genPayOrRecBill_byPl(bizBill);
                break;
            case expiredey: //到期
                // On expiry, a deliverable deal yields either an exchange bill or a paired payment
                // and receipt. A non-deliverable deal settles by profit and loss, and any other
                // delivery way generates nothing.
                String deliveryWay = tradeBill.getString("deliveryway");
                //外汇远期：根据交割方式生产对应的收、付款单 (根据业务规则判定是否生产兑换单据)
                if (DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)) {
                    if (isGenExchangeBill(settlementSettingCache, bizBill)) {//是否生成兑换单据
                        genExchangeBill(bizBill);
                    } else {
                        genPayBill(bizBill, null);
                        genRecBill(bizBill, null);
                    }
                }
                if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)) {
                    genPayOrRecBill_byPl(bizBill);
                }
                break;
            default:
                break;
        }

    }
}
