/*
 * Rejects each bill whose source field equals the value of SourceBillEnum.forward_flat; every
 * other bill passes.
 */
package kd.tmc.tm.business.validate.forex;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.tm.common.enums.SourceBillEnum;
import kd.tmc.tm.common.resource.TeBizResource;

public class ForexOptionDeleteOpValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("source");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // The message is loaded once before the loop, and the same text is attached to every
        // rejected entity.
        String error = new TeBizResource().autoCreateBillNoDel();

        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            // Calling equals on the enum value means a null source just fails the match rather
            // than throwing.
            if (SourceBillEnum.forward_flat.getValue().equals(bill.getString("source"))) {
                addErrorMessage(data, error);
            }
        }
    }
}
