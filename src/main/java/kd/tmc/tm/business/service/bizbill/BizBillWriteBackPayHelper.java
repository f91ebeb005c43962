/*
 * Decides which amount column, and matching currency column, of a business bill hold the money to
 * write back for payment. The choice rests on the product's entity type, the bill's operation and
 * sometimes the trade bill's direction, delivery way or swap type. The public method picks the
 * amount column through a switch on the operation, asking two private helpers for
 * direction-dependent columns. A pairing helper then attaches the currency column. Combinations
 * the switch does not map leave no column and end in a KDBizException.
 */
package kd.tmc.tm.business.service.bizbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.SettleTagEnum;
import kd.tmc.tm.common.enums.SwapTypeEnum;
import kd.tmc.tm.common.helper.ForexOptionsHelper;

import org.apache.commons.lang3.tuple.Pair;

public class BizBillWriteBackPayHelper {
    /**
     * Bill property names, with dotted paths into the trade bill. They cover the operate,
     * protecttype, cashflow and tradebill fields read below, plus amount, currency and bill-number
     * fields.
     */
    public static final String[] BIZ_BILL_PROPS = new String[] {"protecttype", "operate", "cashflow_pay", "cashflow_rec",
            "tradebill", "plamt", "settleamount", "bizamt2", "bizamt1", "plcurrency", "settlecurrency",
            "paycurrency", "reccurrency","billno", "billstatus", "exchangebillno", "recbillno", "paybillno",
            "tradebill.currency", "tradebill.sellcurrency", "tradebill.deliveryway", "tradebill.rateswaptype",
            "tradebill.tradedirect", "tradebill.tradetype"};

