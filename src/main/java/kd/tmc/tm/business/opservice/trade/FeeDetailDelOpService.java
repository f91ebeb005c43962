/*
 * Operation service whose process step does nothing with the selected bills; only the inherited
 * base behaviour applies.
 */
package kd.tmc.tm.business.opservice.trade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 计提费用删除操作服务
 */
public class FeeDetailDelOpService extends AbstractTmcBizOppService {


    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
    }
}
