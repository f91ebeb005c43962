/*
 * Lets a bill be written off only when it is a provision bill, is audited and is not yet written
 * off. The selector adds the three fields that this check reads.
 */
package kd.tmc.tbo.business.validate.plprovision;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.tbo.common.enums.PlProvisionTypeEnum;
import kd.tmc.tbo.common.enums.WriteOffStatusEnum;

/**
 * 损益计提，冲销校验器
 *
 */
public class PlProvisionWriteOffValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("writeoffstatus");
        selector.add("billstatus");
        selector.add("type");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for(ExtendedDataEntity data : dataEntities){
            DynamicObject dataEntity = data.getDataEntity();
            // Any one failed condition is enough, and every failure gives the same message. For
            // example, an audited provision bill whose write-off status is already written off
            // still fails the second test and is rejected.
            if (!PlProvisionTypeEnum.PROVISION.getValue().equals(dataEntity.getString("type"))
                    ||!WriteOffStatusEnum.UNWRITEOFF.getValue().equals(dataEntity.getString("writeoffstatus"))
                    || !BillStatusEnum.AUDIT.getValue().equals(dataEntity.getString("billstatus"))){
                //已审核且未冲销的计提单据允许冲销。
                addErrorMessage(data,ResManager.loadKDString("已审核且未冲销的计提单据允许冲销。", "PlProvisionWriteOffValidator_0", "tmc-tm-business", new Object[0]));
            }
        }
    }
}
