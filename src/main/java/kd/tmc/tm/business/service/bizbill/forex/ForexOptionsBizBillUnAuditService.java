/*
 * Reverses an audited forex option business bill by handing both the trade bill and the bill to
 * the inherited biz_common.
 */
package kd.tmc.tm.business.service.bizbill.forex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.tm.business.service.bizbill.AbstractBizBillUnAuditService;

/**
 * TM外汇期权业务操作单据反审核服务类
 * */
public class ForexOptionsBizBillUnAuditService extends AbstractBizBillUnAuditService {

    @Override
    public void unAudit(DynamicObject tradeBill, DynamicObject bill) {
        biz_common(tradeBill, bill);
    }
}
