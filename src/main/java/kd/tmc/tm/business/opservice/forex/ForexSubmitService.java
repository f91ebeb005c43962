/*
 * On submit, resets the available buy and sell amounts of forward and swap bills to their full
 * amounts. Only bills whose status is empty, saved or submitted are changed. Swaps take the
 * far-leg amounts and forwards take the header amounts. Each target field is written only if the
 * bill's entity type defines it.
 */
package kd.tmc.tm.business.opservice.forex;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 外汇远期/掉期提交、提交后状态变更 撤销状态
 *
 */
public class ForexSubmitService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector(){
        List<String> selector = super.getSelector();
        selector.add("validbuyamt");
        selector.add("validsellamt");
        selector.add("forwrate");
        selector.add("adjustsettledate");
        selector.add("amount");
        selector.add("sellamount");
        selector.add("buyamount_far");
        selector.add("sellamount_far");
        return selector;
    }
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject info : dataEntities) {
            // Spot and option bills pass through unchanged.
            if("tm_forex_forward".equals(info.getDataEntityType().getName()) || "tm_forex_swaps".equals(info.getDataEntityType().getName())){
                //提交 撤销状态情况 下 可用金额 回填成原币金额
                if(EmptyUtil.isEmpty(info.getString("billstatus"))
                        || TcBillStatusEnum.SAVE.getValue().equals(info.getString("billstatus"))
                        || TcBillStatusEnum.SUBMIT.getValue().equals(info.getString("billstatus"))){
                    // Swaps copy from the far-leg fields, so a buyamount_far of 1,000,000 becomes
                    // a validbuyamt of 1,000,000. Forwards copy from amount and sellamount
                    // instead.
                    if ("tm_forex_swaps".equals(info.getDataEntityType().getName())){
                        if (info.getDataEntityType().getProperties().containsKey("validbuyamt")) {
                            info.set("validbuyamt", info.get("buyamount_far"));
                        }
                        if(info.getDataEntityType().getProperties().containsKey("validsellamt")){
                            info.set("validsellamt",info.get("sellamount_far"));
                        }
                    }else{
                        // validbuyamt and validsellamt are checked separately, so an entity type
                        // defining only one of them still gets that one filled.
                        if (info.getDataEntityType().getProperties().containsKey("validbuyamt")) {
                            info.set("validbuyamt", info.get("amount"));
                        }
                        if(info.getDataEntityType().getProperties().containsKey("validsellamt")){
                            info.set("validsellamt",info.get("sellamount"));
                        }
                    }
                }
            }
        }
    }
}
