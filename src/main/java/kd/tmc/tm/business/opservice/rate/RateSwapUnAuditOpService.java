/*
 * On unaudit, clears the payment and receipt settlement types, bank accounts and banks on each
 * bill, and changes nothing else.
 */
package kd.tmc.tm.business.opservice.rate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class RateSwapUnAuditOpService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Loads the six fields that process clears, plus composeno.
        List<String> selector = super.getSelector();
        selector.add("paysettletype");
        selector.add("recsettletype");
        selector.add("paybankacct");
        selector.add("recbankacct");
        selector.add("paybank");
        selector.add("recbank");
        selector.add("composeno");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {

        // Every bill in the batch is cleared the same way, with no condition checked first.
        for (DynamicObject bill : dataEntities) {
            // 清空结算方式及结算银行信息
            bill.set("paysettletype",null);
            bill.set("recsettletype",null);
            bill.set("paybankacct",null);
            bill.set("recbankacct",null);
            bill.set("paybank",null);
            bill.set("recbank",null);
        }
    }
}
