/*
 * Checks lifecycle bills before a settlement-type operation. A bill must first be audited, and its
 * stored status is re-read to confirm it has not changed. Then a switch on the bill's operate
 * value and on the product entity (taken from protecttype) applies per-operation amount rules.
 * Next, the running operation key picks a downstream check: settle rejects bills that already have
 * receipt, payment or exchange bills, while genpaybill and genrecbill check their own target types
 * and call check to see whether that cash direction applies at all. If the call_by_settle_op
 * option variable is present, the whole validation is skipped.
 */
package kd.tmc.tm.business.validate.business;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.ExRateCalMethodEnum;
import kd.tmc.tm.common.enums.SwapTypeEnum;
import kd.tmc.tm.common.resource.TeBizResource;

/**
 * 交易生命周期结算操作校验器
 *
 */
public class BusinessBillSettleOpValidator extends AbstractTmcBizOppValidator {

    /**
     * Extends the parent's field list with the bill fields read in validate and check. tradebill
     * and protecttype are references whose own properties (number, deliveryway, rateswaptype,
     * tradedirect) are read later.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("billstatus");
        sic.add("operate");
        sic.add("tradebill");
        sic.add("plamt");
        sic.add("exratecalmtd");
        sic.add("settleamount");
        sic.add("protecttype");
        sic.add("cashflow_pay");
        sic.add("cashflow_rec");
        sic.add("bizamt1");
        sic.add("bizamt2");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // With this variable set, every bill passes unchecked and no error is added for any of
        // them.
        if (getOption().containsVariable("call_by_settle_op")) {
            return;
        }

        // Loops over the inherited dataEntities field, not the parameter. Errors are recorded per
        // bill, so one failing bill does not stop the checks on the others.
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject tradeBill = bill.getDynamicObject("tradebill");
            DynamicObject productType = bill.getDynamicObject("protecttype");
            // Every product branch below compares this entity name, for example tm_forex_options,
            // tm_forex_forward or tm_rateswap.
            String entityType = ProductTypeEnum.getEnumByValue(productType.getString("number")).getEntity();

            String billStatus = bill.getString("billstatus");
            // Only audited bills go on; any other status, including settling or settled, gets this
            // one error and no further checks.
            if (!TcBillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                addErrorMessage(data, ResManager.loadKDString("只能对已审核但未结算的生命周期单进行操作，请重新选择数据。",  "BusinessBillSettleOpValidator_3", "tmc-tm-business", new Object[0]));
            } else {
                // Reloads just billstatus from storage, so a status changed elsewhere after the
                // page loaded is caught; the in-memory value alone would miss it.
                DynamicObject newObject = TmcDataServiceHelper.loadSingle(bill.getLong("id"), "tm_businessbill", "billstatus");//重新获取单据，校验提交后单据状态是否已变更
                if (!newObject.getString("billstatus").equals(billStatus)) {
                    addErrorMessage(data, ResManager.loadKDString("单据状态已变更，请重新选择数据。",  "BusinessBillSettleOpValidator_2", "tmc-tm-business", new Object[0]));
                } else {
                    String operate = bill.getString("operate");
                    // valueOf throws for a name that is not a BizOperateEnum constant, so operate
                    // must hold an exact constant name such as exercise or flat_n.
                    BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
                    switch (bizOp) {
                        // For a non-deliverable FX option, exercise needs a nonzero settleamount.
                        // compareTo treats 0.00 as zero, which BigDecimal.equals would not; other
                        // products and delivery ways pass this case unchecked.
                        case exercise:
                            //行权 外汇期权，交割方式：无本金交割，当到期损益不为0时，行权操作才有效
                            if ("tm_forex_options".equals(entityType) &&
                                    DeliveryWayEnum.non_deliverable.getValue().equals(tradeBill.get("deliveryway"))) {
                                BigDecimal settleAmount = bill.getBigDecimal("settleamount");
                                // 到期损益为0时不能操作行权操作
                                if (BigDecimal.ZERO.compareTo(settleAmount) == 0) {
                                    addErrorMessage(data, ResManager.loadKDString("行权损益为0，无需进行%s，请重新选择数据。",  "BusinessBillSettleOpValidator_12", "tmc-tm-business", new Object[]{getOperationName()}));
                                }
                            }
                            break;
                        // Only plain expiredey is checked here, and only for non-deliverable
                        // forwards needing a nonzero plamt; expiredey_n and expiredey_f fall to
                        // default and pass, though check handles all three.
                        case expiredey:
                            //到期交割
                            //远期，交割方式：无本金交割
                            if ("tm_forex_forward".equals(entityType) &&
                                    DeliveryWayEnum.non_deliverable.getValue().equals(tradeBill.get("deliveryway"))) {
                                BigDecimal pl = bill.getBigDecimal("plamt");
                                // 交易生命周期单中必须有到期损益
                                if (BigDecimal.ZERO.compareTo(pl) == 0) {
                                    addErrorMessage(data, ResManager.loadKDString("只能对有损益产生的生命周期单进行%s操作，请重新选择数据。",  "BusinessBillSettleOpValidator_11", "tmc-tm-business", new Object[]{getOperationName()}));
                                }
                            }
                            break;
                        // Rate configuration adds an error for every product, so this validator
                        // never lets it through.
                        case exratecfg:
                            //汇率配置
                            addErrorMessage(data, TeBizResource.checkBusinessSettleOperate(BizOperateEnum.exratecfg.getName()));
                            break;
                        // Rate configuration is always rejected; structured deposits just get a
                        // more specific message.
                        case ratecfg:
                            //利率配置
                            if ("tm_structdeposit".equals(entityType)) {
                                addErrorMessage(data, ResManager.loadKDString("只能对利息/本金收取的生命周期单进行操作，请重新选择数据。",  "BusinessBillSettleOpValidator_1", "tmc-tm-business", new Object[0]));
                            } else {
                                addErrorMessage(data, TeBizResource.checkBusinessSettleOperate(BizOperateEnum.ratecfg.getName()));
                            }
                            break;
                        // Giving up exercise is always rejected here, whatever the product.
                        case giveup:
                            //放弃行权
                            addErrorMessage(data, TeBizResource.checkBusinessSettleOperate(BizOperateEnum.giveup.getName()));
                            break;
                        // For FX forwards and swaps, both a nonzero plamt and the RatePlusFwdPips
                        // rate method are required. Both errors can be added to the same bill;
                        // other products pass.
                        case defer:
                        case maudate:
                        case defer_n:
                        case defer_f:
                        case maudate_n:
                        case maudate_f:
                            //提前 展期 远期 远掉多个  外汇掉期+  远期/近腿
                            if ("tm_forex_forward".equals(entityType) ||
                                    "tm_forex_swaps".equals(entityType)) {
                                BigDecimal plAmt = bill.getBigDecimal("plamt");
                                // 交易生命周期单中必须有到期损益
                                if (BigDecimal.ZERO.compareTo(plAmt) == 0) {
                                    addErrorMessage(data, ResManager.loadKDString("只能对有损益产生的生命周期单进行操作，请重新选择数据。",  "BusinessBillSettleOpValidator_4", "tmc-tm-business", new Object[0]));
                                }
                                //校验是否有现金损益
                                String exRateCalMtd = bill.getString("exratecalmtd");
                                if (!ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(exRateCalMtd)) {
                                    addErrorMessage(data, ResManager.loadKDString("生命周期单没有现金损益需要%s，请重新选择数据。",  "BusinessBillSettleOpValidator_5", "tmc-tm-business", new Object[]{getOperationName()}));
                                }
                            }
                            break;
                        // flat, flat_n and flat_f share one body. FX options need a nonzero
                        // settleamount; spot FX, forwards and swaps need a nonzero plamt. Any
                        // other entity passes.
                        case flat:
                            //平仓 平仓多个  平仓近腿 外汇普通单，外汇远期，外汇掉期
                        case flat_n:
                        case flat_f:
                            if ("tm_forex_options".equals(entityType)) {
                                BigDecimal settleAmount = bill.getBigDecimal("settleamount");
                                // 外汇期权平仓时 平仓期权费为0不能进行结算操作
                                if (BigDecimal.ZERO.compareTo(settleAmount) == 0) {
                                    addErrorMessage(data, ResManager.loadKDString("生命周期单平仓期权费为0，无需进行%s操作。",  "BusinessBillSettleOpValidator_0", "tmc-tm-business", new Object[]{getOperationName()}));
                                }
                            }
                            if ("tm_forex".equals(entityType) || "tm_forex_forward".equals(entityType) ||
                                    "tm_forex_swaps".equals(entityType)) {
                                BigDecimal pl = bill.getBigDecimal("plamt");
                                // 交易生命周期单中必须有到期损益
                                if (BigDecimal.ZERO.compareTo(pl) == 0) {
                                    addErrorMessage(data, ResManager.loadKDString("只能对有损益产生的生命周期单进行%s操作，请重新选择数据。",  "BusinessBillSettleOpValidator_11", "tmc-tm-business", new Object[]{getOperationName()}));
                                }
                            }
                            break;
                        // For a rate-type swap, the amount tested depends on which cash flow ids
                        // are present. Both set tests settleamount, only pay set tests bizamt1,
                        // and otherwise bizamt2 is tested. Example: cashflow_pay empty and
                        // cashflow_rec set tests bizamt2. Forward rate agreements below test
                        // settleamount instead.
                        case interestpay: //结算 本金互换 结算重置变更
                            if ("tm_rateswap".equals(entityType)) {
                                String swapType = tradeBill.getString("rateswaptype");
                                if (SwapTypeEnum.rate.getValue().equals(swapType)) {
                                    Long cashflow_pay = bill.getLong("cashflow_pay");
                                    Long cashflow_rec = bill.getLong("cashflow_rec");
                                    BigDecimal settleAmount;
                                    // 此处仅专门针对现金金额为0才拦截生成单据
                                    if (!EmptyUtil.isAnyoneEmpty(cashflow_pay, cashflow_rec)) {
                                        settleAmount = bill.getBigDecimal("settleamount");
                                    } else if (!EmptyUtil.isEmpty(cashflow_pay)) {
                                        settleAmount = bill.getBigDecimal("bizamt1");
                                    } else {
                                        settleAmount = bill.getBigDecimal("bizamt2");
                                    }
                                    // 到期损益为0时不能操作结算操作
                                    if (BigDecimal.ZERO.compareTo(settleAmount) == 0) {
                                        addErrorMessage(data, ResManager.loadKDString("生命周期单结算金额为0，无需进行结算操作。",  "BusinessBillSettleOpValidator_13", "tmc-tm-business", new Object[0]));
                                    }
                                }
                            }

                            //利率协议
                            if ("tm_forwrateagree".equals(entityType)) {
                                BigDecimal settleAmount = bill.getBigDecimal("settleamount");
                                // 金额为0时不能操作结算操作
                                if (BigDecimal.ZERO.compareTo(settleAmount) == 0) {
                                    addErrorMessage(data, ResManager.loadKDString("生命周期单金额为0，无需进行结算操作。",  "BusinessBillSettleOpValidator_14", "tmc-tm-business", new Object[0]));
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    // The operation key of the running operation, not the bill's operate field,
                    // chooses the downstream check. It runs even when the switch above already
                    // added errors; keys other than settle, genpaybill and genrecbill get no
                    // downstream check.
                    String op = getOperateKey();
                    // Looks up bills generated from this bill type and id; any receipt, payment or
                    // exchange bill already downstream blocks settlement, so cash documents are
                    // not created twice.
                    if ("settle".equals(op) &&
                            TmcBotpHelper.isExistTargetBills(bill.getDataEntityType().getName(), bill.getLong("id"),
                                    new String[]{"cas_recbill", "cas_paybill", "cas_exchangebill"})) {
                        this.addErrorMessage(data, ResManager.loadKDString("下游已经存在收款/付款单或外币兑换单，不允许再次生成。",  "BusinessBillSettleOpValidator_6", "tmc-tm-business", new Object[0]));
                    } else if ("genpaybill".equals(op)) {
                        // 付款单和外币兑换单中只要存在一种不允许生成付款单
                        if (TmcBotpHelper.isExistTargetBills(bill.getDataEntityType().getName(), bill.getLong("id"),
                                new String[]{"cas_paybill", "cas_exchangebill"})) {
                            this.addErrorMessage(data, ResManager.loadKDString("下游已经存在付款单或外币兑换单，不允许再次生成。",  "BusinessBillSettleOpValidator_7", "tmc-tm-business", new Object[0]));
                        }
                        // check decides whether the product, operation and sign of the amount call
                        // for a payment at all; this error and the existing-bill error can both be
                        // added.
                        if (!this.check(bill, op)) {
                            this.addErrorMessage(data, ResManager.loadKDString("无需生成付款单，请检查。",  "BusinessBillSettleOpValidator_9", "tmc-tm-business", new Object[0]));
                        }
                    } else if ("genrecbill".equals(op)) {
                        // 收款单和外币兑换单中只要存在一种不允许生成收款单
                        if (TmcBotpHelper.isExistTargetBills(bill.getDataEntityType().getName(), bill.getLong("id"),
                                new String[]{"cas_recbill", "cas_exchangebill"})) {
                            this.addErrorMessage(data, ResManager.loadKDString("下游已经存在收款单或外币兑换单，不允许再次生成。",  "BusinessBillSettleOpValidator_8", "tmc-tm-business", new Object[0]));
                        }
                        // Same rule for receipts: check must find a case that calls for a receipt
                        // bill.
                        if (!this.check(bill, op)) {
                            this.addErrorMessage(data, ResManager.loadKDString("无需生成收款单，请检查。",  "BusinessBillSettleOpValidator_10", "tmc-tm-business", new Object[0]));
                        }
                    }
                }
            }
        }
    }

    /**
     * 校验生命周期单是否需要生成对应的收付款单
     * @param bizBill 生命周期单
     * @param op 操作按钮
     */
    private boolean check(DynamicObject bizBill, String op) {
        // Re-derives the entity name, trade bill and BizOperateEnum as validate does. The method
        // returns true only when a case below matches both the product and op; every unmatched
        // path ends at the final false.
        DynamicObject productType = bizBill.getDynamicObject("protecttype");
        String entityType = ProductTypeEnum.getEnumByValue(productType.getString("number")).getEntity();
        DynamicObject tradeBill = bizBill.getDynamicObject("tradebill");
        String operate = bizBill.getString("operate");
        BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
        switch (bizOp) {
            // Deliverable FX options return true for either op. Otherwise a negative settleamount
            // needs a payment and a positive one a receipt. Example: settleamount -500 returns
            // true for genpaybill and false for genrecbill; zero is false for both.
            case exercise:
                if ("tm_forex_options".equals(entityType)) {
                    String deliveryWay = tradeBill.getString("deliveryway");
                    if (DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)) {
                        return true;
                    }
                    BigDecimal settleamount = bizBill.getBigDecimal("settleamount");
                    if (settleamount.compareTo(Constants.ZERO) < 0 && "genpaybill".equals(op)) {
                        return true;
                    } else if (settleamount.compareTo(Constants.ZERO) > 0 && "genrecbill".equals(op) ) {
                        return true;
                    }
                }
                // tm_ratebound uses the same sign rule on settleamount, with no delivery-way
                // check.
                if ("tm_ratebound".equals(entityType)) {
                    BigDecimal settleamount = bizBill.getBigDecimal("settleamount");
                    if (settleamount.compareTo(Constants.ZERO) < 0 && "genpaybill".equals(op)) {
                        return true;
                    } else if (settleamount.compareTo(Constants.ZERO) > 0 && "genrecbill".equals(op)) {
                        return true;
                    }
                }
                break;
            // Spot FX, swaps and deliverable forwards return true for either op. Non-deliverable
            // forwards follow the sign of plamt: plamt 1200 is true for genrecbill only, -1200 for
            // genpaybill only, and 0 for neither.
            case expiredey:
            case expiredey_n:
            case expiredey_f:
                if ("tm_forex".equals(entityType) || "tm_forex_swaps".equals(entityType)){
                    return true;
                }else if ("tm_forex_forward".equals(entityType)) {
                    String deliveryWay = tradeBill.getString("deliveryway");
                    if (DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)) {
                        return true;
                    }else if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)) {
                        //期末到期损益为负：业务实体部门组织应生成付款单   期末到期损益为正：业务实体部门组织应生成收款单
                        BigDecimal plAmt = bizBill.getBigDecimal("plamt");
                        // ZERO.compareTo(plAmt) < 0 means plAmt > 0, which is the reverse operand
                        // order from the settleamount tests.
                        if(BigDecimal.ZERO.compareTo(plAmt)<0&& "genrecbill".equals(op)){
                            return true;
                        }
                        if(BigDecimal.ZERO.compareTo(plAmt)>0&&"genpaybill".equals(op)){
                            return true;
                        }
                    }
                }
                break;
            // Extensions and maturity changes on forwards and swaps use the plamt sign rule:
            // positive means receipt, negative means payment.
            case defer:
            case maudate:
            case defer_n:
            case defer_f:
            case maudate_n:
            case maudate_f:
                if ("tm_forex_forward".equals(entityType) || "tm_forex_swaps".equals(entityType)) {
                    //损益为负：业务实体部门组织应生成付款单   损益为正：业务实体部门组织应生成收款单
                    BigDecimal plAmt = bizBill.getBigDecimal("plamt");
                    if(BigDecimal.ZERO.compareTo(plAmt)<0&& "genrecbill".equals(op)){
                        return true;
                    }
                    if(BigDecimal.ZERO.compareTo(plAmt)>0&&"genpaybill".equals(op)){
                        return true;
                    }
                }
                break;
            // Spot FX and forwards use the plamt sign rule. For FX options the trade direction
            // alone picks the side: a buy trade needs a receipt and a sell trade a payment,
            // whatever the amount.
            case flat:
                if ("tm_forex_forward".equals(entityType) || "tm_forex".equals(entityType)) {
                    //损益为负：业务实体部门组织应生成付款单   损益为正：业务实体部门组织应生成收款单
                    BigDecimal plAmt = bizBill.getBigDecimal("plamt");
                    if(BigDecimal.ZERO.compareTo(plAmt)<0&& "genrecbill".equals(op)){
                        return true;
                    }
                    if(BigDecimal.ZERO.compareTo(plAmt)>0&&"genpaybill".equals(op)){
                        return true;
                    }
                }
                if("tm_forex_options".equals(entityType)){
                    String tradeDirect=tradeBill.getString("tradedirect");
                    if(TradeDirectionEnum.buy.getValue().equals(tradeDirect)&&"genrecbill".equals(op)){
                        return true;
                    }
                    if(TradeDirectionEnum.sell.getValue().equals(tradeDirect)&&"genpaybill".equals(op)){
                        return true;
                    }
                }
                break;
            // Near- and far-leg closes apply only to swaps, again by the sign of plamt.
            case flat_n:
            case flat_f:
                if ("tm_forex_swaps".equals(entityType)) {
                    //损益为负：业务实体部门组织应生成付款单   损益为正：业务实体部门组织应生成收款单
                    BigDecimal plAmt = bizBill.getBigDecimal("plamt");
                    if(BigDecimal.ZERO.compareTo(plAmt)<0&& "genrecbill".equals(op)){
                        return true;
                    }
                    if(BigDecimal.ZERO.compareTo(plAmt)>0&&"genpaybill".equals(op)){
                        return true;
                    }
                }
                break;
            // A rate swap with both cash flows set uses the settleamount sign for rate type and
            // returns true for either op for currency type. With at most one set, a pay flow
            // allows a payment and a rec flow a receipt; with neither set, nothing is allowed.
            case interestpay:
                if ("tm_rateswap".equals(entityType)) {
                    Long cashflow_pay = bizBill.getLong("cashflow_pay");
                    Long cashflow_rec = bizBill.getLong("cashflow_rec");
                    if (!EmptyUtil.isAnyoneEmpty(cashflow_pay, cashflow_rec)) {
                        String rateswapType = tradeBill.getString("rateswaptype");//本外币标识
                        if (SwapTypeEnum.rate.getValue().equals(rateswapType)) {
                            BigDecimal settleamount = bizBill.getBigDecimal("settleamount");
                            if (settleamount.compareTo(Constants.ZERO) < 0 && "genpaybill".equals(op)) {
                                return true;
                            } else if (settleamount.compareTo(Constants.ZERO) > 0 && "genrecbill".equals(op)) {
                                return true;
                            }
                        } else if (SwapTypeEnum.currency.getValue().equals(rateswapType)) {
                            return true;
                        }
                    } else {
                        if (EmptyUtil.isNoEmpty(cashflow_pay) && "genpaybill".equals(op)) {
                            return true;
                        }

                        if (EmptyUtil.isNoEmpty(cashflow_rec) && "genrecbill".equals(op)) {
                            return true;
                        }
                    }
                }

                // Forward rate agreements follow the settleamount sign: negative means payment,
                // positive means receipt, zero means neither.
                if ("tm_forwrateagree".equals(entityType)) {
                    BigDecimal settleamount = bizBill.getBigDecimal("settleamount");
                    if (settleamount.compareTo(Constants.ZERO) < 0 && "genpaybill".equals(op)) {
                        return true;
                    } else if (settleamount.compareTo(Constants.ZERO) > 0 && "genrecbill".equals(op)) {
                        return true;
                    }
                }
                break;
            // Delivery on forwards and swaps returns true for either op, regardless of amounts.
            case bdelivery:
            case bdelivery_n:
            case bdelivery_f:
                if ("tm_forex_forward".equals(entityType) || "tm_forex_swaps".equals(entityType)) {
                    return true;
                }
                break;
            // Structured deposits allow only a receipt for this operation; genpaybill returns
            // false.
            case pay:
                if ("tm_structdeposit".equals(entityType) && "genrecbill".equals(op)) {
                    return true;
                }
                break;
            // Capital payment on a rate swap returns true for either op.
            case capitalpay:
                if ("tm_rateswap".equals(entityType)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }
}
