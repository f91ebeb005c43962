/*
 * Blocks each bill whose provision currency or total provision amount is empty, as judged by
 * EmptyUtil. getSelector adds exactly the two fields that validate reads to the parent's field
 * list. validate then attaches one error per missing field to the bill, so a bill missing both
 * gets two messages.
 */
package kd.tmc.tbo.business.validate.plprovision;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 损益计提，保存校验器
 *
 */
public class PlProvisionSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("totalprovisionamt");
        selector.add("plprovisioncurrency");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject data = dataEntity.getDataEntity();
            // The message template takes the field's display name in the current locale from the
            // entity metadata, so the text follows the field's label rather than its key.
            if (EmptyUtil.isEmpty(data.get("plprovisioncurrency"))){
                addErrorMessage(dataEntity, ResManager.loadKDString("“%s”不能为空。",
                        "PlProvisionSaveValidator_0", "tmc-tm-business",
                        dataEntity.getDataEntity().getDataEntityType().getProperties().get("plprovisioncurrency")
                                .getDisplayName().getLocaleValue()));
            }
            if (EmptyUtil.isEmpty(data.get("totalprovisionamt"))){
                addErrorMessage(dataEntity, ResManager.loadKDString("“%s”不能为空。",
                        "PlProvisionSaveValidator_0", "tmc-tm-business",
                        dataEntity.getDataEntity().getDataEntityType().getProperties().get("totalprovisionamt")
                                .getDisplayName().getLocaleValue()));
            }
        }
    }
}
