/*
 * Reverses audit of forex swap operation bills. Flat, expiry and delivery on either leg go through
 * the inherited biz_common, defer and maudate go through deferOrMaudate, and other operations do
 * nothing.
 */
package kd.tmc.tm.business.service.bizbill.forex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.tm.business.service.bizbill.AbstractBizBillUnAuditService;
import kd.tmc.tm.common.enums.BizOperateEnum;

/**
 * 外汇掉期 - 业务操作单反审核 接口实现部分
 */
public class ForexSwapBizBillUnAuditService extends AbstractBizBillUnAuditService{

	@Override
	public void unAudit(DynamicObject tradeBill, DynamicObject bill) {
		String operate = bill.getString("operate");
		// Enum.valueOf throws if operate is null or not a constant name.
		BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
		switch(bizOp) {
		// 平仓 近端、远端
		case flat_f:
		case flat_n:
		// 到期 近端、远端
		case expiredey_n:
		case expiredey_f:
		// 交割 近端、远端
		case bdelivery_f:
		case bdelivery_n:
			biz_common(tradeBill, bill);
			break;
		// 展期、展期修改 近端、远端
		case defer_f:
		case defer_n:			
		case maudate_f:
		case maudate_n:
			deferOrMaudate(tradeBill, bill);
			break;
		default:
			break;
		}
	}

}
