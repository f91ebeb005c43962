/*
 * Validator for the fee-detail delete operation. Its validate body is empty, so it adds no error
 * messages and rejects no bill by itself.
 */
package kd.tmc.tm.business.validate.trade;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * ===================================================================================
 * 功能描述: 费用明细删除校验
 **/
public class FeeDetailDelOpValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
    }
}
