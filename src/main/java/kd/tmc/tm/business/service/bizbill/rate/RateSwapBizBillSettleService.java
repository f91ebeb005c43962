/*
 * Generates settlement bills for rate swap business bills. For interest payment, when only one of
 * the pay and receive cash-flow ids is present, only that side's bill is made. When both are
 * present, rate swaps net into one bill by settle amount, and currency swaps get either an
 * exchange bill or separate receive and pay bills, according to the organisation's settlement
 * setting. Capital payment makes the same exchange-or-separate choice for currency swaps and
 * always makes separate bills for other swap types.
 */
package kd.tmc.tm.business.service.bizbill.rate;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.business.service.bizbill.AbstractBizBillSettleService;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.SettleSettingEnum;
import kd.tmc.tm.common.enums.SettleSettingModuleEnum;
import kd.tmc.tm.common.enums.SettleSettingOpEnum;
import kd.tmc.tm.common.enums.SwapTypeEnum;

public class RateSwapBizBillSettleService extends AbstractBizBillSettleService {

    @Override
    public void settle(DynamicObject bizBill, Map<Long, DynamicObject> settlementSettingCache) throws KDException {
        //交易信息
        DynamicObject tradeBill = bizBill.getDynamicObject("tradebill");
        //操作类型
        String operate = bizBill.getString("operate");
        BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
        switch (bizOp) {
            case interestpay:
                //支付条目
                Long cashFlow_pay = bizBill.getLong("cashflow_pay");
                //收取条目
                Long cashFlow_rec = bizBill.getLong("cashflow_rec");

                // When both ids are empty, neither inner branch runs and no bill is generated.
                if (EmptyUtil.isAnyoneEmpty(cashFlow_pay, cashFlow_rec)) {
                    if (EmptyUtil.isNoEmpty(cashFlow_pay)) {
                        genPayBill(bizBill, null);
                    } else if (EmptyUtil.isNoEmpty(cashFlow_rec)) {
                        genRecBill(bizBill, null);
                    }
                } else {
                    String swapType = tradeBill.getString("rateswaptype");
                    // With both ids present, a swap type that is neither rate nor currency
                    // generates nothing.
                    if (SwapTypeEnum.rate.getValue().equals(swapType)) {
                        genPayOrRecBill_bySettleAmount(bizBill);
                    }
                    if (SwapTypeEnum.currency.getValue().equals(swapType)) {
                        if(isGenExchangeBill(bizBill,settlementSettingCache,SettleSettingOpEnum.INTEREST_PAY)){
                            genExchangeBill(bizBill);
                        }
                        else{
                            // Without an exchange-bill setting, the currency swap's interest is
                            // settled as two separate bills, receive first and then pay.
                            genRecBill(bizBill, null);
                            genPayBill(bizBill, null);
                        }

                    }
                }
                break;
            case capitalpay:
                // The swap type is compared by get here but by getString in the interest branch;
                // both compare against the enum's value.
                if (SwapTypeEnum.currency.getValue().equals(tradeBill.get("rateswaptype"))) {
                    if(isGenExchangeBill(bizBill,settlementSettingCache,SettleSettingOpEnum.CAPITAL_PAY)){
                        genExchangeBill(bizBill);
                    }
                    else{
                        genRecBill(bizBill, null);
                        genPayBill(bizBill, null);
                    }
                } else {
                    // Non-currency swaps get gross receive and pay bills for capital, whereas
                    // interest on a rate swap is netted.
                    genRecBill(bizBill, null);
                    genPayBill(bizBill, null);
                }
                break;
            default:
                break;
        }
    }

    //判断是否生成换汇单
    private boolean isGenExchangeBill(DynamicObject bizBill,Map<Long, DynamicObject> settlementSettingCache, SettleSettingOpEnum opEnum){
        boolean isGenExchangeBill = false;
        // The business bill must carry an org; the lookup goes through the shared cache keyed by
        // org id.
        DynamicObject settleSetBill = querySettlementSetting(settlementSettingCache, bizBill.getDynamicObject("org").getLong("id"));
        if (settleSetBill != null) {//设置了带入规则
            // If several setting rows match the currency-swap module and operation, findAny may
            // return any one of them; if none match, the result stays false.
            Optional<DynamicObject> settleSetOptional = settleSetBill.getDynamicObjectCollection("ratesetting")
                    .stream().filter(o -> SettleSettingModuleEnum.BIZBILL_CURRENCYSWAP.getValue().equals(o.get("rate_module")) && opEnum.getValue().equals(o.get("rate_op"))).findAny();
            if(settleSetOptional.isPresent() && SettleSettingEnum.EXCHANGE_BILL.getValue().equals(settleSetOptional.get().getString("rate_setting"))){
                isGenExchangeBill = true;
            }
        }
        return isGenExchangeBill;
    }
}
