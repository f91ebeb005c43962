/*
 * Reports a missing credit-use record on forex bills that call for one. getSelector extends the
 * inherited field list with the fields that validate reads. validate walks each entity once and
 * picks its rule from the entity type name.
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
 * Description 提交校验：校验授信占用是否选择了，选择了必须要设置授信使用
 *
 */
public class CreditOccSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // The list comes from the superclass and is extended in place. protecttype and billno are
        // added, but validate below never reads them.
        List<String> sic = super.getSelector();
        sic.add("credituse");
        sic.add("protecttype");
        sic.add("billno");
        sic.add("iscredituse");
        sic.add("nearend");
        sic.add("farend");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject info = data.getDataEntity();
            // Forward, spot and option bills are gated by the single iscredituse flag. When that
            // flag is false, the bill is skipped with no check at all.
            if("tm_forex_forward".equals(info.getDataEntityType().getName())||
                    "tm_forex".equals(info.getDataEntityType().getName())||
                    "tm_forex_options".equals(info.getDataEntityType().getName())){
                boolean iscredituse = info.getBoolean("iscredituse");
                if (!iscredituse) {
                    continue;
                }
                // A message is added per failing entity and the loop continues, so every bill in
                // the batch is checked.
                if (EmptyUtil.isEmpty(info.getDynamicObject("credituse"))) {
                    String error = ResManager.loadKDString("授信占用未设置，请先设置。", "CreditOccSubmitValidator_0", "tmc-tm-business");
                    addErrorMessage(data, error);
                }
            }else if("tm_forex_swaps".equals(info.getDataEntityType().getName())){
                // Swap bills have no iscredituse gate. The check runs when either the near-end or
                // the far-end flag is true, so only a swap with both flags false is exempt. Entity
                // types not named here get no check.
                boolean nearend = info.getBoolean("nearend");
                boolean farend = info.getBoolean("farend");
                if (nearend || farend) {
                    if (EmptyUtil.isEmpty(info.getDynamicObject("credituse"))) {
                        String error = ResManager.loadKDString("授信占用未设置，请先设置。", "CreditOccSubmitValidator_0", "tmc-tm-business");
                        addErrorMessage(data, error);
                    }
                }
            }
        }
    }
}
