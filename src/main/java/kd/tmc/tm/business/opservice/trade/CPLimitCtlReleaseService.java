/*
 * Operation service whose process step leaves the selected bills unchanged, relying only on the
 * base service for any behaviour.
 */
package kd.tmc.tm.business.opservice.trade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 单一法人交易控制释放服务
 *
 */
public class CPLimitCtlReleaseService extends AbstractTmcBizOppService {
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
    }

}
