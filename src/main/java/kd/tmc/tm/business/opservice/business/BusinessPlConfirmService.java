/*
 * Confirms profit and loss on business bills. For each bill it sets isplconfirm and the Confirmed
 * status, then builds a P/L record with PlHelper.getPlInfoForPlConfirm and saves that record at
 * once. After the loop, all the bills are saved together in one call.
 */
package kd.tmc.tm.business.opservice.business;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.tm.common.enums.PlConfirmStatusEnum;
import kd.tmc.tm.common.helper.PlHelper;

public class BusinessPlConfirmService  extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("isplconfirm");
        sic.add("execexrate");
        sic.add("plamt");
        sic.add("settleamount");
        sic.add("baseexrate");
        sic.add("baseplamt");
        sic.add("plconfirmstatus");
        sic.add("basecurrency");
        sic.add("plcurrency");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for(DynamicObject bill : dataEntities){
            bill.set("isplconfirm", true);
            bill.set("plconfirmstatus", PlConfirmStatusEnum.Confirmed.getValue());
            // The P/L record is built after the confirm fields are set, so it is made from the
            // bill as already marked confirmed.
            DynamicObject plInfo = PlHelper.getPlInfoForPlConfirm(bill);
            SaveServiceHelper.save(new DynamicObject[]{plInfo});
        }
        // The bills are saved only after every P/L record has been saved, one by one, in the loop.
        SaveServiceHelper.save(dataEntities);
    }


}
