/*
 * Blocks generating a receipt bill from a swap bill when downstream bills already exist. For each
 * bill, validate runs the inherited settlement-condition check and then the overridden
 * validateRepeatedPushRecBill. That override keeps the parent's downstream check and adds one for
 * exchange bills.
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

public class RateSwapGenRecOpValidator extends AbstractRecOrPayOpValidator {
	@Override
	public List<String> getSelector() {
		// Adds rateswaptype, initpriextype, billstatus and isbuysettle to the parent's fields so
		// they are loaded for validation.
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
			// 检验下游是否已存在收款单或外币兑换单
			this.validateRepeatedPushRecBill(extendedDataEntity, bill.getDataEntityType().getName(), bill.getLong("id"));
		}
	}
	@Override
	protected void validateRepeatedPushRecBill(ExtendedDataEntity extendedDataEntity, String entityType, Long id) {
		// The parent's check runs first and its outcome is not inspected here, so a bill can
		// collect messages from both checks.
		super.validateRepeatedPushRecBill(extendedDataEntity, entityType, id);
		// 另外校验下游是否有外币兑换单
		DynamicObject[] targetBill = TmcBotpHelper.getTargetBills(entityType, id, "cas_exchangebill", null);
		if (EmptyUtil.isNoEmpty(targetBill)) {
			// 下游已经存在兑换单不允许再生成
			this.addErrorMessage(extendedDataEntity,
					ResManager.loadKDString("下游已经存在外币兑换单，不允许生成收款单。", "RateSwapGenRecOpValidator_0", "tmc-tm-business", new Object[0]));
		}
	}
}
