/*
 * Fallback audit service for unmapped entity names. It returns null for the bill type id and for
 * the pre-check map, and auditing does nothing.
 */
package kd.tmc.tm.business.service.bizbill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DefaultBizFactory extends AbstractBizBillAuditService {
    @Override
    public String getBizBillTypeId(String operate) {
        return null;
    }

    @Override
    public Map<String, Object> verifyBeforeDo(Long tradeId, String operate) {
        return null;
    }

    @Override
    public void auditBusinessBill(DynamicObject tradebill , DynamicObject bizBill) {

    }
}
