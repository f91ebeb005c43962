/*
 * On audit, each requirement-limit entry row gets its remaining amount overwritten with its full
 * limit amount, discarding whatever remainamt held before.
 */
package kd.tmc.tm.business.opservice.reqlimit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @description: 需求额度审核，剩余额度置为额度
 */
public class ReqLimitAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // process reads limitamt and writes remainamt on the entry rows, so both fields are
        // requested here.
        selector.add("limitamt");
        selector.add("remainamt");
        return selector;
    }

    public void process(DynamicObject[] entities) throws KDException {
        for (DynamicObject entity : entities) {
            // Rows come from the "entryentity" collection; a bill with no rows is left unchanged.
            DynamicObjectCollection entryentities = entity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryentity : entryentities) {
                //剩余额度等于总额度
                entryentity.set("remainamt",entryentity.getBigDecimal("limitamt"));
            }
        }
    }
}
