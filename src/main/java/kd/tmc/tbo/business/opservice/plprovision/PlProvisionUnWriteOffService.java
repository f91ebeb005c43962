/*
 * Reverses a write-off. The selected entities are write-off bills, and each points through
 * sourcebill to the provision bill it wrote off. The service loads those source bills from
 * tbo_pl_provision and clears their write-off link, status and amount. It then deletes the
 * write-off bills by id and updates the source bills.
 */
package kd.tmc.tbo.business.opservice.plprovision;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.tbo.common.enums.WriteOffStatusEnum;

/**
 * 损益计提-反核销服务类
 */
public class PlProvisionUnWriteOffService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // sourcebill must be loaded, because process reads its primary key for every selected
        // bill.
        List<String> selector = super.getSelector();
        selector.add("writeoffamt");
        selector.add("writeoffstatus");
        selector.add("writeoffbill");
        selector.add("sourcebill");
        return selector;
    }

    /**
     * All selected bills are deleted under the entity type of the first bill.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {

        // 核销单对应的源单
        Object[] sourceBillIds = Arrays.stream(dataEntities).map(o -> o.getDynamicObject("sourcebill").getPkValue()).toArray();
        // 当前单据id
        Object[] ids = Arrays.stream(dataEntities).map(o -> o.getPkValue()).toArray();
        // 源单
        DynamicObject[] sourceBills = BusinessDataServiceHelper.load("tbo_pl_provision",
                "writeoffbill,writeoffstatus,writeoffamt",
                new QFilter("id", "in", sourceBillIds).toArray());
        // 清除源单核销后的数据
        for (DynamicObject sourceBill : sourceBills) {
            // Removing the link, resetting the status to UNWRITEOFF and zeroing the amount returns
            // the source bill to its state before the write-off.
            sourceBill.set("writeoffbill", null);
            sourceBill.set("writeoffstatus", WriteOffStatusEnum.UNWRITEOFF.getValue());
            sourceBill.set("writeoffamt", BigDecimal.ZERO);
        }
        // 删除核销单
        DeleteServiceHelper.delete(dataEntities[0].getDataEntityType(), ids);
        // The source bills are saved only after the write-off bills are deleted.
        SaveServiceHelper.update(sourceBills);
    }
}
