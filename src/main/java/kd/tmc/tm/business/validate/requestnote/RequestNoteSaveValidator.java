/*
 * Checks a foreign currency trade request note before save. A linked quota application in limtno
 * must be audited, and the product type must be filled in. Both checks run on every bill and each
 * adds its own message, so one bill can get two.
 */
package kd.tmc.tm.business.validate.requestnote;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 外币交易申请单保存前校验
 *
 */
public class RequestNoteSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("limtno");
        selector.add("producttype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject limitNo = bill.getDynamicObject("limtno");
            // An empty limtno skips the status check, so the link itself is optional.
            if (EmptyUtil.isNoEmpty(limitNo)) {
                String billStatus = limitNo.getString("billstatus");
                // Any status other than the audit value fails, e.g. a saved or submitted quota
                // application.
                if (!TcBillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                    this.addErrorMessage(data, ResManager.loadKDString("所选交易额度申请单非审核状态，请重新选择后操作。", "RequestNoteSaveValidator_1", "tmc-tm-business", new Object[0]));
                }
            }

            if (EmptyUtil.isEmpty(bill.getDynamicObject("producttype"))){
                // The message is filled with the producttype field's display name in the current
                // locale, so it follows the form's label.
                this.addErrorMessage(data, ResManager.loadKDString("“%s”不能为空。", "RequestNoteSaveValidator_2", "tmc-tm-business", new Object[]{((IDataEntityProperty)bill.getDataEntityType().getProperties().get("producttype")).getDisplayName().getLocaleValue()}));
            }
        }
    }
}
