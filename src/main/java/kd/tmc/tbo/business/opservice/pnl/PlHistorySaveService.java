/*
 * Operation service whose process step receives the entities and performs no work on them.
 */
package kd.tmc.tbo.business.opservice.pnl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class PlHistorySaveService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
    }
}
