/*
 * Extends the superclass field selector with composeno, so that field is loaded on the combination
 * trade entities this validator receives.
 */
package kd.tmc.tm.business.validate.combtrade;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class CombTradeCommonValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sel = super.getSelector();
        sel.add("composeno");
        return sel;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {

    }
}
