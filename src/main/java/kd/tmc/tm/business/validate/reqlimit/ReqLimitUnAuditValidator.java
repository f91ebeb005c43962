/*
 * Blocks un-auditing a limit bill once part of its limit has been used. validate adds up "useamt"
 * over every entry row of each bill and adds an error when the total is above zero.
 */
package kd.tmc.tm.business.validate.reqlimit;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 外汇交易额度单反审核校验器
 */
public class ReqLimitUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entryentity");
        selector.add("useamt");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {

        for (ExtendedDataEntity data : dataEntities){
            DynamicObject entity = data.getDataEntity();
            DynamicObjectCollection entryentities = entity.getDynamicObjectCollection("entryentity");

            // The reduce starts from ZERO, so a bill with no rows totals 0 and passes. Example:
            // rows of 0 and 50 sum to 50, and the bill is rejected.
            BigDecimal useamt = entryentities.stream().
                    map(e -> e.getBigDecimal("useamt"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

            // Only a strictly positive total counts as used, so a zero or negative sum lets the
            // un-audit go ahead.
            if(EmptyUtil.isNoEmpty(useamt) && useamt.compareTo(BigDecimal.ZERO)>0){
                addErrorMessage(data, ResManager.loadKDString("外汇交易额度单已被交易申请单使用，反审核失败。", "ReqLimitUnAuditValidator_0", "tmc-tm-business", new Object[0]));
            }
        }
    }
}
