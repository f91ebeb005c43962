/*
 * Clears the provision data that a deleted profit-and-loss provision bill had written onto
 * exchange-rate history records. The service gathers the history ids referenced by the entry rows
 * of every bill being deleted. It loads those history records in one query, resets their four
 * provision fields and updates them in one batch.
 */
package kd.tmc.tbo.business.opservice.plprovision;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 损益计提-删除服务类
 */
public class PlProvisionDeleteService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // The entry rows must carry their plinfo reference, because process reads its primary key
        // for each row.
        selector.add("plinfo");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // A set is used so that a history record referenced by several rows or bills is loaded and
        // reset once.
        Set<Object> plIds = new HashSet<>(4);
        for (DynamicObject info : dataEntities) {
            DynamicObjectCollection col = info.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryRow : col) {
                Object plId = entryRow.getDynamicObject("plinfo").getPkValue();
                plIds.add(plId);
            }
        }

        // 根据汇率历史id查询源单，该过程不使用并发防冲突
        DynamicObject[] writeBackPlBills = BusinessDataServiceHelper.load("tbo_plinfo_history", "plprovisioninfo,plprovisioncurrency,provision,plprovisionamt", new QFilter("id", "in", plIds).toArray());
        for (DynamicObject plBill : writeBackPlBills) {
            // Each history record returns to an unprovisioned state: link and currency null,
            // provision flag "0", amount zero.
            plBill.set("plprovisioninfo", null);
            plBill.set("plprovisioncurrency", null);
            plBill.set("provision", "0");
            plBill.set("plprovisionamt", BigDecimal.ZERO);
        }
        //回写，该过程不使用并发防冲突
        if (writeBackPlBills.length > 0) {
            SaveServiceHelper.update(writeBackPlBills);
        }

    }
}
