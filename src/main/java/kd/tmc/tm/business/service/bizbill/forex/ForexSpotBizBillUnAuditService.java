/*
 * Reverses audit of a spot forex operation bill by handing every operation, without checking
 * operate, to the inherited biz_common.
 */
package kd.tmc.tm.business.service.bizbill.forex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.tm.business.service.bizbill.AbstractBizBillUnAuditService;

/**
 * 即期外汇业务操作单 - 反审核
 */
public class ForexSpotBizBillUnAuditService extends AbstractBizBillUnAuditService {

	@Override
	public void unAudit(DynamicObject tradeBill, DynamicObject bill) {
		biz_common(tradeBill, bill);
	}
}
