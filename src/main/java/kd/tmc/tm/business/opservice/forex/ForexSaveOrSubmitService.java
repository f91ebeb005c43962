/*
 * On save or submit of a forex bill, fills the buy and sell currency and amount fields by passing
 * each bill to ForexHelper.setBuyAmtAndSellAmtInfo. The selector loads the near and far leg
 * currencies and amounts, the pair, trade direction, trade type and protection type, so they are
 * available on each bill.
 */
package kd.tmc.tm.business.opservice.forex;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.tm.common.helper.ForexHelper;

public class ForexSaveOrSubmitService extends AbstractTmcBizOppService{
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("protecttype");
        selector.add("currency");
        selector.add("amount");
        selector.add("sellcurrency");
        selector.add("sellamount");
        selector.add("pair");
        selector.add("tradedirect");
        selector.add("buy_currency");
        selector.add("buy_amount");
        selector.add("sell_currency");
        selector.add("sell_amount");
        selector.add("far_buy_currency");
        selector.add("far_buy_amount");
        selector.add("far_sell_currency");
        selector.add("far_sell_amount");
        selector.add("tradetype");
        return selector;
    }
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // There is no entity type check here, unlike the credit services, so every bill in the
        // batch goes to the helper.
        for (DynamicObject tradeBill : dataEntities) {

            // 更新 买入交易币种，卖出交易金额
            ForexHelper.setBuyAmtAndSellAmtInfo(tradeBill);
        }
    }

}
