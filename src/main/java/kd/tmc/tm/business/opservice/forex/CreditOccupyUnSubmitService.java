/*
 * On unsubmit, releases the credit limit occupied by forex spot, forward, option and swap bills.
 * Spot, forward and option bills release only when iscredituse is true and the credituse reference
 * is non-empty. Swaps release when either nearend or farend is set. Other entity types pass
 * through without a call.
 */
package kd.tmc.tm.business.opservice.forex;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 外汇交易中心反提交更新可用额度
 *
 */
public class CreditOccupyUnSubmitService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // credituse must be loaded because process reads it as a referenced object for the
        // non-empty check.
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
        for( DynamicObject info : entities){
            if("tm_forex_forward".equals(info.getDataEntityType().getName())
                    || "tm_forex".equals(info.getDataEntityType().getName())
                    || "tm_forex_options".equals(info.getDataEntityType().getName())){
                //远期/即期/期权反提交更新额度
                boolean iscredituse = info.getBoolean("iscredituse");
                // Unlike unaudit, the extra credituse check means a bill flagged for credit use
                // but with no credit record selected gets no cancelCreditLimit call.
                if(iscredituse && EmptyUtil.isNoEmpty(info.getDynamicObject("credituse"))){
                    CreditLimitServiceHelper.cancelCreditLimit(info,null,false);
                }
            }else if("tm_forex_swaps".equals(info.getDataEntityType().getName())){
                //外汇掉期
                boolean far = info.getBoolean("farend");
                boolean near = info.getBoolean("nearend");
                // Swaps have no credituse check here, so either leg flag alone triggers the
                // release.
                if(far || near){
                    //反提交返还占用额度
                    CreditLimitServiceHelper.cancelCreditLimit(info,null,false);
                }
            }
        }
    }
}
