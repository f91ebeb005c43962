/*
 * Allows undoing a write-off only on bills whose type is the red write-off type and adds one error
 * to every other bill.
 */
package kd.tmc.tbo.business.validate.plprovision;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.tbo.common.enums.PlProvisionTypeEnum;

/**
 * 反冲销校验器
 *
 */
public class PlProvisionUnWriteOffValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("type");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for(ExtendedDataEntity data : dataEntities){
            DynamicObject dataEntity = data.getDataEntity();
            // The enum value is the receiver of equals, so a blank or missing type just fails the
            // match and is rejected instead of throwing.
            if (!PlProvisionTypeEnum.WRITEOFF.getValue().equals(dataEntity.getString("type"))){
                //操作类型为红字冲销的单据才允许反冲销。
                addErrorMessage(data,ResManager.loadKDString("操作类型为红字冲销的单据才允许反冲销。", "PlProvisionUnWriteOffValidator_0", "tmc-tm-business", new Object[0]));
            }
        }
    }
}
