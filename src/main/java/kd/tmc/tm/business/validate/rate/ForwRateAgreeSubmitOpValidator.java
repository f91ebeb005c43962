/*
 * Checks each bill for an amount and a contract rate, adding a localized error to the bill for
 * each value that EmptyUtil reports empty; errors are recorded rather than thrown, so every bill
 * is reported.
 */
package kd.tmc.tm.business.validate.rate;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ForwRateAgreeSubmitOpValidator extends AbstractTmcBizOppValidator{
	
	/**
	 * Adds no fields to the parent's selector list.
	 */
	@Override
	public List<String> getSelector() {
		List<String> sic = super.getSelector();
		return sic;
	}
	
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject bill = data.getDataEntity();
			BigDecimal amount = bill.getBigDecimal("amount");
			// The two checks are independent, so a bill missing both values gets two messages.
			if (EmptyUtil.isEmpty(amount)) {
				this.addErrorMessage(data, ResManager
						.loadKDString("交易金额需要大于0。", "ForwRateAgreeSubmitOpValidator_0", "tmc-tm-business", new Object[0]));

			}
			BigDecimal contractRate = bill.getBigDecimal("contractrate");
			if (EmptyUtil.isEmpty(contractRate)) {
				this.addErrorMessage(data, ResManager
						.loadKDString("合约利率需要大于0。", "ForwRateAgreeSubmitOpValidator_1", "tmc-tm-business", new Object[0]));
			}
		}
	}
}
