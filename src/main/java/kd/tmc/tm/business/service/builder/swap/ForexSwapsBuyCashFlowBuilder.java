/*
 * Buy-side forex swap builder: position rows carry the trade currency, a buy direction and the buy
 * market. refresh reads only stored buy-direction rows.
 */
package kd.tmc.tm.business.service.builder.swap;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.model.ModelAgent;

public class ForexSwapsBuyCashFlowBuilder extends AbstractForexSwapsCashFlowBuilder{
    @Override
    protected void initPayAmount(Map<String, Object> cashFlow) {
        // The sign is -1 for a sell trade and +1 otherwise. The near leg takes amount with that
        // sign, and the far leg takes buyamount_far with the opposite sign. For example, a buy
        // trade with 1000 near and 1010 far gives 1000 and -1010.
        BigDecimal dir = BigDecimal.ONE;
        String direction = (String) model.getValue("tradedirect");
        if(TradeDirectionEnum.sell.getValue().equals(direction)) {
            dir = dir.negate();
        }
        BigDecimal amt ;
        if(cashFlow.get("no").equals("1")){
            amt = ((BigDecimal) model.getValue("amount")).multiply(dir);
        }else{
            amt = ((BigDecimal) model.getValue("buyamount_far")).multiply(dir.negate());
        }
        cashFlow.put("cfpayamount",amt);
    }

    @Override
    protected void initCurrency(Map<String, Object> cashFlow) {
        cashFlow.put("cfcurrency", model.getValue("currency"));
    }

    @Override
    protected void initOtherData(Map<String, Object> cashFlow){
        cashFlow.put("cfdirection", TradeDirectionEnum.buy);
    }

    @Override
    protected Long[] getMarket(ModelAgent model) {
        Long buyMarketId = ((DynamicObject)model.getValue("buymarket")).getLong("id");
        return new Long[]{buyMarketId};
    }

    @Override
    protected String getFilter() {
        return TradeDirectionEnum.buy.getValue();
    }
}
