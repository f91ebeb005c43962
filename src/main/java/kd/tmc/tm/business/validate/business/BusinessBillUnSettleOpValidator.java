/*
 * Rejects an un-settle operation on a bill unless its billstatus is the settling status, adding
 * one error per failing bill. getSelector extends the parent's field list so that billstatus and
 * operate are loaded before validate reads them.
 */
package kd.tmc.tm.business.validate.business;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.tm.common.resource.TeBizResource;

/**
 * 反结算 校验
 */
public class BusinessBillUnSettleOpValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("operate");
        return selector;
    }

    public void validate(ExtendedDataEntity[] entities) throws KDBizException {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            String billStatus = bill.getString("billstatus");
            // Only the settling status passes. A null status also fails, because equals is called
            // on the enum value and not on the bill's string.
            if (!TcBillStatusEnum.SETTLE_ING.getValue().equals(billStatus))
                addErrorMessage(data, TeBizResource.checkBusinessUnSettleStatus());
        }
    }
}
