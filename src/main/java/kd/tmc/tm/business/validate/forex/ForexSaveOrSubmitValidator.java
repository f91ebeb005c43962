/*
 * Rejects any bill whose settlement date falls before its business date, for every entity type
 * that uses this validator.
 */
package kd.tmc.tm.business.validate.forex;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 *
 * @Description   保存或者提交基础校验，交割日和交易日期的
 */
public class ForexSaveOrSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("bizdate");
        sic.add("settledate");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {

        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();

            Date bizdate = bill.getDate("bizdate");
            Date settledate = bill.getDate("settledate");

            // The comparison runs only when both dates are present, so a bill missing either one
            // passes. before is strict, so a settle date on the same day as bizdate passes.
            if(!EmptyUtil.isAnyoneEmpty(bizdate,settledate)){
                if(settledate.before(bizdate)){
                    // Uses the ForexSubmitOpValidator_7 resource key and text, the same ones
                    // ForexSubmitOpValidator loads for its option date check.
                    String settleDateValidator = ResManager.loadKDString("交割日需大于等于交易日。", "ForexSubmitOpValidator_7","tmc-tm-business");
                    addErrorMessage(data,settleDateValidator);
                }
            }
        }
    }
}
