/*
 * Rejects the audit of a trade bill when its composeaudit flag is set and its billstatus equals
 * the submitted value. If the operation carries the combtrade_audit variable, no bill is checked
 * at all. getSelector adds the three fields that validate reads.
 */
package kd.tmc.tm.business.validate.trade;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.tm.common.resource.TeBizResource;

/**
 * @description:组合额度控制交易单审核校验
 **/
public class ComRiskLimitCtlAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("composeaudit");
        selector.add("billstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Only the presence of the key matters and its value is never read; when it is present,
        // the whole batch passes unchecked.
        if(getOption().getVariables().containsKey("combtrade_audit")) return;
        for (ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            String billStatus = dynamicObject.getString("billstatus");
            boolean composeAudit = dynamicObject.getBoolean("composeaudit");	//组合审核
            // Both conditions must hold. A composeaudit bill in any other status passes, and so
            // does a submitted bill without the flag.
            if(composeAudit && TcBillStatusEnum.SUBMIT.getValue().equals(billStatus)){
                this.addErrorMessage(dataEntity,TeBizResource.ComRiskAuditValidator());
            }
        }
    }

}
