/*
 * On submit, initialises buy settlement information for each bill through SettleInfoHelper, one
 * bill at a time. getSelector loads the product and the pay and receive settlement fields. It also
 * loads the swap and repo types, plus the org, counterparty, currencies and buy settlement amount
 * needed for buy settlement.
 */
package kd.tmc.tm.business.opservice.trade;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.tm.common.helper.SettleInfoHelper;

/**
 * 交易单据提交操作
 */
public class TradeBillSubmitOpService extends AbstractTmcBizOppService{

    @Override
    public List<String> getSelector() {
        // These fields are added on top of the base list so that they are loaded for the submit
        // processing below.
        List<String> sic = super.getSelector();
        // 产品
        sic.add("protecttype");
        // 付款
        sic.add("paysettletype");
        sic.add("paybankacct");
        sic.add("paybank");
        // 收款
        sic.add("recsettletype");
        sic.add("recbankacct");
        sic.add("recbank");
        // 利率掉期
        sic.add("rateswaptype");
        // 债券回购
        sic.add("initpriextype");
        //买入结算 所需字段
        sic.add("org");
        sic.add("counterparty");
        sic.add("currency");
        sic.add("reccurrency"); //收款币种
        sic.add("recinitexamount");
        sic.add("premiumcurrency");
        sic.add("buysettleamt"); //买入结算金额

        return sic;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject bill : dataEntities) {
            // Each bill is initialised independently; no state is shared between iterations.
            SettleInfoHelper.initBuySettleInfo(bill);
        }
    }
}
