/*
 * Generates settlement bills for an audited forex option business bill, choosing the kind by
 * operation and trade settings. Exercise of a deliverable trade yields an exchange bill when the
 * org's settlement setting has a business-bill exercise entry set to exchange bill; otherwise it
 * yields a payment and a receipt bill. Non-deliverable exercise settles by settle amount.
 * Close-out yields a receipt for buy trades and a payment otherwise. Give-up and any other
 * operation yield nothing.
 */
package kd.tmc.tm.business.service.bizbill.forex;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.tm.business.service.bizbill.AbstractBizBillSettleService;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.SettleSettingEnum;
import kd.tmc.tm.common.enums.SettleSettingModuleEnum;
import kd.tmc.tm.common.enums.SettleSettingOpEnum;

/**
 * TM外汇期权业务操作单据结算服务类
 * */
public class ForexOptionsBizBillSettleService extends AbstractBizBillSettleService {

    @Override
    public void settle(DynamicObject bizBill, Map<Long, DynamicObject> settlementSettingCache) throws KDException {
        DynamicObject tradeBill = bizBill.getDynamicObject("tradebill");
        String operate = bizBill.getString("operate");
        // valueOf throws when operate is null or not a BizOperateEnum constant name.
        BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
        switch (bizOp) {
            case exercise:
                String deliveryWay = tradeBill.getString("deliveryway");
                if (DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)) {
                    //是否生成轧差单
                    boolean isGenExchangeBill = false;
                    // The setting is looked up through the shared cache by the business bill's org
                    // id.
                    DynamicObject settleSetBill = querySettlementSetting(settlementSettingCache, bizBill.getDynamicObject("org").getLong("id"));
                    if (settleSetBill != null) {
                        // findAny returns an arbitrary entry when several match. With no setting
                        // or no matching entry, isGenExchangeBill stays false and separate payment
                        // and receipt bills are made.
                        Optional<DynamicObject> settleSetOptional = settleSetBill.getDynamicObjectCollection("forexsetting").stream()
                                .filter(o -> SettleSettingModuleEnum.BIZBILL.getValue().equals(o.get("forex_module")) && SettleSettingOpEnum.EXERCISE.getValue().equals(o.get("forex_op"))).findAny();
                        if (settleSetOptional.isPresent() && SettleSettingEnum.EXCHANGE_BILL.getValue().equals(settleSetOptional.get().getString("forex_setting"))) {
                            isGenExchangeBill = true;
                        }
                    }
                    if (isGenExchangeBill) {
                        genExchangeBill(bizBill);
                    } else {
                        genPayBill(bizBill, null);
                        genRecBill(bizBill, null);
                    }
                } else {
                    genPayOrRecBill_bySettleAmount(bizBill);
                }
                break;
            case flat:
                // Any trade direction other than buy, including null, leads to a payment bill.
                if (TradeDirectionEnum.buy.getValue().equals(tradeBill.getString("tradedirect"))) {
                    genRecBill(bizBill, null);
                } else {
                    genPayBill(bizBill, null);
                }
                break;
            default:
                break;
        }
    }

}
