/*
 * Sets the buy settlement amount on a trade bill in place, choosing the rule by the bill's entity
 * type. Nothing is saved here, so the caller must persist the bill.
 */
package kd.tmc.tm.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.tm.common.enums.SwapExchangeType;
import kd.tmc.tm.common.enums.SwapTypeEnum;

/**
 * 交易单买入结算信息公共类。
 */
public class SettleInfoHelper {

    /**
     * 提交时初始化买入结算金额（buysettleamt），只处理有买入结算的交易：
     * <ul>
     * <li>外汇期权：期权费，买入期权付出为负、卖出期权收取为正；</li>
     * <li>利率互换：期初本金实际交换的货币互换取收款端期初交换金额（recinitexamount）；
     * 其余互换没有买入结算，清空结算方式、结算账户与开户行，结算金额为 0；</li>
     * <li>结构性存款、债券：交易金额（amount）。</li>
     * </ul>
     * 其他交易不处理。
     */
    public static void initBuySettleInfo(DynamicObject bill) {
        // The branch is chosen by the entity type name, not by a field value, so other bill types
        // pass through unchanged.
        String entity = bill.getDataEntityType().getName();
        switch (entity) {
            case "tm_forex_options":
                BigDecimal premium = bill.getBigDecimal("premium");
                premium = premium == null ? BigDecimal.ZERO : premium;
                // For example, a premium of 5000 gives −5000 when tradedirect is buy. Any other
                // value, including null, gives +5000.
                bill.set("buysettleamt", TradeDirectionEnum.buy.getValue().equals(bill.getString("tradedirect")) ? premium.negate() : premium);
                break;
            case "tm_rateswap":
                // Both conditions are needed. A currency swap whose initial exchange is not Actual
                // goes to the else branch.
                if (SwapTypeEnum.currency.getValue().equals(bill.getString("rateswaptype"))
                        && SwapExchangeType.Actual.getValue().equals(bill.getString("initpriextype"))) {
                    // recinitexamount is copied as is, so a null value stays null.
                    bill.set("buysettleamt", bill.getBigDecimal("recinitexamount"));
                } else {
                    // Both the pay side and the receive side settlement fields are cleared, not
                    // just one side.
                    bill.set("paysettletype", null);
                    bill.set("paybankacct", null);
                    bill.set("paybank", null);
                    bill.set("recsettletype", null);
                    bill.set("recbankacct", null);
                    bill.set("recbank", null);
                    bill.set("buysettleamt", BigDecimal.ZERO);
                }
                break;
            case "tm_structdeposit":
            case "tm_bond_fix":
            case "tm_bond_float":
                // A null amount is copied as null.
                bill.set("buysettleamt", bill.getBigDecimal("amount"));
                break;
            default:
                break;
        }
    }
}
