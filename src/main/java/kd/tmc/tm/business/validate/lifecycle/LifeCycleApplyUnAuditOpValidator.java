/*
 * Blocks unaudit of a lifecycle application whose isgenaratealready flag is set, adding one error
 * to each flagged entity. getSelector adds that flag to the parent's loaded fields.
 */
package kd.tmc.tm.business.validate.lifecycle;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/*
    生命周期申请反审核校验器
 */
public class LifeCycleApplyUnAuditOpValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("isgenaratealready");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] entities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : entities) {
            // The flag is unboxed by the cast, and a true value blocks the unaudit.
            if ((boolean) dataEntity.getValue("isgenaratealready")) {
                this.addErrorMessage(dataEntity,ResManager.loadKDString("关联的生命周期申请单已做后续操作，不允许反审核。","LifeCycleApplyUnAuditOp_1", "tmc-tm-business"));
            }
        }
    }
}
