/*
 * Validates business-operation bills on submit against the trade bill each one references. For
 * each bill it first rejects the bill if another unaudited business bill exists for the same trade
 * bill. It then checks that the linked business record exists, except for structured deposits.
 * Next it dispatches on the bill's operate value and the trade bill's product entity to a set of
 * field checks, and it ends with a premium conversion-rate check for forex options. The private
 * helpers only add error messages and never stop the loop, so one bill can collect several
 * messages; getSelector names the bill fields those checks read.
 */
package kd.tmc.tm.business.validate.business;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.ExRateCalMethodEnum;
import kd.tmc.tm.common.helper.PlHelper;
import kd.tmc.tm.common.resource.TeBizResource;

/**
 * Submit validator for tm_businessbill rows; every check reports through addErrorMessage on the
 * entity being checked instead of throwing.
 */
public class BusinessBillSubmitOpValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Starts from the superclass selector and appends the bill fields read by validate and the
        // verify helpers below.
        List<String> list = super.getSelector();
        list.add("org");
        list.add("billno");
        list.add("tradebill");
        list.add("operate");

        list.add("deliverydate"); // 交割日
        list.add("exratecalmtd");//汇率计算方法
        list.add("plsettledate");//结算日
        list.add("isdaterange");//交割日期区间
        list.add("expireddate"); // 已知交割日
        list.add("expired_start"); // 交割日期区间开始
        list.add("expired_end"); // 交割日期区间结束
        list.add("deydate_start"); // 调整交割日期区间开始
        list.add("deydate_end"); // 调整交割日期区间结束
        list.add("execexrate"); // 执行汇率
        list.add("plamt");
        list.add("plcurrency"); //损益币种
        list.add("baseplamt"); // 损益本位币金额
        list.add("baseexrate"); // 损益折本汇率
        list.add("bizamt1"); // 名义本金1
        list.add("spotrate_dey");//即期汇率(交割)
        list.add("bizrecordid");
        list.add("cashflow_pay");
        list.add("cashflow_rec");
        list.add("fixedrate_pay");
        list.add("fixedrate_rec");
        list.add("totalrate_pay");
        list.add("totalrate_rec");
        list.add("rate");
        list.add("settlecurrency");
        //期权费支付币种折损益币种汇率
        list.add("premium_pl_exrate");
        return list;
    }

    @Override
    public void validate(ExtendedDataEntity[] entities) throws KDBizException {
        // Messages shared by several branches are loaded once before the loop so every bill reuses
        // the same strings.
        String exrateCalMtdIsNull = ResManager.loadKDString("汇率计算方法不能为空。", "ExrateCalMtdIsNull", "tmc-tm-business");
        String maudate_RateNotLargerZero = ResManager.loadKDString("提前汇率需大于0。", "Maudate_RateNotLargerZero", "tmc-tm-business");
        String defer_RateNotLargerZero = ResManager.loadKDString("展期汇率需大于0。", "Defer_RateNotLargerZero", "tmc-tm-business");
        String spot_RateNotLargerZero = ResManager.loadKDString("市场汇率需大于0。", "BusinessBillSubmitOpValidator_18", "tmc-tm-business");

        String fixedRateIsNull = ResManager.loadKDString("确定利率不能为空。", "BusinessBillSubmitOpValidator_11", "tmc-tm-business");// 利率互换业务
        String totalRateIsNull = ResManager.loadKDString("支付方/收取方总利率不能为空。", "BusinessBillSubmitOpValidator_12", "tmc-tm-business");
        //防止重复保存提交
        Map<Object, Boolean> cache = new HashMap<>();
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject tradebill = bill.getDynamicObject("tradebill");
            // tradebill is dereferenced without a null test, so every bill must carry a trade bill
            // reference here.
            Long sid = tradebill.getLong("id");
            if (cache.get(sid) != null) {
                if (cache.get(sid)) {
                    addErrorMessage(data, TeBizResource.SaveCheckExistBizDealBill());
                    continue;
                }
            } else {//增加当前单据循环处理标识
                // Matches other business bills for this trade bill whose status value is below
                // AUDIT's, excluding the bill's own id so resubmitting an existing bill does not
                // match itself.
                QFilter filter = new QFilter("billstatus", "<", TcBillStatusEnum.AUDIT.getValue()).and("tradebill", "=", sid).and("id", "!=", bill.getLong("id"));
                DynamicObjectCollection businessBillCol = QueryServiceHelper.query("tm_businessbill", "id", filter.toArray());
                if (EmptyUtil.isNoEmpty(businessBillCol)) {
                    cache.put(sid, true);
                    addErrorMessage(data, TeBizResource.SaveCheckExistBizDealBill());
                    // Skips every later check, so a duplicated bill shows only the duplicate
                    // message.
                    continue;
                } else {
                    cache.put(sid, false);
                }
            }

            //依据业务类型添加校验
            DynamicObject productType = tradebill.getDynamicObject("protecttype");
            // srcBillType is the entity name of the trade bill's product type, looked up by
            // product number; the switch branches below compare it to entity-name strings.
            String srcBillType = ProductTypeEnum.getEnumByValue(productType.getString("number")).getEntity();
            // For products other than structured deposits the bill must point at an existing
            // tm_bizrecord by id; a missing record adds an error but the remaining checks still
            // run.
            if (!ProductTypeEnum.STRUCTDEPOSIT.getValue().equals(productType.getString("number"))) {
                Long bizRecordId = bill.getLong("bizrecordid");
                //check 业务编号是否存在
                QFilter qFilter = new QFilter("id", "=", bizRecordId);
                boolean recordExists = TmcDataServiceHelper.exists("tm_bizrecord", qFilter.toArray());
                if (!recordExists) {
                    addErrorMessage(data, TeBizResource.checkBizRecord());
                }
            }
            String operate = bill.getString("operate");
            // Enum.valueOf throws IllegalArgumentException for an operate string that is not a
            // BizOperateEnum constant. Operations without a case below get no field checks, only
            // the option premium check after the switch.
            BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
            switch (bizOp) {
                // Close-out operations: forwards, spot and swaps need a nonzero amount, a
                // settlement date, a positive rate and valid P&L data.
                case flat:
                case flat_n:
                case flat_f:
                    if ("tm_forex_forward".equals(srcBillType) || "tm_forex".equals(srcBillType)
                            || "tm_forex_swaps".equals(srcBillType)) {
                        this.verifyBizAmt(data, bill);
                        this.verifyPlSettleDate(data, bill);
                        this.verifyPlInfoRate(data, bill);
                        this.verifyPlInfo(data,bill);
                    }
                    // Option close-outs skip the rate checks but need the settle currency and the
                    // P&L currency.
                    if ("tm_forex_options".equals(srcBillType)) {
                        this.verifyBizAmt(data, bill);
                        this.verifyPlSettleDate(data, bill);
                        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
                        if (settleCurrency == null) {
                            addErrorMessage(data, ResManager.loadKDString("平仓币种不能为空。", "BusinessBillSubmitOpValidator_20", "tmc-tm-business"));
                        }
                        DynamicObject plCurrency = bill.getDynamicObject("plcurrency");
                        if (plCurrency == null) {
                            addErrorMessage(data, ResManager.loadKDString("损益币种不能为空。", "BusinessBillSubmitOpValidator_15", "tmc-tm-business"));
                        }
                    }
                    break;
                // Expiry delivery: spot deals check only the date and amount, while forwards also
                // check the P&L rate and P&L currency.
                case expiredey:
                    if ("tm_forex".equals(srcBillType)) {
                        this.verifyDeliveryDate(data, bill);
                        this.verifyBizAmt(data, bill);
                    }
                    if ("tm_forex_forward".equals(srcBillType)) {
                        this.verifyDeliveryDate(data, bill);
                        this.verifyBizAmt(data, bill);
                        this.verifyPlInfoRate(data, bill);
                        this.verifyPlInfo(data,bill);
                    }
                    break;
                // Swap leg expiry checks P&L data only when PlHelper reports that P&L is needed
                // for this trade bill and operate.
                case expiredey_f:
                case expiredey_n:
                    if ("tm_forex_swaps".equals(srcBillType)) {//外汇掉期
                        this.verifyDeliveryDate(data, bill);
                        this.verifyBizAmt(data, bill);
                        boolean isNeedPl = PlHelper.isNeedPl_ForexSwapExpireDey(tradebill.getLong("id"),operate);
                        if(isNeedPl) {
                            this.verifyPlInfoRate(data, bill);
                            this.verifyPlInfo(data,bill);
                        }
                    }
                    break;
                // Early delivery: the rate method must be set, and the Rate method also needs a
                // settlement date. verifyPlInfoRate then picks its message from the same method
                // value.
                case bdelivery:
                case bdelivery_f:
                case bdelivery_n:
                    if ("tm_forex_forward".equals(srcBillType) || "tm_forex_swaps".equals(srcBillType)) {
                        this.verifyDeliveryDate(data, bill);
                        String exrateCalMtd = bill.getString("exratecalmtd");
                        if (EmptyUtil.isEmpty(exrateCalMtd)) {
                            addErrorMessage(data, exrateCalMtdIsNull);
                        }
                        if (ExRateCalMethodEnum.Rate.getValue().equals(exrateCalMtd)) {
                            this.verifyPlSettleDate(data, bill);
                        }
                        this.verifyPlInfoRate(data, bill);
                        this.verifyPlInfo(data,bill);
                        // 即期汇率必填
                        if (EmptyUtil.isEmpty(bill.get("spotrate_dey"))) {
                            addErrorMessage(data, ResManager.loadKDString("提前交割汇率需大于0。", "BusinessBillSubmitOpValidator_16", "tmc-tm-business"));
                        }
                    }
                    break;
                // Forward early or extended delivery: P&L settlement, rate and currency checks
                // apply only under RatePlusFwdPips; the dates are checked through verifyDate_Fwd.
                case maudate: // 提前 外汇远期
                case defer: // 展期 外汇远期
                    if ("tm_forex_forward".equals(srcBillType)) {
                        String exrateCalMtd = bill.getString("exratecalmtd");
                        if (EmptyUtil.isEmpty(exrateCalMtd)) {
                            addErrorMessage(data, exrateCalMtdIsNull);
                        }
                        if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(exrateCalMtd)) {
                            this.verifyPlSettleDate(data, bill);
                            this.verifyPlInfoRate(data, bill);
                            this.verifyPlInfo(data,bill);
                        }
                        this.verifyDate_Fwd(data, bill);
                        BigDecimal spotRate = bill.getBigDecimal("spotrate_dey");
                        // Zero or negative spot rates fail, and the message follows the operation.
                        // Example: spotrate_dey 0 with defer gives the extension message, and with
                        // maudate gives the early-delivery message.
                        if (BigDecimal.ZERO.compareTo(spotRate) >= 0) {
                            if (bizOp == BizOperateEnum.maudate) {
                                addErrorMessage(data, maudate_RateNotLargerZero);
                            } else {
                                addErrorMessage(data, defer_RateNotLargerZero);
                            }
                        }
                    }
                    break;
                case maudate_f:
                case maudate_n:
                case defer_f:
                case defer_n:
                    // Swap near and far leg adjustments check the single original and adjusted
                    // delivery dates directly, with no date-range variant.
                    if ("tm_forex_swaps".equals(srcBillType)) {
                        Date deyDate = bill.getDate("expireddate");
                        if (EmptyUtil.isEmpty(deyDate)) {
                            addErrorMessage(data, ResManager.loadKDString("交割日不能为空。", "BusinessBillSubmitOpValidator_2", "tmc-tm-business"));
                        }
                        Date deliveryDate = bill.getDate("deliverydate");
                        if (EmptyUtil.isEmpty(deliveryDate)) {
                            addErrorMessage(data, ResManager.loadKDString("调整交割日不能为空。", "BusinessBillSubmitOpValidator_3", "tmc-tm-business"));
                        }
                        BigDecimal spotRate = bill.getBigDecimal("spotrate_dey");
                        if (BigDecimal.ZERO.compareTo(spotRate) >= 0) {
                            if (bizOp == BizOperateEnum.maudate_f || bizOp == BizOperateEnum.maudate_n) {
                                addErrorMessage(data, maudate_RateNotLargerZero);
                            } else {
                                addErrorMessage(data, defer_RateNotLargerZero);
                            }
                        }
                        // The rate method check comes after the date and spot-rate checks, so one
                        // bill can report all three problems together.
                        String exrateCalMtd = bill.getString("exratecalmtd");
                        if (EmptyUtil.isEmpty(exrateCalMtd)) {
                            addErrorMessage(data, exrateCalMtdIsNull);
                        }
                        if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(exrateCalMtd)) {
                            this.verifyPlSettleDate(data, bill);
                            this.verifyPlInfoRate(data, bill);
                            this.verifyPlInfo(data,bill);
                        }
                    }
                    break;
                // Exercise needs a positive execution rate, but the message used is the
                // market-rate text loaded before the loop.
                case exercise:
                    if ("tm_forex_options".equals(srcBillType)) {
                        BigDecimal execexRate = bill.getBigDecimal("execexrate");// 执行汇率
                        if (BigDecimal.ZERO.compareTo(execexRate) >= 0) {
                            addErrorMessage(data, spot_RateNotLargerZero);
                        }
                        this.verifyDeliveryDate(data, bill);
                        this.verifyPlInfo(data,bill);
                    }
                    break;
                // For abandonment, a missing P&L currency continues the loop, which also skips the
                // option premium check after the switch.
                case giveup:
                    if ("tm_forex_options".equals(srcBillType)) {
                        BigDecimal execexRate = bill.getBigDecimal("execexrate");// 执行汇率
                        if (BigDecimal.ZERO.compareTo(execexRate) >= 0) {
                            addErrorMessage(data, spot_RateNotLargerZero);
                        }
                        DynamicObject plCurrency = bill.getDynamicObject("plcurrency");
                        if (plCurrency == null) {
                            addErrorMessage(data, ResManager.loadKDString("损益币种不能为空。", "BusinessBillSubmitOpValidator_15", "tmc-tm-business"));
                            continue;
                        }
                    }
                    break;
                case ratecfg:
                    if ("tm_rateswap".equals(srcBillType)) {
                        // && binds tighter than ||, so the error is raised when the pay leg is
                        // present without a pay fixed rate, or the receive leg is present without
                        // a receive fixed rate. A leg counts as present when EmptyUtil.isNoEmpty
                        // accepts its cashflow id.
                        if (EmptyUtil.isNoEmpty(bill.getLong("cashflow_pay")) && EmptyUtil.isEmpty(bill.getBigDecimal("fixedrate_pay"))
                                || (EmptyUtil.isNoEmpty(bill.getLong("cashflow_rec")) && EmptyUtil.isEmpty(bill.getBigDecimal("fixedrate_rec")))
                        ) {
                            addErrorMessage(data, fixedRateIsNull);
                        }
                    }
                    // Structured deposits need a strictly positive rate; 0 and negative values
                    // both fail.
                    if ("tm_structdeposit".equals(srcBillType)) { // 针对结构性存款业务
                        if (bill.getBigDecimal("rate").compareTo(BigDecimal.ZERO) <= 0) {
                            addErrorMessage(data, ResManager.loadKDString("对应利率请输入大于0的数值。", "BusinessBillSubmitOpValidator_1", "tmc-tm-business"));
                        }
                    }
                    break;
                case interestpay:
                    if ("tm_rateswap".equals(srcBillType)) {
                        // Same leg-by-leg rule as the rate configuration branch, applied to the
                        // total rates.
                        if (EmptyUtil.isNoEmpty(bill.getLong("cashflow_pay")) && EmptyUtil.isEmpty(bill.getBigDecimal("totalrate_pay"))
                                || (EmptyUtil.isNoEmpty(bill.getLong("cashflow_rec")) && EmptyUtil.isEmpty(bill.getBigDecimal("totalrate_rec")))
                        ) {
                            addErrorMessage(data, totalRateIsNull);
                        }
                        // Collects amount failures from both legs into one flag, so only one
                        // message is added. Example: pay leg present with bizamt1 0 and receive
                        // leg present with bizamt2 50 gives a single message.
                        boolean verifyamt = false;
                        if (EmptyUtil.isNoEmpty(bill.getLong("cashflow_pay"))) {
                            BigDecimal bizamt1 = bill.getBigDecimal("bizamt1");
                            if (bizamt1.compareTo(BigDecimal.ZERO) <= 0) {
                                verifyamt = true;
                            }
                        }
                        if (EmptyUtil.isNoEmpty(bill.getLong("cashflow_rec"))) {
                            BigDecimal bizamt2 = bill.getBigDecimal("bizamt2");
                            if (bizamt2.compareTo(BigDecimal.ZERO) <= 0) {
                                verifyamt = true;
                            }
                        }
                        if (verifyamt) {
                            addErrorMessage(data, ResManager.loadKDString("请输入大于0的金额数值。", "BusinessBillSubmitOpValidator_14", "tmc-tm-business"));
                        }
                        this.verifyPlSettleDate(data, bill);
                        this.verifyPlInfo(data,bill);
                    }
                    // Forward rate agreements need only the settlement date on interest payment.
                    if ("tm_forwrateagree".equals(srcBillType)) {
                        this.verifyPlSettleDate(data, bill);
                    }
                    break;
                case capitalpay:
                    // Principal exchange reuses the settlement, rate and P&L checks;
                    // verifyPlInfoRate reports a zero rate here with the spot-rate message.
                    if ("tm_rateswap".equals(srcBillType)) { // 利率互换本金交换
                        this.verifyPlSettleDate(data, bill);
                        this.verifyPlInfoRate(data, bill);
                        this.verifyPlInfo(data,bill);
                    }
                    break;
            }
            // Runs for forex options after the switch unless an earlier continue skipped it. It is
            // also skipped when the P&L currency, the trade's premium currency or the rate is
            // missing.
            if (ProductTypeEnum.FOREXOPTION.getValue().equals(productType.getString("number"))) {
                BigDecimal exRate = bill.getBigDecimal("premium_pl_exrate");
                DynamicObject plCurrency = bill.getDynamicObject("plcurrency"); //损益币种
                DynamicObject premiumCur = tradebill.getDynamicObject("premiumcurrency");//交易期权费币种
                if (EmptyUtil.isAnyoneEmpty(plCurrency, premiumCur) || exRate == null) {
                    continue;
                }
                Long plId = plCurrency.getLong("id");
                // A rate is required only when the two currencies differ. Example: P&L currency id
                // 1, premium currency id 2 and rate 0 give the error; with equal ids any rate
                // passes.
                if (!plId.equals(premiumCur.getLong("id"))) {
                    if (exRate.compareTo(BigDecimal.ZERO) <= 0) {
                        addErrorMessage(data, ResManager.loadKDString("期权费支付币种折损益币种汇率需大于0。", "BusinessBillSubmitOpValidator_19", "tmc-tm-business"));
                    }
                }
            }
        }
    }

    /**
     * Requires the P&L settlement date, and is called by the branches whose P&L is settled on a
     * date.
     */
    private void verifyPlSettleDate(ExtendedDataEntity data, DynamicObject bill) {
        Date settledate_pl = bill.getDate("plsettledate");
        if (EmptyUtil.isEmpty(settledate_pl)) {
            addErrorMessage(data, ResManager.loadKDString("结算日不能为空。", "BusinessBillSubmitOpValidator_13", "tmc-tm-business"));
        }
    }

    private void verifyDate_Fwd(ExtendedDataEntity data, DynamicObject bill) {
        // isdaterange chooses between validating the two date ranges and validating the two single
        // dates. Each pair is checked independently, so both messages can appear.
        boolean isDateRange = bill.getBoolean("isdaterange");
        if (isDateRange) {
            Date expired_start = bill.getDate("expired_start");
            Date expired_end = bill.getDate("expired_end");
            // A range fails when either end is missing; the order of the two ends is not compared.
            if (EmptyUtil.isAnyoneEmpty((Object) expired_start, (Object) expired_end)) {
                addErrorMessage(data, ResManager.loadKDString("交割日区间不能为空。", "BusinessBillSubmitOpValidator_4", "tmc-tm-business"));
            }
            Date deydate_start = bill.getDate("deydate_start");
            Date deydate_end = bill.getDate("deydate_end");
            if (EmptyUtil.isAnyoneEmpty((Object) deydate_start, (Object) deydate_end)) {
                addErrorMessage(data, ResManager.loadKDString("调整交割日区间不能为空。", "BusinessBillSubmitOpValidator_5", "tmc-tm-business"));
            }
        } else {
            Date expiredDate = bill.getDate("expireddate");
            if (EmptyUtil.isEmpty(expiredDate)) {
                addErrorMessage(data, ResManager.loadKDString("交割日不能为空。", "BusinessBillSubmitOpValidator_2", "tmc-tm-business"));
            }
            Date deliveryDate = bill.getDate("deliverydate");
            if (EmptyUtil.isEmpty(deliveryDate)) {
                addErrorMessage(data, ResManager.loadKDString("调整交割日不能为空。", "BusinessBillSubmitOpValidator_3", "tmc-tm-business"));
            }
        }
    }

    // 损益信息汇率校验,按业务操作及汇率计算方法提示
    private void verifyPlInfoRate(ExtendedDataEntity data, DynamicObject bill) {
        // Acts only when execexrate is zero or negative, and picks the message from the operate
        // value and the rate method. Example: bdelivery with SrcMinusFwdPips gives the spot-rate
        // message, and with Rate gives the forward-rate message. Combinations that match no group,
        // such as maudate under another method, add nothing.
        if (BigDecimal.ZERO.compareTo(bill.getBigDecimal("execexrate")) >= 0) {
            String operate = bill.getString("operate");
            BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
            if (BizOperateEnum.flat == bizOp || BizOperateEnum.flat_n == bizOp || BizOperateEnum.flat_f == bizOp) {
                addErrorMessage(data, ResManager.loadKDString("平仓汇率需大于0。", "BusinessBillSubmitOpValidator_7", "tmc-tm-business"));
            } else if (BizOperateEnum.expiredey == bizOp || BizOperateEnum.expiredey_n == bizOp
                    || BizOperateEnum.expiredey_f == bizOp
                    || ((BizOperateEnum.bdelivery == bizOp || BizOperateEnum.bdelivery_n == bizOp
                    || BizOperateEnum.bdelivery_f == bizOp) &&
                    ExRateCalMethodEnum.SrcMinusFwdPips.getValue().equals(bill.get("exratecalmtd")))
                    || BizOperateEnum.capitalpay == bizOp) {
                addErrorMessage(data, ResManager.loadKDString("即期汇率需大于0。", "BusinessBillSubmitOpValidator_0", "tmc-tm-business"));
            } else if (((BizOperateEnum.maudate == bizOp || BizOperateEnum.maudate_n == bizOp || BizOperateEnum.maudate_f == bizOp)
                    && ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(bill.get("exratecalmtd")))
                    || ((BizOperateEnum.defer == bizOp || BizOperateEnum.defer_n == bizOp || BizOperateEnum.defer_f == bizOp)
                    && ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(bill.get("exratecalmtd")))
                    || ((BizOperateEnum.bdelivery == bizOp || BizOperateEnum.bdelivery_n == bizOp
                    || BizOperateEnum.bdelivery_f == bizOp)
                    && ExRateCalMethodEnum.Rate.getValue().equals(bill.get("exratecalmtd")))
                    ) {
                addErrorMessage(data, ResManager.loadKDString("平仓远期汇率需大于0。", "BusinessBillSubmitOpValidator_17", "tmc-tm-business"));
            }
        }
    }

    // 损益币种校验
    private void verifyPlInfo(ExtendedDataEntity data, DynamicObject bill) {
        // 损益币种非空
        DynamicObject plCurrency = bill.getDynamicObject("plcurrency");
        if (plCurrency == null) {
            addErrorMessage(data, ResManager.loadKDString("损益币种不能为空。", "BusinessBillSubmitOpValidator_15", "tmc-tm-business"));
            // Returns early so the organisation's base-currency lookup is not made when there is
            // no currency to compare.
            return;
        }
        // The org field must be set; its id selects the organisation whose base accounting info
        // provides baseCurrencyID.
        Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(bill.getDynamicObject("org").getLong("id"));
        Long localCurrencyId = result.get("baseCurrencyID");
        // 条件为真:损益信息的损益币种与组织本位币不相等
        if (plCurrency.getLong("id") != localCurrencyId
                && BigDecimal.ZERO.compareTo(bill.getBigDecimal("baseexrate")) >= 0) {
            // Raised only when the compared ids differ and the base conversion rate is zero or
            // negative.
            addErrorMessage(data, ResManager.loadKDString("损益信息的折本位币汇率需大于0。", "BusinessBillSubmitOpValidator_8", "tmc-tm-business"));
        }
    }

    private void verifyBizAmt(ExtendedDataEntity data, DynamicObject bill) {
        // Only exactly zero is rejected; negative amounts pass. compareTo ignores scale, so 0.00
        // also fails.
        BigDecimal bizAmt1 = bill.getBigDecimal("bizamt1");
        if (BigDecimal.ZERO.compareTo(bizAmt1) == 0) {
            addErrorMessage(data, ResManager.loadKDString("金额不能为0。", "BusinessBillSubmitOpValidator_10", "tmc-tm-business"));
        }
    }

    private void verifyDeliveryDate(ExtendedDataEntity data, DynamicObject bill) {
        // Checks only that the adjusted delivery date is present, with no ordering against other
        // dates.
        Date deliveryDate = bill.getDate("deliverydate");
        if (EmptyUtil.isEmpty(deliveryDate)) {
            addErrorMessage(data, ResManager.loadKDString("交割日不能为空。", "BusinessBillSubmitOpValidator_2", "tmc-tm-business"));
        }
    }
}
