package kd.tmc.tm.business.service.bizbill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Created by BizBillUnAuditServiceFactory, which returns null for unsupported products.
 */
public interface IBizBillUnAuditService {
    /**
     * 反审核业务单据
     * @param tradeBill 交易单据
     * @param bizBill 业务单据
     */
    void unAudit(DynamicObject tradeBill , DynamicObject bizBill);

}
