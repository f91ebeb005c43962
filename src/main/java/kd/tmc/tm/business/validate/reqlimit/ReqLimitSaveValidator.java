/*
 * Rejects saving a limit bill whose bill number is empty: getSelector asks the base class to also
 * load "billno", and validate reads it from each entity in the batch.
 */
package kd.tmc.tm.business.validate.reqlimit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 外汇交易额度保存校验器
 */
public class ReqLimitSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // "billno" is added to the base field list so the value is loaded before validate reads
        // it.
        List<String> selector = super.getSelector();
        selector.add("billno");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] entities) throws KDBizException {
        for (ExtendedDataEntity data: entities) {
            DynamicObject entity = data.getDataEntity();
            String limitNo = entity.getString("billno");
            // An empty number adds an error only to this entity, and the loop goes on, so every
            // bill in the batch is checked.
            if(EmptyUtil.isEmpty(limitNo)){
                addErrorMessage(data, ResManager.loadKDString("申请单号不能为空。","ReqNoteLimitSaveValidator_0", "tmc-tm-business", new Object[0]));
            }
        }
    }
}
