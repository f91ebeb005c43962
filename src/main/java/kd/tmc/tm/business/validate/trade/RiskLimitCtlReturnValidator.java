/*
 * Validator for cancelling a limit-controlled trade bill. Its validate body is empty, so it adds
 * no error messages of its own.
 */
package kd.tmc.tm.business.validate.trade;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @description:额度控制交易单撤销校验
 **/
public class RiskLimitCtlReturnValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
    }

}
