/*
 * Checks P&L update records before they are saved and adds an error message to each record that
 * fails, naming the field or rule involved. getSelector adds to the parent's field list the fields
 * these checks read. validate sends each record through shared gates: ended trade bill, update
 * date, provisioned history, amount bounds and bill number. It then picks forex, swap or
 * forward-rate-agreement checks by the trade type number. A record that fails an early gate is
 * skipped with continue, while the later required-field checks can add several messages to one
 * record.
 */
package kd.tmc.tbo.business.validate.pnl;

import java.math.BigDecimal;
import java.util.Date;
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
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tbo.common.helper.FormControlNameHelper;
import kd.tmc.tm.common.enums.ForexSwapsTypeEnum;

public class PlInfoSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Takes the list from the parent, appends this validator's field keys to it, and returns
        // that same list.
        List<String> sic = super.getSelector();
        sic.add("org");
        sic.add("tradetype");
        sic.add("tradebill");
        sic.add("forexquote");
        sic.add("fxquote");
        sic.add("plcurrency");
        sic.add("plcurrency_s");
        sic.add("referexrate");
        sic.add("updatedate");
        sic.add("floatplamt");
        sic.add("exrate_local");
        sic.add("floatpllocalamt");
        sic.add("localcurrency");
        sic.add("fxquote_local");
        sic.add("srcbizbill");
        sic.add("bizrecord");
        sic.add("swapdir");
        sic.add("swaptype");
        sic.add("fxquotetype");
        sic.add("payfloatplamt");
        sic.add("recfloatplamt");
        sic.add("spotrate");
        sic.add("type");
        sic.add("floatplamt_in");
        sic.add("floatpllocalamt_in");
        sic.add("lastenterdate");
        sic.add("bizdate");
        sic.add("settledate");
        sic.add("biztype");
        sic.add("plamt");
        sic.add("pllocalamt");
        sic.add("bizbillid");
        sic.add("bizbillno");
        sic.add("bizop");
        sic.add("floatplamtcalcdate");
        sic.add("lastobsdate");
        sic.add("payyields");
        sic.add("recyields");
        sic.add("referpremium");
        sic.add("yieldcurve");
        sic.add("billno");
        sic.add("billstatus");
        sic.add("pllocalamt_sum");

        // 远期
        sic.add("forreferexrate");
        sic.add("forfloatplamt");

        // 期权
        sic.add("plcalcmethod");
        sic.add("issuedate");
        sic.add("buycurrency");
        sic.add("sellcurrency");
        sic.add("standardcurrency");
        sic.add("buyamount");
        sic.add("sellamount");
        sic.add("amount");
        sic.add("exrate");
        sic.add("buy_local_fq");
        sic.add("buy_local_exrate");
        sic.add("sell_local_fq");
        sic.add("sell_local_exrate");
        sic.add("bizrestamt");
        sic.add("voucher_pl");
        sic.add("bizbillamt");
        sic.add("bizbillvoucherpl");
        sic.add("forwrate");
        sic.add("currencyrate");
        sic.add("pricecurrencyrate");
        sic.add("volatility");
        sic.add("optiontype");
        sic.add("premiumcurrency");
        sic.add("premium");
        sic.add("tradebizdate");
        return sic;
    }

    /**
     * Handles records one at a time. The four gates before checkAmountMaxValue each add one
     * message and move on to the next record, so at most one of them reports per record.
     */
    public void validate(ExtendedDataEntity[] entities) throws KDBizException {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject dataEntity = data.getDataEntity();
            DynamicObject tradeBill = dataEntity.getDynamicObject("tradebill");
            Date bizDate = dataEntity.getDate("tradebizdate");
            Date updateDate = dataEntity.getDate("updatedate");
            DynamicObject tradeType = dataEntity.getDynamicObject("tradetype");
            // This number decides which product-specific branches below run.
            String tradeTypeNumber = tradeType.getString("number");
            // A status of "E" on the linked trade bill means the P&L bill is ended. This is tested
            // first, so such a record gets only this message.
            if ("E".equals(tradeBill.get("billstatus"))) {
                this.addErrorMessage(data, ResManager.loadKDString("已结束的损益单不可更新损益。", "PlInfoCalculateValidator_5", "tmc-tm-business", new Object[0]));
                continue;
            }
            // Structured deposits are exempt from the update-date requirement and from the date
            // ordering check that follows.
            if (!ProductTypeEnum.STRUCTDEPOSIT.getValue().equals(tradeTypeNumber) && EmptyUtil.isEmpty(updateDate)) {
                this.addErrorMessage(data, ResManager.loadKDString("更新日期不能为空。", "PlInfoSaveValidator_0", "tmc-tm-business", new Object[0]));
                continue;
            }
            // For other types updateDate cannot be null here, because the check above continued in
            // that case. A missing trade business date skips the check. Example: update date on
            // the 5th and trade date on the 10th is rejected.
            if (!ProductTypeEnum.STRUCTDEPOSIT.getValue().equals(tradeTypeNumber) && bizDate != null && updateDate.compareTo(bizDate) < 0) {
                this.addErrorMessage(data, ResManager.loadKDString("更新日期不能小于交易日期。", "PlInfoSaveValidator_1", "tmc-tm-business", new Object[0]));
                continue;
            }
            // Looks in tbo_plinfo_history for a row for this P&L bill with the same update date
            // and provision "1". Such a row means P&L was already provisioned on that date, so the
            // record is rejected.
            if (QueryServiceHelper.exists("tbo_plinfo_history", new QFilter("plbill", "=", dataEntity.get("id")).and("updatedate", "=", dataEntity.get("updatedate")).and("provision", "=", "1").toArray())) {
                this.addErrorMessage(data, ResManager.loadKDString("该日期已发生损益计提，不允许更新、修改或删除。", "PlInfoSaveValidator_2", "tmc-tm-business", new Object[0]));
                continue;
            }
            // Bound failures add messages but do not stop the required-field checks below.
            checkAmountMaxValue(data);

            validateMustInput(data, "billno");

            //浮动损益币种
            if (!ProductTypeEnum.FOREXSPOT.getValue().equals(tradeTypeNumber)) {
                // Spot forex is the only type exempt from needing a P&L currency.
                validateMustInput(data, "plcurrency");
            }

            //外汇即期、远期、掉期、期权
            if (ProductTypeEnum.FOREXSPOT.getValue().equals(tradeTypeNumber) || ProductTypeEnum.FOREXFORWARD.getValue().equals(tradeTypeNumber) ||
                    ProductTypeEnum.FOREXSWAPS.getValue().equals(tradeTypeNumber) || ProductTypeEnum.FOREXOPTION.getValue().equals(tradeTypeNumber)) {
                Object bizRecordId = dataEntity.get("bizrecord");
                // Reads the remaining amount of the linked business record. If there is no such
                // record, this gate is skipped and the forex checks run.
                DynamicObject bizRecord = QueryServiceHelper.queryOne("tm_bizrecord", "restamt", new QFilter("id", "=", bizRecordId).toArray());
                // A zero remaining amount on either the business record or this record's
                // bizrestamt means nothing is left undelivered. The record is then rejected
                // without the forex checks.
                if (bizRecord != null && (BigDecimal.ZERO.compareTo(bizRecord.getBigDecimal("restamt")) == 0 || dataEntity.getBigDecimal("bizrestamt").compareTo(BigDecimal.ZERO) == 0)) {
                    this.addErrorMessage(data, ResManager.loadKDString("未交割金额为0，无需处理。", "PlInfoSaveValidator_3", "tmc-tm-business", new Object[0]));
                    continue;
                }
                validate_forex(data, tradeTypeNumber, tradeBill);
            }

            //互换
            if (ProductTypeEnum.SWAP.getValue().equals(tradeTypeNumber)) {
                validate_swap(data);
            }

            //远期利率交易
            if (ProductTypeEnum.FORWRATEAGREE.getValue().equals(tradeTypeNumber)) {
                validate_forwrateagree(data);
            }
        }
    }

    /**
     * Adds required-field messages for forex trades in layers. Quote fields apply to non-spot
     * trades. The local quote and rate apply when the P&L currency is foreign. Per-currency local
     * quotes apply to deliverable trades where neither traded currency is the local one.
     */
    private void validate_forex(ExtendedDataEntity data, String tradeTypeNumber, DynamicObject tradeBill) {
        //非即期交易
        if (!ProductTypeEnum.FOREXSPOT.getValue().equals(tradeTypeNumber) && !isForexSwap_spotType(data, tradeBill)) {
            validateMustInput(data, "forexquote", "updatedate", "fxquotetype", "referexrate");
        }
        //本位币、损益币种
        DynamicObject localCurrency = data.getDataEntity().getDynamicObject("localcurrency");
        DynamicObject plCurrency = data.getDataEntity().getDynamicObject("plcurrency");
        // The currencies are compared by primary key, and the check only applies when both are
        // set.
        if (!ProductTypeEnum.FOREXSPOT.getValue().equals(tradeTypeNumber) &&
                !EmptyUtil.isAnyoneEmpty(localCurrency, plCurrency) && !localCurrency.getPkValue().equals(plCurrency.getPkValue())
                //外汇掉期即期端不校验本位币报价/汇率
                && !isForexSwap_spotType(data, tradeBill)) {
            validateMustInput(data, "fxquote_local", "exrate_local");
        }
        //外汇期权需填损益计算方式
        if (ProductTypeEnum.FOREXOPTION.getValue().equals(tradeTypeNumber)) {
            validateMustInput(data, "plcalcmethod");
        }
        //买币、卖币
        DynamicObject buyCurrency = data.getDataEntity().getDynamicObject("buycurrency");
        DynamicObject sellCurrency = data.getDataEntity().getDynamicObject("sellcurrency");
        // Every condition must hold. Example: a deliverable option that buys one foreign currency
        // and sells another, with a non-netting calculation method, needs all four buy/sell local
        // quote and rate fields. If either side is the local currency, or the method is
        // current-value netting, none of them are required.
        if (
                        !ProductTypeEnum.FOREXSPOT.getValue().equals(tradeTypeNumber)
                        //外汇掉期即期端不校验买卖币种的本位币报价/汇率
                        && !isForexSwap_spotType(data, tradeBill)
                        && !EmptyUtil.isAnyoneEmpty(buyCurrency, sellCurrency, localCurrency)
                        && buyCurrency.getLong("id") != localCurrency.getLong("id") && sellCurrency.getLong("id") != localCurrency.getLong("id")
                        //外汇期权计价方式不为净值计价
                        && (!ProductTypeEnum.FOREXOPTION.getValue().equals(tradeTypeNumber) || !PlCalcMethodEnum.CURRENT_VALUE_NETTING.getValue().equals(data.getDataEntity().get("plcalcmethod")))
                        //交割方式为可交割时
                        && "deliverable".equals(tradeBill.getString("deliveryway"))) {
            validateMustInput(data, "buy_local_fq", "buy_local_exrate", "sell_local_fq", "sell_local_exrate");
        }
    }

    /**
     * Reads the swap type from the trade bill and the leg direction from this record. The near leg
     * of a spot-to-forward swap counts as a spot leg, and so does either leg of a spot-to-spot
     * swap.
     */
    private boolean isForexSwap_spotType(ExtendedDataEntity data, DynamicObject tradeBill) {
        String swapType = tradeBill.getString("swaptype");
        String swapDir = data.getDataEntity().getString("swapdir");
        //即期对远期的近端
        if (ForexSwapsTypeEnum.SPOTTOFWD.getValue().equals(swapType) && "isnear".equals(swapDir)) {
            return true;
        }
        //即期对即期
        if (ForexSwapsTypeEnum.SPOTTOSPOT.getValue().equals(swapType)) {
            return true;
        }
        return false;
    }

    /**
     * Goes through every AmountProp of the record's entity type and adds one message, with that
     * field's display name, for each value above Constants.MAX_AMOUNT or below its negation.
     * Values equal to the bound pass. The message quotes the range -9,999,999,999,999.9999 to
     * 9,999,999,999,999.9999.
     */
    protected void checkAmountMaxValue(ExtendedDataEntity data) {
        DynamicObject bill = data.getDataEntity();
        for (IDataEntityProperty prop : bill.getDataEntityType().getProperties()) {
            if (prop instanceof AmountProp) {
                if (bill.getBigDecimal(prop.getName()).compareTo(Constants.MAX_AMOUNT) > 0 || bill.getBigDecimal(prop.getName()).compareTo(Constants.MAX_AMOUNT.negate()) < 0) {
                    this.addErrorMessage(data, ResManager.loadKDString("%s:超出金额最大值范围 -9,999,999,999,999.9999 至 9,999,999,999,999.9999", "PlInfoSaveValidator_4", "tmc-tm-business", new Object[]{prop.getDisplayName().getLocaleValue()}));
                }
            }
        }
    }

    /**
     * Adds one message per empty key, so four empty keys give four messages. EmptyUtil.isEmpty
     * decides what counts as empty, and the label is the entity property's display name in the
     * current locale.
     */
    private void validateMustInput(ExtendedDataEntity dataEntity, String... columnKeys) {
        for (String columnKey : columnKeys) {
            if (EmptyUtil.isEmpty(dataEntity.getDataEntity().get(columnKey))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("“%s”不能为空。", "PlInfoSaveValidator_6", "tmc-tm-business", new Object[]{((IDataEntityProperty) dataEntity.getDataEntity().getDataEntityType().getProperties().get(columnKey)).getDisplayName().getLocaleValue()}));
            }
        }
    }

    /**
     * 校验页面空值
     */
    private void validateFormMustInput(ExtendedDataEntity dataEntity, String formId, String... columnKeys) {
        // Works like validateMustInput, but takes the label from the control captions of the given
        // form. The display-name fallback is computed even when a caption exists, so every key
        // must be a property of the entity.
        FormControlNameHelper formControlNameHelper = new FormControlNameHelper(formId);
        Map<String, LocaleString> formControlNameMap = formControlNameHelper.getFormControlNameMap();
        for (String columnKey : columnKeys) {
            if (EmptyUtil.isEmpty(dataEntity.getDataEntity().get(columnKey))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("“%s”不能为空。", "PlInfoSaveValidator_6", "tmc-tm-business"
                        , new Object[]{formControlNameMap.getOrDefault(columnKey,((IDataEntityProperty) dataEntity.getDataEntity().getDataEntityType().getProperties().get(columnKey)).getDisplayName()).getLocaleValue()
                }));
            }
        }
    }

    /**
     * Requires nothing for a currency swap whose tm_rateswap bill is audited and marked
     * isbuysettle. Otherwise it requires localcurrency and updatedate, then adds fields that
     * depend on the swap type, labelled from the tbo_plinfo_swap_l form.
     */
    private void validate_swap(ExtendedDataEntity data) {
        DynamicObject dataEntity = data.getDataEntity();
        String swapType = dataEntity.getString("swaptype");

        DynamicObject tradebill = dataEntity.getDynamicObject("tradebill");
        if (tradebill != null) {
            QFilter qFilter = new QFilter("id", "=", tradebill.getPkValue());
            DynamicObject bill = QueryServiceHelper.queryOne("tm_rateswap", "billstatus,isbuysettle", qFilter.toArray());
            boolean isbuysettle = bill.getBoolean("isbuysettle");
            String billstatus = bill.getString("billstatus");
            if ("currency".equals(swapType) && TcBillStatusEnum.AUDIT.getValue().equals(billstatus) && isbuysettle) {
                return;
            }
        }

        DynamicObject plcurrency = dataEntity.getDynamicObject("plcurrency");
        DynamicObject localcurrency = dataEntity.getDynamicObject("localcurrency");
        // Called with one argument, this is just an emptiness test of localcurrency.
        if (EmptyUtil.isAnyoneEmpty(localcurrency)) {
            validateMustInput(data, "localcurrency");
        }
        validateMustInput(data, "updatedate");

        if ("currency".equals(swapType)) {
            // Currency swaps always need a quote and a reference rate. The local exchange rate is
            // needed only when the P&L and local currencies differ by id.
            validateFormMustInput(data, "tbo_plinfo_swap_l", "forexquote", "referexrate");
            //损益币种与本位币不同时
            if (!EmptyUtil.isAnyoneEmpty(plcurrency, localcurrency) && plcurrency.getLong("id") != localcurrency.getLong("id")) {
                validateFormMustInput(data, "tbo_plinfo_swap_l", "exrate_local");
            }
        }

        if ("rate".equals(swapType)) {
            // Interest-rate swaps need a quote and a local rate only for a foreign P&L currency. A
            // same-currency rate swap needs only the two fields checked above.
            if (!EmptyUtil.isAnyoneEmpty(plcurrency, localcurrency) && plcurrency.getLong("id") != localcurrency.getLong("id")) {
                validateFormMustInput(data, "tbo_plinfo_swap_l", "forexquote", "exrate_local");
            }
        }
    }

    private void validate_forwrateagree(ExtendedDataEntity data) {
        // Reads the currencies through the extended entity's getValue rather than from the data
        // entity directly.
        DynamicObject localCurrency = (DynamicObject) data.getValue("localcurrency");
        DynamicObject plCurrency = (DynamicObject) data.getValue("plcurrency");

        // The quote and local rate are needed only when the two currencies differ by id. The
        // update date and reference rate below are always required. Labels come from the
        // tbo_plinfo_forwrateag_l form.
        if (!EmptyUtil.isAnyoneEmpty(localCurrency, plCurrency) && localCurrency.getLong("id") != plCurrency.getLong("id")) {
            validateFormMustInput(data, "tbo_plinfo_forwrateag_l", "forexquote", "exrate_local");
        }
        validateFormMustInput(data, "tbo_plinfo_forwrateag_l", "updatedate", "referexrate");
    }
}
