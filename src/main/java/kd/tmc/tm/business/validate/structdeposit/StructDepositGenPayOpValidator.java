/*
 * Checks a structured deposit before it generates a payment bill. It first checks the purchase
 * settlement conditions and then whether a payment bill was already pushed, both through helpers
 * inherited from AbstractRecOrPayOpValidator. getSelector adds billstatus and isbuysettle so the
 * fields those checks read are loaded.
 */
package kd.tmc.tm.business.validate.structdeposit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.tm.business.validate.trade.AbstractRecOrPayOpValidator;

/**
 * 功能说明：结构性存款生成付款单操作校验器
 *
 **/
public class StructDepositGenPayOpValidator extends AbstractRecOrPayOpValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        // 用于单据状态校验
        sic.add("billstatus");
        sic.add("isbuysettle");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            // 购买结算校验
            validateStructDepositConditionsOfSettle(extendedDataEntity, bill);
            // 重复下推付款单校验
            validateRepeatedPushPayBill(extendedDataEntity, bill.getDataEntityType().getName(), bill.getLong("id"));
        }
    }

}
