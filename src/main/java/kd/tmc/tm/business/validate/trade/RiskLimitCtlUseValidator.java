/*
 * Validator for linking a limit-controlled trade bill for use. getSelector returns the inherited
 * field list unchanged, and validate loops over the entities without reading them, so it adds no
 * error messages.
 */
package kd.tmc.tm.business.validate.trade;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @description:额度控制交易单关联使用校验
 **/
public class RiskLimitCtlUseValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        return selector;
    }
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntities) {
        }
    }

}
