/*
 * Sell-side forex swap builder: position rows carry the sell currency, a sell direction and the
 * sell market. refresh reads only stored sell-direction rows.
 */
package kd.tmc.tm.business.service.builder.swap;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.model.ModelAgent;

public class ForexSwapsSellCashFlowBuilder extends AbstractForexSwapsCashFlowBuilder {
    @Override
    protected void initPayAmount(Map<String, Object> cashFlow) {
        // The sign is -1 for a buy trade and +1 otherwise. The near leg takes sellamount with that
        // sign, and the far leg takes sellamount_far with the opposite sign. For example, a buy
        // trade selling 1000 near and 1010 far gives -1000 and 1010.
        BigDecimal dir = BigDecimal.ONE;
        String direction = (String) model.getValue("tradedirect");
        if(TradeDirectionEnum.buy.getValue().equals(direction)) {
            dir = dir.negate();
        }
        BigDecimal amt ;
        if(cashFlow.get("no").equals("1")){
            amt = ((BigDecimal) model.getValue("sellamount")).multiply(dir);
        }else{
            amt = ((BigDecimal) model.getValue("sellamount_far")).multiply(dir.negate());
        }
        cashFlow.put("cfpayamount",amt);
    }

    @Override
    protected void initCurrency(Map<String, Object> cashFlow) {
        cashFlow.put("cfcurrency", model.getValue("sellcurrency"));
    }

    @Override
    protected void initOtherData(Map<String, Object> cashFlow){
        cashFlow.put("cfdirection", TradeDirectionEnum.sell);
    }

    @Override
    protected Long[] getMarket(ModelAgent model) {
        Long sellMarketId = ((DynamicObject)model.getValue("sellmarket")).getLong("id");
        return new Long[]{sellMarketId};
    }

    @Override
    protected String getFilter() {
        return TradeDirectionEnum.sell.getValue();
    }
}
