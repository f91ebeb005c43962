/*
 * For each bill, runs two checks inherited from AbstractRecOrPayOpValidator: first the
 * forex-option settle-condition check, then the repeated-push check for a pay bill.
 */
package kd.tmc.tm.business.validate.forex;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.tm.business.validate.trade.AbstractRecOrPayOpValidator;

public class ForexOptionGenPayOpValidator extends AbstractRecOrPayOpValidator {
    @Override
    public List<String> getSelector() {
        // This class's own code reads only the entity type name and id; the three added fields are
        // not read here.
        List<String> sic = super.getSelector();
        sic.add("billstatus");
        sic.add("isbuysettle");
        sic.add("buysettleamt");
        return sic;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            // Passes true here, while the receive-side validator passes false to the same call.
            // The repeat check is keyed by entity type name and bill id.
            validateForexOptionConditionsOfSettle(extendedDataEntity,bill, true);
            validateRepeatedPushPayBill(extendedDataEntity, bill.getDataEntityType().getName(), bill.getLong("id"));
        }
    }
}
