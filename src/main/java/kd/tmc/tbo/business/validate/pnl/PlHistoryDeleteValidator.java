/*
 * Rejects each history record whose provision flag is set. Only that flag is added to the parent's
 * selector.
 */
package kd.tmc.tbo.business.validate.pnl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 估值历史删除校验器
 * 当日期已发生过损益计提，则不允许删除。
 */
public class PlHistoryDeleteValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("provision");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for(ExtendedDataEntity data : dataEntities){
            DynamicObject dataEntity = data.getDataEntity();
            // The message covers update, change and delete, so the same text fits whichever
            // operation this validator is attached to.
            if (dataEntity.getBoolean("provision")){
                addErrorMessage(data,ResManager.loadKDString("该日期已发生损益计提，不允许更新、修改或删除。", "PlHistoryDeleteValidator_0", "tmc-tm-business", new Object[0]));
            }
        }
    }
}
