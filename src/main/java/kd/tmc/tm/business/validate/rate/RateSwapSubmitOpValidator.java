/*
 * Checks an interest-rate or currency swap bill before it is submitted. validate runs a fixed
 * sequence of checks on each bill, most of them twice: once for the pay leg (isPay true, plain
 * field names) and once for the receive leg (isPay false, "rec"-prefixed names). Each check
 * reports problems through addErrorMessage and returns normally, so one bill can collect several
 * messages and no check stops the later ones. The fields the checks read are added in getSelector.
 * The cash-flow check also queries tm_cashflow unless the operation carries a cashFlowParam
 * option.
 */
package kd.tmc.tm.business.validate.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.RateSwapsPayTypeEnum;
import kd.tmc.tm.common.enums.RateTypeEnum;
import kd.tmc.tm.common.enums.SwapExchangeType;
import kd.tmc.tm.common.enums.SwapTypeEnum;

/*
 * 利率互换-提交操作校验器
 */
public class RateSwapSubmitOpValidator extends AbstractTmcBizOppValidator {

    /**
     * Extends the parent's field list with the bill properties read by the checks below, for both
     * legs and the shared header fields.
     */
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("initexamount");
        selector.add("recinitexamount");
        selector.add("amount");
        selector.add("recamount");
        selector.add("valuedate");
        selector.add("recvaluedate");
        selector.add("payfrequency");
        selector.add("recpayfrequency");
        selector.add("firstpaycopdate");
        selector.add("recfirstpaycopdate");
        selector.add("enddate");
        selector.add("rateswaptype");
        selector.add("paytype");
        selector.add("recpaytype");
        selector.add("stub");
        selector.add("stubtype");
        selector.add("firstpaycopdate");
        selector.add("penupaycopdate");
        selector.add("recstub");
        selector.add("recstubtype");
        selector.add("recfirstpaycopdate");
        selector.add("recpenupaycopdate");
        selector.add("initpriextype");
        selector.add("ratetype");
        selector.add("recratetype");
        selector.add("fixedrate");
        selector.add("recfixedrate");
        selector.add("firstreferrate");
        selector.add("recfirstreferrate");
        selector.add("penureferrate");
        selector.add("recpenureferrate");
        selector.add("pricerule");
        selector.add("currency");
        selector.add("reccurrency");
        selector.add("ratequotafreq");
        selector.add("recratequotafreq");
        selector.add("rateresetfreq");
        selector.add("recrateresetfreq");
        selector.add("term");
        selector.add("org");
        selector.add("counterparty");
        selector.add("bizdate");
        selector.add("settledelay");
        selector.add("startdate");
        selector.add("endadjmethod");
        selector.add("refindex");
        selector.add("endpriextype");
        selector.add("basis");
        selector.add("recbasis");
        selector.add("market");
        selector.add("recmarket");
        // 利率重设
        selector.add("beforeinitdate");
        selector.add("recbeforeinitdate");
        selector.add("rateadjustmethod");
        selector.add("recrateadjustmethod");
        selector.add("rateresetoffset");
        selector.add("recrateresetoffset");
        selector.add("rateresettype");
        selector.add("recrateresettype");
        selector.add("refindex");
        selector.add("recrefindex");
        selector.add("adjustedenddate");
        // Cash-flow entry collections; checkCashFlowEmpty falls back to tm_cashflow when these are
        // empty.
        selector.add("paycashflow");
        selector.add("reccashflow");
        return selector;
    }

    /**
     * Iterates the inherited dataEntities rather than the parameter; the pay/receive checks run
     * before the required-field sweep, so a bill may show a specific message and a generic "please
     * fill" message for the same field.
     */
    public void validate(ExtendedDataEntity[] entities) throws KDBizException {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            checkPayFreq(data, bill, true);
            checkPayFreq(data, bill, false);
            checkStub(data, bill, true);
            checkStub(data, bill, false);
            checkFixedRate(data, bill, true);
            checkFixedRate(data, bill, false);
            checkRateResetFreq(data, bill, true);
            checkRateResetFreq(data, bill, false);
            checkInitExAmt(data, bill);
            checkPricerule(data, bill);
            // Adds no message of its own; its only effect is the market-data lookup it triggers
            // for currency swaps.
            checkForexQuote(bill);

            checkMustInput(data,bill);
        }
    }

    /**
     * Required-field rules: header fields always, principal exchange types only for currency
     * swaps, and index/reset fields only on a leg whose rate type is floating.
     */
    private void checkMustInput(ExtendedDataEntity data, DynamicObject bill) {
        String swapType = bill.getString("rateswaptype");
        boolean isCurency=SwapTypeEnum.currency.getValue().equals(swapType);
        checkEmpty(data,bill,"term","enddate","org","counterparty","rateswaptype","bizdate",
                "startdate","endadjmethod","adjustedenddate");
        // settledelay must be present and non-negative; zero passes.
        checkLargeEqualsZero(data,bill,"settledelay");
        if (isCurency){
            checkEmpty(data,bill,"initpriextype","endpriextype");
        }

        // 付息条款
        checkEmpty(data,bill, "ratetype","currency", "market","amount","valuedate","basis");
        String ratetype = bill.getString("ratetype");
        boolean isPayFloat = RateTypeEnum.rate_float.getValue().equals(ratetype);
        // A floating pay leg also needs a reference index, a reset type and a non-negative reset
        // offset.
        if (isPayFloat){
            checkEmpty(data,bill,"refindex","rateresettype");
            checkLargeEqualsZero(data,bill,"rateresetoffset");
        }

        // 收息条款
        checkEmpty(data,bill,"recratetype","reccurrency", "recmarket","recamount","recvaluedate","recbasis");
        String recratetype=bill.getString("recratetype");
        boolean isrecFloat = RateTypeEnum.rate_float.getValue().equals(recratetype);
        // Same floating-leg rule for the receive side, using the rec-prefixed fields.
        if (isrecFloat){
            checkEmpty(data,bill,"recrefindex","recrateresettype");
            checkLargeEqualsZero(data,bill,"recrateresetoffset");
        }

        // Runs last, so cash-flow messages follow all field messages for the bill.
        checkCashFlowEmpty(data,bill);

    }



    private void checkCashFlowEmpty(ExtendedDataEntity data, DynamicObject bill) {
        // When the operation option carries cashFlowParam, both cash-flow checks are skipped
        // entirely.
        if (getOption().containsVariable("cashFlowParam")){
            return;
        }

        DynamicObjectCollection paycashflow = bill.getDynamicObjectCollection("paycashflow");
        DynamicObjectCollection reccashflow = bill.getDynamicObjectCollection("reccashflow");

        // Saved cash flows are looked up by bill id; the pay leg maps to direction "buy" and the
        // receive leg to "sell".
        QFilter filter=new QFilter("billid","=",bill.get("id"));
        QFilter filter_buy=new QFilter("cfdirection","=","buy");
        QFilter filter_sell=new QFilter("cfdirection","=","sell");

        // Error only when both sources are empty: an empty paycashflow passes if a tm_cashflow row
        // with this bill id and direction buy exists.
        if (EmptyUtil.isEmpty(paycashflow)&&!QueryServiceHelper.exists("tm_cashflow",new QFilter[]{filter,filter_buy})) {
            this.addErrorMessage(data, ResManager.loadKDString("支付现金流未生成，请检查。", "RateSwapSubmitOpValidator_15", "tmc-tm-business", new Object[0]));
        }

        if (EmptyUtil.isEmpty(reccashflow)&&!QueryServiceHelper.exists("tm_cashflow",new QFilter[]{filter,filter_sell})) {
            this.addErrorMessage(data, ResManager.loadKDString("收取现金流未生成，请检查。", "RateSwapSubmitOpValidator_16", "tmc-tm-business", new Object[0]));
        }
    }


    /**
     * Adds one message per empty field, naming the field by its display name in the current
     * locale; the field type comes from data's entity, which is the same object as bill when
     * called from validate.
     */
    private void checkEmpty(ExtendedDataEntity data, DynamicObject bill, String... fields) {
        for (String field : fields) {
            DynamicObject dataEntity = data.getDataEntity();
            DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();
            Object value = bill.get(field);
            if (EmptyUtil.isEmpty(value)){
                this.addErrorMessage(data, ResManager.loadKDString("请按要求填写“%s”。", "RateSwapSubmitOpValidator_14", "tmc-tm-business",
                        new Object[]{dynamicObjectType.getProperty(field).getDisplayName().getLocaleValue()}));
            }
        }
    }

    /**
     * A null value and a value whose text form contains a minus sign get the same "please fill"
     * message; e.g. -2 becomes "-2" and fails, while 0 and 3 pass.
     */
    private void checkLargeEqualsZero(ExtendedDataEntity data, DynamicObject bill, String... fields) {
        for (String field : fields) {
            DynamicObject dataEntity = data.getDataEntity();
            DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();
            Object value = bill.get(field);
            if (value==null) {
                this.addErrorMessage(data, ResManager.loadKDString("请按要求填写“%s”。", "RateSwapSubmitOpValidator_14", "tmc-tm-business",
                        new Object[]{dynamicObjectType.getProperty(field).getDisplayName().getLocaleValue()}));
            }else{
                String valueStr=String.valueOf(value);
                boolean contains= valueStr.contains("-");
                if (contains) {
                    this.addErrorMessage(data, ResManager.loadKDString("请按要求填写“%s”。", "RateSwapSubmitOpValidator_14", "tmc-tm-business",
                            new Object[]{dynamicObjectType.getProperty(field).getDisplayName().getLocaleValue()}));
                }
            }
        }
    }


    // 校验选中币别有没有汇率报价
    private void checkForexQuote(DynamicObject bill) {
        // Only currency swaps are checked; other swap types return without a lookup.
        String swapType = bill.getString("rateswaptype");
        if (SwapTypeEnum.currency.getValue().equals(swapType)) {
            DynamicObject currency = bill.getDynamicObject("currency");
            DynamicObject recCurrency = bill.getDynamicObject("reccurrency");
            DynamicObject pricerule = bill.getDynamicObject("pricerule");
            // Returns silently if either currency or the pricing rule is missing; those gaps are
            // reported by checkMustInput and checkPricerule instead.
            if (EmptyUtil.isAnyoneEmpty(new Object[]{currency, recCurrency, pricerule}))
            {
                return;
            }
            // Pair is receive-currency number, slash, pay-currency number, e.g. receive USD and
            // pay CNY give "USD/CNY".
            String pair = recCurrency.getString("number") + "/" + currency.getString("number");
            DynamicObject fqInfo = pricerule.getDynamicObject("forexquote");
            
            // Uses the forex quote id held on the pricing rule; the returned quote info is not
            // kept.
            MarketDataServiceHelper.getForexQuoteInfo(fqInfo.getLong("id"), pair, null, null);
        }
    }


    /**
     * Single check, not split by leg: the bill-level pricing rule must be set.
     */
    private void checkPricerule(ExtendedDataEntity data, DynamicObject bill) {
        DynamicObject pricerule = bill.getDynamicObject("pricerule");
        if (pricerule == null) {
            this.addErrorMessage(data, ResManager.loadKDString("定价规则不能为空。", "RateSwapSubmitOpValidator_12", "tmc-tm-business", new Object[0]));
        }
    }

    private void checkFixedRate(ExtendedDataEntity data, DynamicObject bill, Boolean isPay) {
        String rateType = isPay? bill.getString("ratetype") : bill.getString("recratetype");
        // Only a fixed-rate leg is checked; floating legs are handled by checkRateResetFreq.
        if (RateTypeEnum.rate_fixed.getValue().equals(rateType)) {
            BigDecimal fixedRate = isPay ? bill.getBigDecimal("fixedrate") : bill.getBigDecimal("recfixedrate");
            // Reports when the leg's fixed rate is empty.
            if (EmptyUtil.isEmpty(fixedRate)) {
                this.addErrorMessage(data, ResManager.loadKDString("固定利率需大于0。", "RateSwapSubmitOpValidator_7", "tmc-tm-business", new Object[0]));
            }
        }
    }

    private void checkRateResetFreq(ExtendedDataEntity data, DynamicObject bill, Boolean isPay) {
        String ratequotafreq = isPay ? bill.getString("ratequotafreq") : bill.getString("recratequotafreq");
        String ratetype = isPay ? bill.getString("ratetype") : bill.getString("recratetype");
        // Applies only to a floating leg whose quote frequency is "regular"; other combinations
        // skip both the frequency and the reset-tab checks.
        if (RateTypeEnum.rate_float.getValue().equals(ratetype) && "regular".equals(ratequotafreq)) {
            BigDecimal rateresetfreq = isPay ? bill.getBigDecimal("rateresetfreq") : bill.getBigDecimal("recrateresetfreq");
            // A missing frequency becomes zero and so falls into the else branch and is reported.
            rateresetfreq = rateresetfreq == null ? BigDecimal.ZERO : rateresetfreq;
            if (rateresetfreq.compareTo(BigDecimal.ZERO) > 0 && rateresetfreq.compareTo(BigDecimal.valueOf(12)) <= 0) {
                // Integer test: 2.5 gives intValue 2, and 2 differs from 2.5, so it is rejected;
                // 3.00 compares equal to 3 because compareTo ignores scale.
                BigDecimal compare = new BigDecimal(rateresetfreq.intValue());
                if (compare.compareTo(rateresetfreq) != 0) {
                    this.addErrorMessage(data, ResManager.loadKDString("参考利率重置频率必须为1至12的整数。", "RateSwapSubmitOpValidator_13", "tmc-tm-business", new Object[0]));
                }
            } else {
                // Reached for values at or below 0 and above 12, e.g. 13.
                this.addErrorMessage(data, ResManager.loadKDString("参考利率重置频率必须为1至12的整数。", "RateSwapSubmitOpValidator_13", "tmc-tm-business", new Object[0]));
            }

            // 校验利率重设页签字段
            String beforeinitdate = isPay? "beforeinitdate" : "recbeforeinitdate";
            String rateadjustmethod = isPay? "rateadjustmethod" : "recrateadjustmethod";
            checkEmpty(data,bill,beforeinitdate, rateadjustmethod);
        }

    }

    /**
     * @Description 期初本金交换金额输入金额校验
     **/
    private void checkInitExAmt(ExtendedDataEntity data, DynamicObject bill) {
        // Runs only for currency swaps whose initial principal exchange type is Actual.
        if (SwapTypeEnum.currency.getValue().equals(bill.getString("rateswaptype")) && SwapExchangeType.Actual.getValue().equals(bill.getString("initpriextype"))) {
            BigDecimal initExAmount = bill.getBigDecimal("initexamount");
            BigDecimal recInitExAmount = bill.getBigDecimal("recinitexamount");
            if (EmptyUtil.isAnyoneEmpty(new Object[]{initExAmount, recInitExAmount})) {
                this.addErrorMessage(data, ResManager.loadKDString("请录入期初本金交换金额。", "RateSwapSubmitOpValidator_6", "tmc-tm-business", new Object[0]));
            } else {
                BigDecimal amount = bill.getBigDecimal("amount");
                BigDecimal recAmount = bill.getBigDecimal("recamount");
                // Skips the ratio test when the receive notional is empty, which also avoids
                // dividing by it.
                if (EmptyUtil.isEmpty(recAmount) ) {
                    return;
                }
                // Both exchange ratios are rounded to 6 decimals HALF_UP and compared without
                // sign; e.g. 700/100 gives 7.000000 and 7000000/1000000 gives 7.000000, so it
                // passes, while 710/100 gives 7.100000 and is reported.
                BigDecimal rate1 = initExAmount.divide(recInitExAmount, 6, RoundingMode.HALF_UP).abs();
                BigDecimal rate2 = amount.divide(recAmount, 6, RoundingMode.HALF_UP).abs();
                if (rate1.compareTo(rate2) != 0) {
                    this.addErrorMessage(data, ResManager.loadKDString("输入的期初本金交换金额不合法，请修改。", "RateSwapSubmitOpValidator_0", "tmc-tm-business", new Object[0]));
                }
            }
        }
    }

    private void checkPayFreq(ExtendedDataEntity data, DynamicObject bill, Boolean isPay) {
        String payType = isPay ? bill.getString("paytype") : bill.getString("recpaytype");
        // Payment frequency is required only when the leg pays in stages.
        if (RateSwapsPayTypeEnum.pay_stages.getValue().equals(payType)) {
            String payFreq = isPay ? bill.getString("payfrequency") : bill.getString("recpayfrequency");
            if (EmptyUtil.isEmpty(payFreq)) {
                this.addErrorMessage(data, ResManager.loadKDString("请录入支付频率。", "RateSwapSubmitOpValidator_2", "tmc-tm-business", new Object[0]));
            }
        }
    }

    private void checkStub(ExtendedDataEntity data, DynamicObject bill, Boolean isPay) {
        // Stub handling runs only when the leg's stub flag is set.
        boolean stub = isPay ? bill.getBoolean("stub") : bill.getBoolean("recstub");
        if (stub) {
            String stubType = isPay ? bill.getString("stubtype") : bill.getString("recstubtype");
            if (EmptyUtil.isEmpty(stubType)) {
                // Same message text for both legs, so it does not say which leg is missing its
                // stub type.
                this.addErrorMessage(data, ResManager.loadKDString("付息残段类型不能为空。", "RateSwapSubmitOpValidator_3", "tmc-tm-business", new Object[0]));
            }

            String rateType = isPay ? bill.getString("ratetype") : bill.getString("recratetype");
            // A missing stub type matches neither "front" nor "end", so only the stub-type message
            // is added.
            if ("front".equals(stubType)) {
                Date firstDate = isPay ? bill.getDate("firstpaycopdate") : bill.getDate("recfirstpaycopdate");
                if (EmptyUtil.isEmpty(firstDate)) {
                    this.addErrorMessage(data, ResManager.loadKDString("请录入首次付息日期。", "RateSwapSubmitOpValidator_4", "tmc-tm-business", new Object[0]));
                }

                DynamicObject firstRefRate = isPay ? bill.getDynamicObject("firstreferrate") : bill.getDynamicObject("recfirstreferrate");
                // A front stub needs a first reference rate only on a floating leg; a fixed leg
                // needs just the first payment date.
                if (RateTypeEnum.rate_float.getValue().equals(rateType) && EmptyUtil.isEmpty(firstRefRate)) {
                    this.addErrorMessage(data, ResManager.loadKDString("请录入首次参考利率。", "RateSwapSubmitOpValidator_8", "tmc-tm-business", new Object[0]));
                }
            }

            // An end stub needs the penultimate payment date, plus the penultimate reference rate
            // when the leg is floating.
            if ("end".equals(stubType)) {
                Date penuDate = isPay ? bill.getDate("penupaycopdate") : bill.getDate("recpenupaycopdate");
                if (EmptyUtil.isEmpty(penuDate)) {
                    this.addErrorMessage(data, ResManager.loadKDString("请录入倒数第二次付息日期。", "RateSwapSubmitOpValidator_5", "tmc-tm-business", new Object[0]));
                }

                DynamicObject penuRefRate = isPay ? bill.getDynamicObject("penureferrate") : bill.getDynamicObject("recpenureferrate");
                if (RateTypeEnum.rate_float.getValue().equals(rateType) && EmptyUtil.isEmpty(penuRefRate)) {
                    this.addErrorMessage(data, ResManager.loadKDString("请录入倒数第二次参考利率。", "RateSwapSubmitOpValidator_9", "tmc-tm-business", new Object[0]));
                }
            }
        }
    }
}
