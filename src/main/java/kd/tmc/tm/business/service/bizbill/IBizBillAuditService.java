package kd.tmc.tm.business.service.bizbill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One implementation per trade product, created by BizBillAuditServiceFactory. The fallback
 * returns null from both query methods, so callers must handle null.
 */
public interface IBizBillAuditService {

    /**
     * 根据操作获取业务单据类型id
     * @param op 操作
     * @return 业务单据类型id
     */
    String getBizBillTypeId(String op);
    /**
     * 业务单据操作前校验
     * @param tradeId 交易id
     * @param op 操作
     * @return Map校验信息
     */
    Map<String, Object> verifyBeforeDo(Long tradeId, String op);

    /**
     * 审核业务单据
     * @param bill 交易单据
     * @param bizBill 业务单据
     */
    void auditBusinessBill(DynamicObject bill,  DynamicObject bizBill);
}