    /**
     * Usually returns one pair. Only a delivery on a forward or swap with an empty settleTag
     * returns two: the profit-and-loss pair first, then the delivery pair.
     */
    public static List<Pair<String, String>> getAmtAndCurrencyColName(DynamicObject bizBill, String settleTag) {
        List<Pair<String, String>> colNamePair = new ArrayList<>(1);

        DynamicObject protectType = bizBill.getDynamicObject("protecttype");
        String entityType = ProductTypeEnum.getEnumByValue(protectType.getString("number")).getEntity();
        String op = bizBill.getString("operate");
        // valueOf throws IllegalArgumentException when the stored operate text matches no
        // BizOperateEnum constant, and NullPointerException when it is null.
        BizOperateEnum operate = BizOperateEnum.valueOf(op);
        String amtCol = null;
        switch (operate) {
            case bdelivery:
            case bdelivery_n:
            case bdelivery_f:
                // Deliveries on any other product break with no column, which makes the pairing
                // step throw.
                if (!"tm_forex_forward".equals(entityType) && !"tm_forex_swaps".equals(entityType)) {
                    break;
                }
                // 未指定结算标识时，同时返回损益列和交割金额列
                if (EmptyUtil.isEmpty(settleTag)) {
                    colNamePair.add(getAmtAndCurrencyColNamePair(entityType, "plamt"));
                    colNamePair.add(getAmtAndCurrencyColNamePair(entityType, getAmtColForDey(bizBill)));
                    return colNamePair;
                }
                if (SettleTagEnum.PL.getValue().equals(settleTag)) {
                    amtCol = "plamt";
                    break;
                }
                // Any non-empty tag other than the PL value takes the delivery amount, picked by
                // trade direction.
                amtCol = getAmtColForDey(bizBill);
                break;
            case flat:
                // These checks are independent ifs, so a flat on a product outside the four listed
                // leaves amtCol null.
                if ("tm_forex".equals(entityType) || "tm_forex_forward".equals(entityType)) {
                    amtCol = "plamt";
                }
                if ("tm_forex_options".equals(entityType)) {
                    amtCol = "settleamount";
                }
                if ("tm_ratebound".equals(entityType)) {
                    amtCol = "settleamount";
                }
                break;
            case flat_f:
            case flat_n:
                if ("tm_forex_swaps".equals(entityType)) {
                    amtCol = "plamt";
                }
                break;
            case exercise:
                if ("tm_forex_options".equals(entityType)) {
                    DynamicObject tradeBill = bizBill.getDynamicObject("tradebill");
                    String deliveryWay = tradeBill.getString("deliveryway");
                    // Deliverable options pay in one of the two business amounts, chosen by option
                    // side. Any other delivery way settles the net settleamount.
                    if (DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)){
                        amtCol = getAmtColForDeyOption(bizBill);
                    }else {
                        amtCol = "settleamount";
                    }
                }
                if ("tm_ratebound".equals(entityType)) {
                    amtCol = "settleamount";
                }
                // 利率掉期行权不存在
                break;
            case expiredey_f:
            case expiredey_n:
            case expiredey:
                if ("tm_forex".equals(entityType) || "tm_forex_swaps".equals(entityType) ) {
                    amtCol = getAmtColForDey(bizBill);
                }

                // A forward whose delivery way is neither deliverable nor non-deliverable keeps
                // amtCol null and is rejected below.
                if ("tm_forex_forward".equals(entityType)) {
                    DynamicObject tradeBill = bizBill.getDynamicObject("tradebill");
                    String deliveryWay = tradeBill.getString("deliveryway");
                    if (DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)) {
                        amtCol = getAmtColForDey(bizBill);
                    }
                    if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)) {
                        amtCol = "plamt";
                    }
                }
                break;
            case defer_f:
            case defer_n:
            case defer:
            case maudate_f:
            case maudate_n:
            case maudate:
                if ("tm_forex_forward".equals(entityType) || "tm_forex_swaps".equals(
                        entityType)) {
                    amtCol = "plamt";
                }
                // 期权、互换、利率掉期、汇率掉期没有到期展期
                break;
            case interestpay:
                if ("tm_rateswap".equals(entityType)) {
                    Long payCashflow = bizBill.getLong("cashflow_pay");
                    Long recCashflow = bizBill.getLong("cashflow_rec");
                    // With both cash-flow ids present, the swap type decides: rate swaps use
                    // settleamount, currency swaps use bizamt1, and any other type leaves the
                    // column unset. If either id is missing, bizamt1 is used.
                    if (!EmptyUtil.isAnyoneEmpty(new Object[] {payCashflow, recCashflow})) {
                        DynamicObject tradeBill = bizBill.getDynamicObject("tradebill");
                        String swapType = tradeBill.getString("rateswaptype");
                        if (SwapTypeEnum.rate.getValue().equals(swapType)) {
                            amtCol = "settleamount";
                        }
                        if (SwapTypeEnum.currency.getValue().equals(swapType)) {
                            amtCol = "bizamt1";
                        }
                    } else {
                        amtCol = "bizamt1";
                    }
                }
                if ("tm_forwrateagree".equals(entityType)) {
                    amtCol = "settleamount";
                }
                break;
            case capitalpay:
                if ("tm_rateswap".equals(entityType)){
                    amtCol = "bizamt1";
                }
                break;
            case pay:
                if ("tm_structdeposit".equals(entityType)){
                    amtCol = "settleamount";
                }
                break;
            default:
                break;
        }
        // A null amtCol reaching this call means the operation and product were not mapped above.
        Pair<String, String> pairs = getAmtAndCurrencyColNamePair(entityType, amtCol);
        colNamePair.add(pairs);
        return colNamePair;
    }

    /**
     * Throws when amtCol is null, so every unmapped case surfaces here. The message names only the
     * entity type.
     */
    private static Pair<String, String> getAmtAndCurrencyColNamePair(String entityType, String amtCol) {
        if (amtCol == null) {
            throw new KDBizException("Unknown entityType of bizBill:" + entityType);
        }
        // Rate swaps always pair with paycurrency, whatever amount column was chosen.
        if ("tm_rateswap".equals(entityType)) {
            return Pair.of(amtCol, "paycurrency");
        } else {
            String currencyCol;
            if ("bizamt1".equals(amtCol)) {
                currencyCol = "currency";
            }else if ("bizamt2".equals(amtCol)) {
                currencyCol = "sellcurrency";
            }else if ("plamt".equals(amtCol)) {
                currencyCol = "plcurrency";
            }else {
                // Any other column, such as settleamount, uses settlecurrency.
                currencyCol = "settlecurrency";
            }
            return Pair.of(amtCol, currencyCol);
        }
    }
    /**
     * The direction flips for operations whose name contains "_f" after the first character. For
     * example, bdelivery_f on a buy gives bizamt1, while bdelivery on a buy gives bizamt2; sells
     * give the opposite column.
     */
    private static String getAmtColForDey(DynamicObject bizBill) {
        DynamicObject tradeBill = bizBill.getDynamicObject("tradebill");
        String tradeDirection = tradeBill.getString("tradedirect");
        String operate = bizBill.getString("operate");
        if (operate.indexOf("_f") > 0) {
            if (TradeDirectionEnum.buy.getValue().equals(tradeDirection)) {
                return "bizamt1";
            }
            return "bizamt2";
        }
        if (TradeDirectionEnum.buy.getValue().equals(tradeDirection)) {
            return "bizamt2";
        }
        return "bizamt1";
    }
    /**
     * Options use the trade type as well as the direction. When the helper check returns true the
     * result is bizamt2, otherwise bizamt1.
     */
    private static String getAmtColForDeyOption(DynamicObject bizBill) {
        DynamicObject tradeBill = bizBill.getDynamicObject("tradebill");
        String tradeDirection = tradeBill.getString("tradedirect");
        String tradeType = tradeBill.getString("tradetype");
        boolean isTrue = ForexOptionsHelper.callAndBuyORPutAndsell(tradeDirection, tradeType);
        if(isTrue){
            return "bizamt2";
        }
        return "bizamt1";
    }
}
