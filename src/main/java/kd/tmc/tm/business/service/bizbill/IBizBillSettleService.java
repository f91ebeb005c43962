package kd.tmc.tm.business.service.bizbill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Created by BizBillSettleServiceFactory, which returns null for unsupported products.
 */
public interface IBizBillSettleService {
    /**
     * 结算业务单据
     * @param bill 单据
     * @param bizBills 业务单据
     */
    void settle(DynamicObject bill, Map<Long, DynamicObject> bizBills);
}
