/*
 * Generates settlement bills for an audited spot forex operation bill. On expiry it makes either
 * one exchange bill or a pay bill plus a receive bill, as isGenExchangeBill decides from the
 * settlement-setting cache; on flat it goes through genPayOrRecBill_byPl. Other operations produce
 * nothing.
 */
package kd.tmc.tm.business.service.bizbill.forex;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.tm.business.service.bizbill.AbstractBizBillSettleService;
import kd.tmc.tm.common.enums.BizOperateEnum;

/**
 * 外汇即期 - 业务操作单结算 接口实现部分
 */
public class ForexSpotBizBillSettleService extends AbstractBizBillSettleService{

	@Override
	public void settle(DynamicObject bizBill, Map<Long, DynamicObject> settlementSettingCache) throws KDException {
		String operate = bizBill.getString("operate");
		// Enum.valueOf throws if operate is not a constant name.
		BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
		switch(bizOp) {
		case expiredey: 
			if(isGenExchangeBill(settlementSettingCache, bizBill)) {
				genExchangeBill(bizBill);
			} else {
				genPayBill(bizBill, null);
				genRecBill(bizBill, null);
			}
			break;
		case flat: genPayOrRecBill_byPl(bizBill); break;
		default:break;
		}
	}
}
