/*
 * Base submit check for trade bills. A bill with composeaudit set may be submitted only when the
 * operation options carry the WF variable; otherwise the workflow message is reported. Bills
 * without composeaudit are not checked.
 */
package kd.tmc.tm.business.validate.trade;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.tm.common.resource.TeBizResource;

/**
 * @description:交易单提交校验(基类)
 **/
public class TradeBillSubmitOpValidator extends AbstractTmcBizOppValidator {


	@Override
	public List<String> getSelector() {
		List<String> sic = super.getSelector();
		sic.add("composeaudit");
		return sic;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
		for (ExtendedDataEntity dataEntity : dataEntities){
			DynamicObject entityDataEntity = dataEntity.getDataEntity();
			boolean composeaudit = entityDataEntity.getBoolean("composeaudit");
			// Only the presence of WF is tested, not its value.
			if (composeaudit && !this.getOption().containsVariable("WF")) {
				this.addErrorMessage(dataEntity, TeBizResource.checkWFOption());
			}
		}
	}
}
