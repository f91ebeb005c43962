/*
 * On unaudit, returns the credit limit occupied by forex spot, forward, option and swap bills. It
 * uses the same entity types and flag checks as the submit-time occupation, but calls
 * cancelCreditLimit instead. When the operation variables contain the combtrade_unaudit key, the
 * whole batch is skipped and nothing is released.
 */
package kd.tmc.tm.business.opservice.forex;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;

/**
 * @description  外汇即期/远期/期权/掉期反审核更新可用额度
 *
 */
public class CreditOccupyUnAuditService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("credituse");
        selector.add("protecttype");
        selector.add("billno");
        selector.add("iscredituse");
        selector.add("farend");
        selector.add("nearend");
        return selector;
    }

    @Override
    public void process(DynamicObject[] entities) throws KDException {
        //组合交易发起的反审核不处理额度
        boolean opFromComb = getOperationVariable().containsKey("combtrade_unaudit");
        // Only the presence of the key matters, not its value, and it is checked once for the
        // batch before any bill is examined.
        if(opFromComb){
            return;
        }
        for( DynamicObject entity : entities){
            if("tm_forex_forward".equals(entity.getDataEntityType().getName())
                    || "tm_forex".equals(entity.getDataEntityType().getName())
                    || "tm_forex_options".equals(entity.getDataEntityType().getName())){
                //远期/即期/期权
                boolean iscredituse = entity.getBoolean("iscredituse");
                // The same flag that decides occupation at submit decides the release here.
                if(iscredituse ){
                    //反审核返还占用额度
                    CreditLimitServiceHelper.cancelCreditLimit(entity,null,false);
                }
            }else if("tm_forex_swaps".equals(entity.getDataEntityType().getName())) {
                //外汇掉期
                boolean far = entity.getBoolean("farend");
                boolean near = entity.getBoolean("nearend");
                // Either leg flag is enough to release, which matches the condition the submit
                // service uses to occupy a swap.
                if(far || near){
                    //反审核返还占用额度
                    CreditLimitServiceHelper.cancelCreditLimit(entity,null,false);
                }
            }
        }
    }

}
