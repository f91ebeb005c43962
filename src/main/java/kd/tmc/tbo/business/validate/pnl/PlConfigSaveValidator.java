/*
 * Checks each configuration's entry rows and rejects the configuration when any row whose business
 * type is localcurrency or ffexrate has no forex quote source. Only the entry collection is added
 * to the parent's selector.
 */
package kd.tmc.tbo.business.validate.pnl;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 估值配置保存校验器
 */
public class PlConfigSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entryentity");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject config = dataEntity.getDataEntity();
            DynamicObjectCollection entryEntity = config.getDynamicObjectCollection("entryentity");
            // A configuration without entry rows is accepted with no further checks.
            if (EmptyUtil.isNoEmpty(entryEntity)){
                List<DynamicObject> collect = entryEntity.stream().filter(s ->
                        //业务类型为 localcurrency 或 ffexrate 时，要填写报价来源。
                       (("localcurrency".equals(s.getString("biztype")) && EmptyUtil.isEmpty(s.getDynamicObject("forexquote"))))
                    || (("ffexrate".equals(s.getString("biztype")) && EmptyUtil.isEmpty(s.getDynamicObject("forexquote"))))

                ).collect(Collectors.toList());
                // The offending rows are collected, but only their presence matters: three bad
                // rows still give one message, and the message names no row.
                if (EmptyUtil.isNoEmpty(collect)){
                    addErrorMessage(dataEntity,ResManager.loadKDString("请填写\"报价来源\"。", "PlConfigSaveValidator_0", "tmc-tm-business", new Object[0]));
                }
            }
        }
    }
}
