/*
 * Blocks generating a foreign-currency exchange bill from a swap bill that already has downstream
 * bills. For each bill, validate runs the inherited settlement-condition check and then asks
 * TmcBotpHelper for linked pay, receipt and exchange bills. It adds an error when an exchange bill
 * exists, or when any pay or receipt bill exists.
 */
package kd.tmc.tm.business.validate.rate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.business.validate.trade.AbstractRecOrPayOpValidator;

public class RateSwapGenExchangeBillOpValidator extends AbstractRecOrPayOpValidator {
	@Override
	public List<String> getSelector() {
		// Appends rateswaptype, initpriextype, billstatus and isbuysettle to the parent's list so
		// these fields are loaded on the bills being validated.
		List<String> sic = super.getSelector();
		sic.add("rateswaptype");
		sic.add("initpriextype");
		sic.add("billstatus");
		sic.add("isbuysettle");
		return sic;
	}

	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject bill = extendedDataEntity.getDataEntity();
			validateSwapConditionsOfSettle(extendedDataEntity, bill);
			// 检验下游是否已存在外币兑换单或收付款单
			this.validateRepeatedPushExchangeBill(extendedDataEntity, bill.getDataEntityType().getName(), bill.getLong("id"));
		}
	}
	
	/**
	 * The bill's entity name and id are the source for all three lookups. The two checks are
	 * separate, so a bill with an exchange bill and a pay or receipt bill downstream gets both
	 * messages.
	 */
	private void validateRepeatedPushExchangeBill(ExtendedDataEntity extendedDataEntity, String entityType, Long id) {
		DynamicObject[] payBill = TmcBotpHelper.getTargetBills(entityType, id, "cas_paybill", null);
		DynamicObject[] recBill = TmcBotpHelper.getTargetBills(entityType, id, "cas_recbill", null);
		DynamicObject[] exchangeBill = TmcBotpHelper.getTargetBills(entityType, id, "cas_exchangebill", null);
		if (EmptyUtil.isNoEmpty(exchangeBill)) {
			// 下游已经存在兑换单不允许再生成
			this.addErrorMessage(extendedDataEntity,
					ResManager.loadKDString("下游已经存在外币兑换单，不允许再次生成。", "RateSwapGenExchangeBillOpValidator_0",
							"tmc-tm-business", new Object[0]));
		}
		if (EmptyUtil.isNoEmpty(payBill) || EmptyUtil.isNoEmpty(recBill)) {
			// 下游已经存在收付款单不允许生成兑换单
			this.addErrorMessage(extendedDataEntity,
					ResManager.loadKDString("下游已经存在收付款单，不允许生成外币兑换单。", "RateSwapGenExchangeBillOpValidator_1",
							"tmc-tm-business", new Object[0]));
		}
	}
}
