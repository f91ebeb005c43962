/*
 * Operation service that inherits its field list unchanged and whose process step loops over the
 * selected bills without doing anything with them, so the selected bills are left unchanged.
 */
package kd.tmc.tm.business.opservice.trade;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 风险限额控制占用_可用
 *
 */
public class RiskLimitCtlReturnService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // No fields are added, so the base service's selector list is returned as is.
        List<String> selector = super.getSelector();
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

        for (DynamicObject object : dataEntities) {

        }

    }


}
