/*
 * Refuses trade confirmation until the required settlement is done, choosing the rule from the
 * entity that the bill's product type maps to. Forex options that are not historical need
 * isbuysettle when their premium is nonzero. Structured deposits and fixed or floating bonds need
 * it in every case. Rate swaps need it only for a currency swap with an actual initial principal
 * exchange. The checks are separate ifs, but a bill can match only one entity name.
 */
package kd.tmc.tm.business.validate.trade;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.tm.common.enums.SwapExchangeType;
import kd.tmc.tm.common.enums.SwapTypeEnum;

/**
 * @description:交易确认操作校验
 * 外汇期权费结算 交易确认校验
 **/
public class TradeBillCfgOpValidator extends AbstractTmcBizOppValidator {


    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("protecttype");
        sic.add("premium");
        sic.add("isbuysettle");
        sic.add("rateswaptype");
        sic.add("initpriextype");
        sic.add("ishis");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject productType = bill.getDynamicObject("protecttype");
            // The product type's number is mapped through ProductTypeEnum to an entity name. This
            // assumes protecttype is filled and that its number is known to the enum.
            String entityName = ProductTypeEnum.getEnumByValue(productType.getString("number")).getEntity();
            if ("tm_forex_options".equals(entityName) && !bill.getBoolean("ishis")) {
                BigDecimal premium = bill.getBigDecimal("premium");
                // compareTo is used, so a premium of 0.00 counts as zero. A negative premium still
                // requires settlement.
                if (premium.compareTo(BigDecimal.ZERO) != 0//期权费不为0
                        && !bill.getBoolean("isbuysettle")) {//未买入结算
                    this.addErrorMessage(data, ResManager.loadKDString("交易确认前请先进行期权费结算。", "TradeBillCfgOpValidator_1", "tmc-tm-business", new Object[0]));
                }
            }
            if (("tm_structdeposit".equals(entityName)
                    || "tm_bond_fix".equals(entityName)
                    || "tm_bond_float".equals(entityName)
                ) && !bill.getBoolean("isbuysettle")) {
                this.addErrorMessage(data, ResManager.loadKDString("交易确认前请先进行买入结算。", "TradeBillCfgOpValidator_0", "tmc-tm-business", new Object[0]));
            }
            if ("tm_rateswap".equals(entityName)) {
                String initPriExType = bill.getString("initpriextype");//期初本金交换类型
                // Example: a currency swap with an actual initial exchange and isbuysettle false
                // is rejected. A swap of another rateswaptype, or one with another exchange type,
                // passes whatever its settlement flag.
                if (SwapTypeEnum.currency.getValue().equals(bill.getString("rateswaptype"))
                        && SwapExchangeType.Actual.getValue().equals(initPriExType) //实际
                        && !bill.getBoolean("isbuysettle")) {
                    this.addErrorMessage(data, ResManager.loadKDString("交易确认前请先进行买入结算。", "TradeBillCfgOpValidator_0", "tmc-tm-business", new Object[0]));
                }
            }
        }
    }
}
