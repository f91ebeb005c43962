/*
 * On unaudit of an option combination, loads each entry's trade from the entity named by assettype
 * with "_l" removed. An error is added when a trade was composition-audited and either has
 * isbuysettle set or its status is not audit, so those trades keep the combination audited.
 */
package kd.tmc.tm.business.validate.optioncom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/*
反审核：
    1、如果组合审核，并且已做期权费结算或状态不为已审核；
       反审核失败，所有组合审核的交易单的状态必须为已审核且没有期权费结算。
 */
public class OptionCombUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] DataEntity) throws KDBizException {

        for (ExtendedDataEntity data : DataEntity) {

            String assetType = data.getDataEntity().getString("assettype");
            DynamicObjectCollection entrys = data.getDataEntity().getDynamicObjectCollection("entrys");
            // The loop does not stop at the first failure, so several failing trades each add the
            // same message.
            for (int i = 0; i < entrys.size(); i++) {
                // Each trade is loaded separately by its primary key, one load per entry.
                DynamicObject srcBill = TmcDataServiceHelper.loadSingle(((DynamicObject) entrys.get(i)).getDynamicObject("tradeno").getPkValue(), assetType.replace("_l",""));
                boolean composeAudit = srcBill.getBoolean("composeaudit");
                boolean isBuySettle = srcBill.getBoolean("isbuysettle");
                String billStatus = srcBill.getString("billstatus");
                // Example: composeaudit true, isbuysettle false and status audit passes.
                // composeaudit true with isbuysettle true fails. composeaudit false passes
                // whatever the other values are.
                if (composeAudit && (isBuySettle || !billStatus.equals(TcBillStatusEnum.AUDIT.getValue()))) {
                    this.addErrorMessage(data, ResManager.loadKDString("反审核失败，所有组合审核的交易单的状态必须为已审核且没有期权费结算。", "OptionCombUnAuditValidator_0", "tmc-tm-business"));
                }
            }
        }
    }
}
