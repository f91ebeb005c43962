/*
 * On submit, occupies credit limit for forex spot, forward, option and swap bills. The base
 * selector is extended with the credit fields, then process checks each bill's entity type. Spot,
 * forward and option bills occupy only when iscredituse is true, and swaps when either nearend or
 * farend is set. Any other entity type is skipped.
 */
package kd.tmc.tm.business.opservice.forex;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;

/**
 * @description  外汇即期/远期/期权/掉期提交进行额度占用
 *
 */
public class CreditOccupySubmitService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // Appends to the base selector so that these fields are loaded on the bills passed to
        // process.
        List<String> selector = super.getSelector();
        selector.add("credituse");
        selector.add("protecttype");
        selector.add("billno");
        selector.add("iscredituse");
        selector.add("nearend");
        selector.add("farend");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for(DynamicObject info : dataEntities){
            if("tm_forex_forward".equals(info.getDataEntityType().getName())
                    ||"tm_forex".equals(info.getDataEntityType().getName())
                    || "tm_forex_options".equals(info.getDataEntityType().getName())){
                //远期/即期/期权
                boolean iscredituse = info.getBoolean("iscredituse");
                if(iscredituse) {
                    // A bill whose iscredituse is false makes no call, so it occupies nothing.
                    CreditLimitServiceHelper.confirmCreditLimit(info,null,false);
                }
            }else if("tm_forex_swaps".equals(info.getDataEntityType().getName())){
                //外汇掉期
                boolean nearend = info.getBoolean("nearend");
                boolean farend = info.getBoolean("farend");
                // A swap needs only one of its two leg flags set, and the single call is made once
                // for the whole bill.
                if(nearend || farend) {
                    CreditLimitServiceHelper.confirmCreditLimit(info,null,false);
                }
            }
        }
    }
}
