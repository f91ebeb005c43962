/*
 * Undoes profit-and-loss confirmation: each bill gets isplconfirm set to false and plconfirmstatus
 * reset to the to-be-confirmed value, then all bills are saved in one call.
 */
package kd.tmc.tm.business.opservice.business;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.tm.common.enums.PlConfirmStatusEnum;

public class BusinessUnPlConfirmService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // Both fields are selected because process writes them before saving.
        selector.add("isplconfirm");
        selector.add("plconfirmstatus");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject bill : dataEntities) {
            bill.set("isplconfirm", false);
            bill.set("plconfirmstatus", PlConfirmStatusEnum.ToBeConfirmed.getValue());
        }
        SaveServiceHelper.save(dataEntities);
    }
}
