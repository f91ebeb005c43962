/*
 * On save or submit of a swap bill, builds its lifecycle by passing each bill to
 * ForexLifecycleService.init_swaps. The selector adds the rates, near and far settlement dates,
 * and the lifecycle entry fields with seq and swapdir_entry, so that they are loaded for the
 * helper.
 */
package kd.tmc.tm.business.opservice.forex;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.tm.business.service.bizbill.forex.ForexLifecycleService;

/**
 * @description 外汇掉期暂存提交操作初始化生命周期
 *
 */
public class ForexSwapsSaveOrSubmitService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("currency");
        selector.add("amount");
        selector.add("spotrate");
        selector.add("forwrate");
        selector.add("adjustsettledate");
        selector.add("adjustsettledate_far");
        selector.add("lifecycle");
        selector.add("lifecycle.seq");
        selector.add("swapdir_entry");
        selector.add("currency_entry");
        selector.add("amount_entry");
        selector.add("rate_entry");
        selector.add("adjdeliverydate_entry");

        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Bills are handled one at a time with no entity type check.
        for (DynamicObject tradeBill : dataEntities) {
            //初始化生命周期
            ForexLifecycleService.init_swaps(tradeBill);
        }
    }
}
