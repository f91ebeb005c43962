/*
 * Generates settlement bills for forex swap operation bills, where each operation has near (_n)
 * and far (_f) variants that are handled alike. Delivery goes to bDelivery with the
 * settlement-setting cache. Expiry yields one exchange bill or a pay and receive pair. Flat, defer
 * and maudate all go through genPayOrRecBill_byPl, and other operations produce nothing.
 */
package kd.tmc.tm.business.service.bizbill.forex;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.tm.business.service.bizbill.AbstractBizBillSettleService;
import kd.tmc.tm.common.enums.BizOperateEnum;

/**
 * 外汇掉期 - 业务操作单结算 接口实现部分
 */
public class ForexSwapBizBillSettleService extends AbstractBizBillSettleService{
	
	@Override
	public void settle(DynamicObject bizBill, Map<Long, DynamicObject> settlementSettingCache) throws KDException {
		String operate = bizBill.getString("operate");
		BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
		switch(bizOp) {
		case bdelivery_n:
		case bdelivery_f:
			bDelivery(settlementSettingCache, bizBill);
			break;
		//到期
		case expiredey_n: 
		case expiredey_f: {
			// Same choice as spot expiry: an exchange bill when isGenExchangeBill is true,
			// otherwise both pay and receive bills, each with a null second argument.
			if(isGenExchangeBill(settlementSettingCache, bizBill)) {
				genExchangeBill(bizBill);
			} else {
				genPayBill(bizBill, null);
				genRecBill(bizBill, null);
			}
			break;
		}
		//平仓
		case flat_n:
		case flat_f:
		//展期、展期修改
		case defer_n:
		case defer_f:
		case maudate_n:
		case maudate_f: {
			genPayOrRecBill_byPl(bizBill);
			break;
		}
		default:break;
		}
	}

}
