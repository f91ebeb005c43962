/*
 * Validates valuation history records. A record whose stored copy on the same update date is
 * already flagged as provisioned is rejected outright. Otherwise every amount field is range
 * checked, and a product-specific group of required-field rules runs, chosen by the trade type's
 * number. The forex, swap and forward rate agreement groups rely on two helpers that add one
 * "cannot be empty" message per missing field: one labels the field from entity metadata, and the
 * other prefers the captions of a named form.
 */
package kd.tmc.tbo.business.validate.pnl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.AmountProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.PlCalcMethodEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tbo.common.helper.FormControlNameHelper;

/**
 * 估值历史保存校验器
 * 当日期已发生过损益计提，则不允许保存。
 */
public class PlHistorySaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("tradetype");
        selector.add("forexquote");
        selector.add("plcurrency");
        selector.add("referexrate");
        selector.add("updatedate");
        selector.add("exrate_local");
        selector.add("localcurrency");
        selector.add("swaptype");
        selector.add("referpremium");
        selector.add("plcalcmethod");
        selector.add("buycurrency");
        selector.add("sellcurrency");
        selector.add("buy_local_exrate");
        selector.add("sell_local_exrate");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for(ExtendedDataEntity data : dataEntities){
            // Each entity costs one exists query against tbo_plinfo_history, matching its id and
            // its current update date with the provision flag set.
            DynamicObject dataEntity = data.getDataEntity();
            //检查是否已经损益计提
            if (QueryServiceHelper.exists("tbo_plinfo_history", new QFilter("id","=",dataEntity.get("id"))
                    .and("updatedate","=",dataEntity.get("updatedate")).and("provision","=","1").toArray())){
                // A provisioned date short-circuits the record: none of the amount or
                // required-field checks run, so the user sees only this one message.
                addErrorMessage(data,ResManager.loadKDString("该日期已发生损益计提，不允许更新、修改或删除。", "PlHistorySaveValidator_0", "tmc-tm-business", new Object[0]));
            }else {
                DynamicObject tradeType = data.getDataEntity().getDynamicObject("tradetype");
                // The trade type's number picks the product group below; types outside the listed
                // ones get only the amount range check.
                String tradeTypeNumber = tradeType.getString("number");

                //金额字段的最大值校验
                checkAmountMaxValue(data);

                // All four forex products share one routine, which relaxes most of its rules for
                // spot deals.
                if (ProductTypeEnum.FOREXSPOT.getValue().equals(tradeTypeNumber)
                        || ProductTypeEnum.FOREXFORWARD.getValue().equals(tradeTypeNumber)
                        || ProductTypeEnum.FOREXSWAPS.getValue().equals(tradeTypeNumber)
                        || ProductTypeEnum.FOREXOPTION.getValue().equals(tradeTypeNumber)){
                    validate_forex(data, tradeTypeNumber);
                }
                if (ProductTypeEnum.SWAP.getValue().equals(tradeTypeNumber)){
                    validate_swap(data);
                }
                if (ProductTypeEnum.FORWRATEAGREE.getValue().equals(tradeTypeNumber)){
                    validate_forwrateagree(data);
                }
            }
        }
    }

    private void validate_swap(ExtendedDataEntity data){
        DynamicObject dataEntity = data.getDataEntity();
        String swapType = dataEntity.getString("swaptype");
        DynamicObject plcurrency = dataEntity.getDynamicObject("plcurrency");
        DynamicObject localcurrency = dataEntity.getDynamicObject("localcurrency");
        //有一个必录 就得校验
        if (EmptyUtil.isAnyoneEmpty(plcurrency, localcurrency)){
            // If either currency is missing, both keys are passed, so each empty one gets its own
            // message and a filled one passes silently.
            validateMustInput(data,"plcurrency","localcurrency");
        }
        //updatedate必录
        validateMustInput(data, "updatedate");

        // Currency swaps take the field captions from the tbo_plinfo_h_swap_l form and fall back
        // to the metadata names.
        if ("currency".equals(swapType)){
            //货币互换，必录报价来源、参考汇率
            validateFormMustInput(data, "tbo_plinfo_h_swap_l","forexquote","referexrate");
        }
        // getLong returns primitive longs, so != compares the ids by value. For example,
        // plcurrency id 1 against localcurrency id 2 makes the quote source required.
        if ("rate".equals(swapType) && !EmptyUtil.isAnyoneEmpty(plcurrency, localcurrency)
                && plcurrency.getLong("id") != localcurrency.getLong("id")){
            //当“计量币种”与“机构本币”不同时，必录报价来源
            validateMustInput(data, "forexquote");
        }
    }

    private void validate_forex(ExtendedDataEntity data,String tradeTypeNumber){
        //报价来源等必录(除即期外)
        if (!ProductTypeEnum.FOREXSPOT.getValue().equals(tradeTypeNumber)) {
            // Spot deals skip the quote source, update date and reference rate, so a spot record
            // can be saved without them.
            validateMustInput(data,"forexquote", "updatedate", "referexrate");
        }

        //当机构本币与计量币种不同时(除即期外)，必录 exrate_local
        DynamicObject localCurrency = data.getDataEntity().getDynamicObject("localcurrency");
        DynamicObject plCurrency = data.getDataEntity().getDynamicObject("plcurrency");
        if (!ProductTypeEnum.FOREXSPOT.getValue().equals(tradeTypeNumber)) {
            // Here the currencies are compared by primary key with equals; when either one is
            // missing, the local rate is not required at all.
            if (!EmptyUtil.isAnyoneEmpty(localCurrency, plCurrency)
                    && !localCurrency.getPkValue().equals(plCurrency.getPkValue())) {
                validateMustInput(data, "exrate_local");
            }
        }

        //外汇期权业务，必录计算方法
        if (ProductTypeEnum.FOREXOPTION.getValue().equals(tradeTypeNumber)){
            validateMustInput(data, "plcalcmethod");
        }

        //买入、卖出币种均非机构本币且交割方式为 deliverable 时，必录买入、卖出币种的本币汇率
        DynamicObject buyCurrency = data.getDataEntity().getDynamicObject("buycurrency");
        DynamicObject sellCurrency = data.getDataEntity().getDynamicObject("sellcurrency");
        DynamicObject tradeBill = data.getDataEntity().getDynamicObject("tradebill");
        if (!ProductTypeEnum.FOREXSPOT.getValue().equals(tradeTypeNumber)) {
            // Without braces, this if governs only the nested option test that follows. For
            // example, buying one foreign currency and selling another while the local currency is
            // a third means neither side is in local currency, so both local rates come into play
            // unless the option exception applies.
            if (!EmptyUtil.isAnyoneEmpty(buyCurrency, sellCurrency, localCurrency)
                    && (buyCurrency.getLong("id") != localCurrency.getLong("id")
                       && sellCurrency.getLong("id") != localCurrency.getLong("id")))

                //外汇期权且当前价值轧差 不用填 买入币种、卖出币种这两个币别与机构本币的汇率
                if (!(ProductTypeEnum.FOREXOPTION.getValue().equals(tradeTypeNumber)
                        && PlCalcMethodEnum.CURRENT_VALUE_NETTING.getValue().equals(data.getDataEntity().get("plcalcmethod"))
                    )){
                    // The delivery way is read from the linked trade bill, so a non-deliverable
                    // deal never needs the two local rates.
                    if ("deliverable".equals(tradeBill.getString("deliveryway"))){
                        validateMustInput(data, "buy_local_exrate","sell_local_exrate");
                    }
                }
        }
    }

    /**
     * This method is protected, so subclasses can reuse it. Every AmountProp among the bill type's
     * properties is compared against Constants.MAX_AMOUNT in both directions, and each
     * out-of-range field gets its own message naming it. A value exactly at the bound passes
     * because the tests are strict.
     */
    protected void checkAmountMaxValue(ExtendedDataEntity data){
        DynamicObject bill = data.getDataEntity();
        for (IDataEntityProperty prop : (bill.getDataEntityType()).getProperties()) {
            if ((prop instanceof AmountProp)
                    && ((bill.getBigDecimal(prop.getName()).compareTo(Constants.MAX_AMOUNT) > 0)
                    || (bill.getBigDecimal(prop.getName()).compareTo(Constants.MAX_AMOUNT.negate()) < 0))) {
                addErrorMessage(data, ResManager.loadKDString("%s:超出金额最大值范围 -9,999,999,999,999.9999 至 9,999,999,999,999.9999",
                        "PlHistorySaveValidator_1", "tmc-tm-business", prop.getDisplayName().getLocaleValue()));
            }
        }
    }

    private void validateMustInput(ExtendedDataEntity dataEntity,String... columnKeys){
        for (String columnKey : columnKeys) {
            // Each key must be a property of the entity type, because its display name is fetched
            // for the message; each key with a missing value adds one error.
            if (EmptyUtil.isEmpty(dataEntity.getDataEntity().get(columnKey))){
                addErrorMessage(dataEntity,ResManager.loadKDString("“%s”不能为空。",
                        "PlHistorySaveValidator_2", "tmc-tm-business",
                        dataEntity.getDataEntity().getDataEntityType().getProperties().get(columnKey).getDisplayName().getLocaleValue()));
            }
        }
    }

    private void validateFormMustInput(ExtendedDataEntity dataEntity,String formId,String... columnKeys){
        FormControlNameHelper formControlNameHelper = new FormControlNameHelper(formId);
        Map<String, LocaleString> formControlNameMap = formControlNameHelper.getFormControlNameMap();
        for (String columnKey : columnKeys) {
            if (EmptyUtil.isEmpty(dataEntity.getDataEntity().get(columnKey))){
                // getOrDefault evaluates its fallback before the lookup, so the key must name an
                // entity property even when the form has a caption for it; the form caption wins
                // when present.
                addErrorMessage(dataEntity,ResManager.loadKDString("“%s”不能为空。",
                        "PlHistorySaveValidator_2", "tmc-tm-business",
                        formControlNameMap.getOrDefault(columnKey,dataEntity.getDataEntity().getDataEntityType().getProperties()
                                .get(columnKey).getDisplayName()).getLocaleValue()));
            }
        }
    }

    /**
     * 远期利率协议：计量币种与机构本币不同时，必录报价来源及本币汇率；参考汇率必录。
     */
    private void validate_forwrateagree(ExtendedDataEntity data){
        DynamicObject localCurrency = (DynamicObject) data.getValue("localcurrency");
        DynamicObject plCurrency = (DynamicObject) data.getValue("plcurrency");
        // With either currency missing, both are reported and the rate rules are skipped. With
        // both present and different ids, the quote source and local rate become required.
        if (EmptyUtil.isAnyoneEmpty(localCurrency, plCurrency)){
            validateMustInput(data,"plcurrency","localcurrency");
        } else if (localCurrency.getLong("id") != plCurrency.getLong("id")){
            validateFormMustInput(data,"tbo_pl_h_forwrateag_l","forexquote", "exrate_local");
        }
        // The reference rate is required in every case, even when the currency fields have already
        // produced errors.
        validateFormMustInput(data,"tbo_pl_h_forwrateag_l","referexrate");
    }
}
