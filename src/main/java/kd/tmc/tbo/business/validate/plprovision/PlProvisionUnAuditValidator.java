/*
 * Refuses to reverse the audit of a provision bill when the bill is itself of the red write-off
 * type or when its write-off status is already written off. Only the type and write-off status
 * fields are added to the parent's selector, since those are the only fields validate reads.
 */
package kd.tmc.tbo.business.validate.plprovision;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.tbo.common.enums.PlProvisionTypeEnum;
import kd.tmc.tbo.common.enums.WriteOffStatusEnum;

/**
 * 损益计提，反审核校验器
 *
 */
public class PlProvisionUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("writeoffstatus");
        selector.add("type");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for(ExtendedDataEntity data : dataEntities){
            DynamicObject dataEntity = data.getDataEntity();
            // The checks are exclusive: a write-off bill gets only the first message even if its
            // write-off status also matches, so each bill gets at most one error.
            if (PlProvisionTypeEnum.WRITEOFF.getValue().equals(dataEntity.getString("type"))){
                //操作类型为红字冲销的单据，不允许反审核
                addErrorMessage(data,ResManager.loadKDString("操作类型为红字冲销的单据不允许反审核。", "PlProvisionUnAuditValidator_0", "tmc-tm-business", new Object[0]));
            }else if (WriteOffStatusEnum.WRITTENOFF.getValue().equals(dataEntity.getString("writeoffstatus"))){
                //已冲销或已生成凭证的计提单，不允许反审核
                addErrorMessage(data,ResManager.loadKDString("已冲销或已生成凭证的计提单不允许反审核。", "PlProvisionUnAuditValidator_1", "tmc-tm-business", new Object[0]));
            }
        }
    }
}
