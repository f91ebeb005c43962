/*
 * Collects cash flows, business records and profit-and-loss entries that a subclass's process
 * builds, then saves them in one step. Subclasses fill the shared lists while they loop over bills
 * and call saveBills once at the end.
 */
package kd.tmc.tm.business.opservice.trade.cfg;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.validator.NumericLimitValValidator;

/**
 * <p>交易单据配置器
 */
public abstract class AbsTradeBillCfgHandler {
    /**
     * Holds the bills of the subclass's product type, as chosen from the input by process.
     */
    protected List<DynamicObject> billDataEntities;
    protected List<DynamicObject> cashFlows = new ArrayList<>(10);
    protected List<DynamicObject> plInfos = new ArrayList<>(10);
    protected List<DynamicObject> bizRecords = new ArrayList<>(10);

    public abstract void process(DynamicObject[] billDataEntities);

    /**
     * Saves the non-empty lists in a fixed order: cash flows, then business records, then
     * profit-and-loss entries. The profit-and-loss entries go through NumericLimitValValidator
     * before they are saved.
     */
    protected void saveBills(){
        if(EmptyUtil.isNoEmpty(cashFlows)){
            SaveServiceHelper.save(cashFlows.toArray(new DynamicObject[0]));
        }
        if(EmptyUtil.isNoEmpty(bizRecords)){
            SaveServiceHelper.save(bizRecords.toArray(new DynamicObject[0]));
        }
        if(EmptyUtil.isNoEmpty(plInfos)){
            DynamicObject[] plInfoArray = plInfos.toArray(new DynamicObject[0]);
            NumericLimitValValidator.validate(plInfoArray);
            SaveServiceHelper.save(plInfoArray);
        }
    }

}
