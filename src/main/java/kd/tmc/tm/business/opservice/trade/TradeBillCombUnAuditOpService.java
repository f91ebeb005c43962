/*
 * Handles unaudit of trade bills. Only when the operation carries the combtrade_unaudit variable
 * is each bill reset to status B and its compose number cleared. A plain unaudit leaves both
 * fields unchanged.
 */
package kd.tmc.tm.business.opservice.trade;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class TradeBillCombUnAuditOpService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {

        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("composeno");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // 组合交易反审核时，清空组合单号，并重置单据状态
        boolean opFromComb = getOperationVariable().containsKey("combtrade_unaudit");
        for (DynamicObject trade : dataEntities) {
            if (opFromComb) {
                trade.set("billstatus", "B");
                trade.set("composeno", null);
            }
        }
    }
}
