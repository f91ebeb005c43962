/*
 * Operation service whose process step loops over the selected bills without changing any of them,
 * so the operation has no effect here.
 */
package kd.tmc.tm.business.opservice.trade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 单一法人交易控制_本金可用.加
 *
 */
public class CPLimitCtlReturnService extends AbstractTmcBizOppService {


    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

        for (DynamicObject object : dataEntities) {
        }
    }
}
