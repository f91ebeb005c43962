/*
 * Checks a trade bill on save. billno and protecttype must be filled, and every amount-typed
 * property must lie within plus or minus Constants.MAX_AMOUNT. The two messages for empty fields
 * are built once per batch. A bill can collect several messages in one pass.
 */
package kd.tmc.tm.business.validate.trade;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.AmountProp;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.resource.TeBizResource;

/**
 * @description:交易单保存校验
 **/
public class TradeBillSaveOpValidator extends AbstractTmcBizOppValidator {


	@Override
	public List<String> getSelector() {
		List<String> sic = super.getSelector();
		sic.add("protecttype");
		sic.add("billno");
		return sic;
	}

	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		// Built before the loop so each message is loaded only once, however many bills are saved.
		String error1 = new TeBizResource().getTradeNoEmpty();
		String error2 = new TeBizResource().ProductTypeNoEmpty();
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject bill = data.getDataEntity();
			if(EmptyUtil.isEmpty(bill.getString("billno"))){
				addErrorMessage(data, error1);
			}
			if(EmptyUtil.isEmpty(bill.get("protecttype"))){
				addErrorMessage(data, error2);
			}
			checkAmountMaxValue(data);
		}
	}

	/**
	 * 
	 * 检查交易金额是否超过最大值
	 * @param data
	 */
	protected void checkAmountMaxValue(ExtendedDataEntity data) {
		DynamicObject bill = data.getDataEntity();
		TeBizResource bizResource = new TeBizResource();
		for (IDataEntityProperty prop : bill.getDataEntityType().getProperties()) {
			// Only AmountProp properties found on the entity type are tested. The bounds are
			// inclusive, so exactly MAX_AMOUNT or its negative passes. Each out-of-range field
			// adds its own message, naming the field's display name.
			if (prop instanceof AmountProp
					&& (bill.getBigDecimal(prop.getName()).compareTo(Constants.MAX_AMOUNT) > 0
							|| bill.getBigDecimal(prop.getName()).compareTo(Constants.MAX_AMOUNT.negate()) < 0)) {

				addErrorMessage(data, bizResource.checkAmountMaxValue(prop.getDisplayName().getLocaleValue()));
			}
		}
	}
}
