/*
 * Refuses the unaudit of any trade bill whose isbuysettle flag is set, so the settlement must be
 * reversed first. getSelector adds that field so validate can read it.
 */
package kd.tmc.tm.business.validate.trade;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @description:单据或组合已结算，不能操作
 * 外汇期权费结算交易反审核校验
 **/
public class TradeBillUnAuditValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> sic = super.getSelector();
		sic.add("isbuysettle");
		return sic;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject bill = data.getDataEntity();
			// There is no test on product type, so this applies to every bill that reaches the
			// validator, not only forex options.
			if(bill.getBoolean("isbuysettle")){
				this.addErrorMessage(data, ResManager.loadKDString("交易单据已结算，反审核前请先进行反结算。","TradeBillUnAuditValidator_0", "tmc-tm-business",new Object[0]));
			}
		}
	}
}
