/*
 * On save or submit of a forward bill, builds its lifecycle by passing each bill to
 * ForexLifecycleService.init_forward. The selector adds the header dates, amounts and rate, plus
 * the lifecycle entry fields including lifecycle.seq, so that they are loaded before the helper
 * runs.
 */
package kd.tmc.tm.business.opservice.forex;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.tm.business.service.bizbill.forex.ForexLifecycleService;

/**
 * @description  外汇远期暂存提交操作初始化生命周期
 *
 */
public class ForexForwardSaveOrSubmitService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("isdaterange");
        selector.add("currency");
        selector.add("amount");
        selector.add("spotrate");
        selector.add("adjsettledate_start");
        selector.add("adjsettledate_end");
        selector.add("adjustsettledate");
        selector.add("lifecycle");
        selector.add("lifecycle.seq");
        selector.add("isdaterange_entry");
        selector.add("currency_entry");
        selector.add("amount_entry");
        selector.add("rate_entry");
        selector.add("startdate_entry");
        selector.add("enddate_entry");
        selector.add("adjdeliverydate_entry");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Bills are initialised one at a time with no entity type check. An exception from the
        // helper propagates and stops the loop for the remaining bills.
        for (DynamicObject tradeBill : dataEntities) {
            //初始化生命周期
            ForexLifecycleService.init_forward(tradeBill);
        }
    }
}
