/*
 * Blocks deletion of a trade bill once a tm_businessbill is linked to it. For each bill it asks
 * TmcBotpHelper.getSourceBillIds for tm_businessbill links, using the bill's entity name and id,
 * and reports the cannot-delete message when any are returned.
 */
package kd.tmc.tm.business.validate.trade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.resource.TeBizResource;

/**
 * @description:交易单删除校验器
 **/
public class TradeBillDelOpValidator extends AbstractTmcBizOppValidator {

	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject bill = data.getDataEntity();
			//交易单若已被交易确认参照生成交易识别单，则不允许删除。
			Long[] ids = TmcBotpHelper.getSourceBillIds(bill.getDataEntityType().getName(), bill.getLong("id"), "tm_businessbill");
			// An empty result means no business bill is linked, so the bill may be deleted.
			if(EmptyUtil.isNoEmpty(ids)){
				addErrorMessage(data,  TeBizResource.cannotDeleteForxspot());
			}
		}
	}
}
