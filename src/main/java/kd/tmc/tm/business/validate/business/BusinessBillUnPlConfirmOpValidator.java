/*
 * Checks that a lifecycle bill's profit-and-loss confirmation may be undone. The bill must have a
 * confirmation flow per BusinessBillHelper.cannotPlConfirm, be audited, settling or settled, and
 * have isplconfirm set; errors are collected per bill.
 */
package kd.tmc.tm.business.validate.business;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.tm.common.helper.BusinessBillHelper;

/**
 * 交易生命周期反损益确认操作校验器
 *
 */
public class BusinessBillUnPlConfirmOpValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> sic = super.getSelector();
		sic.add("billstatus");
		sic.add("isplconfirm");
		sic.add("operate");
		sic.add("exratecalmtd");
		sic.add("tradebill.protecttype");
		return sic;
	}

	@Override
	public void validate(ExtendedDataEntity[] entities) throws KDBizException {
		// Loops over the inherited dataEntities field. A bill without a confirmation flow gets one
		// error and is skipped, while the status and flag checks below can each add an error to
		// the same bill.
		for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();

            if (BusinessBillHelper.cannotPlConfirm(bill)) {
                addErrorMessage(data, ResManager.loadKDString("该生命周期单无确认损益流程，请重新选择数据。",  "BusinessBillUnPlConfirmOpValidator_2", "tmc-tm-business",new Object[0]));
                continue;
            }

            String billstatus = bill.getString("billstatus");
            // Any status other than audited, settling or settled is rejected.
            if (!TcBillStatusEnum.AUDIT.getValue().equals(billstatus)
					&& !TcBillStatusEnum.SETTLE_ING.getValue().equals(billstatus)
					&& !TcBillStatusEnum.SETTLE_DONE.getValue().equals(billstatus)) {
                addErrorMessage(data, ResManager.loadKDString("只能对已审核状态后的生命周期单进行操作，请重新选择数据。",  "BusinessBillUnPlConfirmOpValidator_0", "tmc-tm-business",new Object[0]));
            }

            boolean isPlConfirm = bill.getBoolean("isplconfirm");
            if (!isPlConfirm) {
                // 未确认损益的生命周期不能反确认损益
                addErrorMessage(data, ResManager.loadKDString("该生命周期单未确认损益，请重新选择数据。",  "BusinessBillUnPlConfirmOpValidator_1", "tmc-tm-business",new Object[0]));
            }
        }
	}
}
