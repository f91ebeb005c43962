/*
 * Rejects a profit-and-loss confirmation on lifecycle bills in four cases. These are a bill that
 * BusinessBillHelper.cannotPlConfirm flags, a bill whose stored status no longer matches the
 * loaded one, a bill not in audited, settling or settled status, and a bill already confirmed.
 */
package kd.tmc.tm.business.validate.business;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tm.common.helper.BusinessBillHelper;

/**
 * 确认损益校验器
 */
public class BusinessBillPlConfirmOpValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Adds the fields read below to the parent's selector instead of replacing it.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("isplconfirm");
        selector.add("operate");
        selector.add("exratecalmtd");
        selector.add("tradebill.protecttype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] entities) throws KDBizException {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            // 无确认损益流程的生命周期单不能确认损益
            if (BusinessBillHelper.cannotPlConfirm(bill)){
                addErrorMessage(data, ResManager.loadKDString("该生命周期单无确认损益流程，请重新选择数据。", "BusinessBillPlConfirmOpValidator_2", "tmc-tm-business", new Object[0]));
            }else {
                String billstatus = bill.getString("billstatus");
                // 查询最新单据状态
                DynamicObject newObject = TmcDataServiceHelper.loadSingle(bill.getLong("id"), "tm_businessbill", "billstatus");
                if (!newObject.getString("billstatus").equals(billstatus)){//生命周期单：单据&操作状态校验
                    addErrorMessage(data, ResManager.loadKDString("单据状态已变更，请重新选择数据。", "BusinessBillPlConfirmOpValidator_3", "tmc-tm-business", new Object[0]));
                    // A stale bill gets only this error; the status and confirmation checks are
                    // skipped.
                    continue;
                }

                // The status error and the already-confirmed error are independent, so one bill
                // can receive both.
                if(!TcBillStatusEnum.AUDIT.getValue().equals(billstatus)
                        && !TcBillStatusEnum.SETTLE_ING.getValue().equals(billstatus)
                        && !TcBillStatusEnum.SETTLE_DONE.getValue().equals(billstatus)){// 非审核或者执行状态
                    addErrorMessage(data, ResManager.loadKDString("只能对已审核状态后的生命周期单进行操作，请重新选择数据。", "BusinessBillPlConfirmOpValidator_0", "tmc-tm-business", new Object[0]));
                }
                // 是否确定损益
                if (bill.getBoolean("isplconfirm")) {
                    addErrorMessage(data, ResManager.loadKDString("该生命周期单已确认损益，请重新选择数据。", "BusinessBillPlConfirmOpValidator_1", "tmc-tm-business", new Object[0]));
                }
            }
        }
    }
}
