/*
 * Allows a combination trade to be un-audited only while every trade bill that joined through
 * combination audit is still in audit status. For FOREXOPTION, SWAP and STRUCTDEPOSIT bills, the
 * bill must also not be buy-settled. Each row's bill is queried by its own entity type. Rows whose
 * bill is missing or not combination-audited are ignored. The first failing row stops the scan and
 * yields one error for the entity, and a combination with no rows passes.
 */
package kd.tmc.tm.business.validate.combtrade;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;

/**
 * 组合交易的反审核校验器
 */
public class CombTradeUnAuditOpValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        super.getSelector();
        List<String> sel = super.getSelector();
        sel.add("billno");
        sel.add("tradebill");
        sel.add("name");
        sel.add("protecttype");
        sel.add("tradedirect");
        sel.add("tradedate");
        sel.add("tradebillentity");
        sel.add("tradeorg");
        return sel;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // 所有组入审核的交易已经审核且没有买入结算才能反审核当前组合
        for (ExtendedDataEntity entity : dataEntities) {
            // Starts as allowed and flips to false on the first failing row; it is reset for each
            // entity.
            boolean isUnAudit = true;
            DynamicObjectCollection entryentity = entity.getDataEntity().getDynamicObjectCollection("entryentity");
            if (entryentity.size() != 0) {
                for (DynamicObject dynamicObject : entryentity) {
                    Long billId = dynamicObject.getLong("tradebill");
                    String tradeBillEntity = dynamicObject.getString("tradebillentity");
                    String selectStr = "org,composeno, billstatus,composeaudit";
                    // isbuysettle is requested only for these three entity types, matching the
                    // check below that reads it only for them.
                    if (ProductTypeEnum.FOREXOPTION.getEntity().equals(tradeBillEntity) ||
                            ProductTypeEnum.SWAP.getEntity().equals(tradeBillEntity) ||
                            ProductTypeEnum.STRUCTDEPOSIT.getEntity().equals(tradeBillEntity)) {
                        selectStr += ",isbuysettle";
                    }
                    DynamicObject bill = QueryServiceHelper.queryOne(tradeBillEntity, selectStr,
                            new QFilter[]{new QFilter("id", "=", billId)});
                    if (bill == null) {
                        continue;
                    }
                    String billstatus = bill.getString("billstatus");
                    // Bills without composeaudit set were not audited through the combination, so
                    // they never block the un-audit, whatever their status.
                    if (!bill.getBoolean("composeaudit")) {
                        continue;
                    }
                    if (ProductTypeEnum.FOREXOPTION.getEntity().equals(tradeBillEntity) ||
                            ProductTypeEnum.SWAP.getEntity().equals(tradeBillEntity) ||
                            ProductTypeEnum.STRUCTDEPOSIT.getEntity().equals(tradeBillEntity)) {
                        // A buy-settled bill blocks the un-audit even when its status is audited.
                        boolean isbuysettle = bill.getBoolean("isbuysettle");
                        if (isbuysettle) {
                            isUnAudit = false;
                            break;
                        }
                    }
                    // A row passes only when its status equals TcBillStatusEnum.AUDIT's value; any
                    // other status stops the scan.
                    if (!(TcBillStatusEnum.AUDIT.getValue()).equals(billstatus)) {
                        isUnAudit = false;
                        break;
                    }
                }
                // When the entry list is empty this whole block is skipped, so no message is
                // added.
                if (!isUnAudit) {
                    addErrorMessage(entity, ResManager.loadKDString("反审核失败，所有组合审核的交易单的状态必须为已审核且没有买入结算。",
                            "CombTradeUnAuditOpValidator_0", "tmc-tm-business", new Object[0]));
                }
            }

        }

    }
}
