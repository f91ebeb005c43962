/*
 * Applies the same credit-use rule as CreditOccSubmitValidator. The differences are the resource
 * key of its message and the order in which the two swap flags are read. Bills of any other entity
 * type pass without a message.
 */
package kd.tmc.tm.business.validate.forex;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Description 反提交校验：校验授信占用是否选择了，选择了必须要设置授信使用
 *
 */
public class CreditOccUnSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Extends the inherited list in place. protecttype and billno are added but not read in
        // validate.
        List<String> sic = super.getSelector();
        sic.add("credituse");
        sic.add("protecttype");
        sic.add("billno");
        sic.add("iscredituse");
        sic.add("farend");
        sic.add("nearend");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject info = data.getDataEntity();
            if("tm_forex_forward".equals(info.getDataEntityType().getName())||
                    "tm_forex".equals(info.getDataEntityType().getName())||
                    "tm_forex_options".equals(info.getDataEntityType().getName())){
                // For forward, spot and option bills, a false iscredituse flag skips the bill
                // entirely.
                boolean iscredituse = info.getBoolean("iscredituse");
                if (!iscredituse) {
                    continue;
                }
                if (EmptyUtil.isEmpty(info.getDynamicObject("credituse"))) {
                    // The message text matches the submit-side validator, but it is loaded under
                    // this class's own resource key.
                    String error = ResManager.loadKDString("授信占用未设置，请先设置。", "CreditOccUnSubmitValidator_0", "tmc-tm-business");
                    addErrorMessage(data, error);
                }
            }else if("tm_forex_swaps".equals(info.getDataEntityType().getName())){
                // Swaps need a credit-use record when either end flag is set. Both flags false
                // means no check.
                boolean far = info.getBoolean("farend");
                boolean near = info.getBoolean("nearend");
                if (far || near) {
                    if (EmptyUtil.isEmpty(info.getDynamicObject("credituse"))) {
                        String error = ResManager.loadKDString("授信占用未设置，请先设置。", "CreditOccUnSubmitValidator_0", "tmc-tm-business");
                        addErrorMessage(data, error);
                    }
                }
            }
        }
    }
}
