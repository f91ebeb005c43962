/*
 * Checks submitted forex bills rule by rule, choosing a block from the entity type name. Spot,
 * forward, swap and option bills each get their own block; any other type passes with no messages.
 * All fixed message texts are loaded once per call and reused for every entity. Each failed rule
 * adds its own message, and nothing stops at the first error, so one bill can collect several.
 */
package kd.tmc.tm.business.validate.forex;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.tm.common.enums.DeliveryWayEnum;

public class ForexSubmitOpValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Extends the inherited list in place with the fields the blocks below read.
        List<String> sic = super.getSelector();
        sic.add("term");
        sic.add("term_far");
        sic.add("adjexpiredate");
        sic.add("adjustsettledate");
        sic.add("isdaterange");
        sic.add("term_end");
        sic.add("settledate_start");
        sic.add("settledate_end");
        sic.add("adjsettledate_start");
        sic.add("adjsettledate_end");
        sic.add("deliveryway");
        sic.add("settlecurrency");
        sic.add("workcalendar");
        sic.add("spotrate");
        sic.add("forwrate");
        sic.add("isovernight");
        sic.add("term");
        sic.add("term_far");
        sic.add("bizdate");
        sic.add("settledate");
        sic.add("exchangerate");
        sic.add("isspecexrate");
        sic.add("isspecrate");
        sic.add("spotrate");
        sic.add("pips");
        sic.add("forwrate");
        sic.add("currencyrate");
        sic.add("sellcurrencyrate");
        sic.add("isspecvol");
        sic.add("volatility");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {

        String forexFwdDateValidator = ResManager.loadKDString("交割日区间、调整交割日区间不能为空。", "ForexSubmitOpValidator_0","tmc-tm-business" );
        String ForexFwdTermEndValidator = ResManager.loadKDString("长期限不能为空。", "ForexSubmitOpValidator_1","tmc-tm-business" );
        String SettleCurrencyIsNull = ResManager.loadKDString("结算币不能为空。", "ForexSubmitOpValidator_2","tmc-tm-business" );
        String ExRateValidator = ResManager.loadKDString("近端汇率、远端汇率需要大于0。", "ForexSubmitOpValidator_3","tmc-tm-business" );
        String ForexFwdDateRangeValidator = ResManager.loadKDString("交割日区间右侧需大于交割日区间左侧。", "ForexSubmitOpValidator_4","tmc-tm-business" );
        String SpotRateValidator = ResManager.loadKDString("汇率需要大于0。", "ForexSubmitOpValidator_5","tmc-tm-business" );
        String settleDateNullValidator = ResManager.loadKDString("交割日不能为空。", "ForexSubmitOpValidator_6","tmc-tm-business");
        String settleDateValidator = ResManager.loadKDString("交割日需大于等于交易日。", "ForexSubmitOpValidator_7","tmc-tm-business");
        String exchangeRateValidator = ResManager.loadKDString("执行汇率需大于0。", "ForexSubmitOpValidator_8","tmc-tm-business");

        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            String entityName = bill.getDataEntityType().getName();

            //外汇交易
            if("tm_forex".equals(entityName)){

                // ZERO.compareTo(rate) >= 0 rejects zero and negatives. A rate of 0 gives 0 and is
                // rejected, -1.2 gives 1 and is rejected, and 6.5 gives -1 and passes. So only
                // strictly positive rates are accepted.
                BigDecimal spotRate = bill.getBigDecimal("spotrate");//即期汇率名称
                if(BigDecimal.ZERO.compareTo(spotRate)>=0){
                    addErrorMessage(data,SpotRateValidator);
                }
            }

            //远期交易
            if("tm_forex_forward".equals(entityName)){

                BigDecimal spotRate = bill.getBigDecimal("spotrate");//即期汇率名称
                if(BigDecimal.ZERO.compareTo(spotRate)>=0){
                    addErrorMessage(data,SpotRateValidator);
                }
                // With a date range, a missing range date gives one combined message and skips the
                // order check, which would otherwise dereference a null. term_end is checked on
                // its own either way.
                boolean isDateRange = bill.getBoolean("isdaterange");
                if(isDateRange){
                    //1.交割日区间、调整交割日区间需同时录入
                    Date settledate_start = bill.getDate("settledate_start");
                    Date settledate_end = bill.getDate("settledate_end");
                    Date adjSettledate_start = bill.getDate("adjsettledate_start");
                    Date adjSettledate_end = bill.getDate("adjsettledate_end");

                    if(EmptyUtil.isAnyoneEmpty(settledate_start,settledate_end,adjSettledate_start,adjSettledate_end)){
                        addErrorMessage(data,forexFwdDateValidator);
                    }
                    else{
                        //2.交割日区间右侧大于左侧
                        if (!(settledate_end.after(settledate_start) )){
                            // after is strict, so a range that starts and ends on the same day is
                            // rejected.
                            addErrorMessage(data,ForexFwdDateRangeValidator);
                        }
                    }
                    //3.录入区间需录入长期限。
                    String termEnd = bill.getString("term_end");
                    if (EmptyUtil.isEmpty(termEnd)) {
                        addErrorMessage(data,ForexFwdTermEndValidator);
                    }
                }
                //2.交割方式=无本金交割时，结算币必录
                String deliveryWay = bill.getString("deliveryway");
                // This settle-currency rule runs whether or not a date range is used.
                if(DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)){
                    DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
                    if(EmptyUtil.isEmpty(settleCurrency)){
                        addErrorMessage(data,SettleCurrencyIsNull);
                    }
                }
                //4.如录入交割日，需按照交易日+2个工作日+1天（远期期限单位为D）录入
                Date bizDate = bill.getDate("bizdate");
                // Without bizdate, no earliest-date threshold can be built, so both the range
                // bounds and the single settle date skip the lower-bound check.
                if(EmptyUtil.isNoEmpty(bizDate)){

                    DynamicObjectCollection wc = bill.getDynamicObjectCollection("workcalendar");

                    // The threshold starts from bizDate and applies an offset of 2 against the
                    // bill's workcalendar collection. TermUtils then steps it one more "1d". The
                    // dates entered below are compared with the result.
                    Date settleDelayDate = TradeBusinessHelper.callSettleDelayDate(wc,bizDate,2);
                    settleDelayDate = TermUtils.getNextDateByBaseDate4ymd("1d",settleDelayDate);

                    // Rereads the same isdaterange flag used above, so the branch follows the
                    // earlier range rules.
                    if(bill.getBoolean("isdaterange")){
                        //交割日区间
                        Date settleDate_start = bill.getDate("settledate_start");
                        Date settleDate_end = bill.getDate("settledate_end");

                        // && binds tighter than ||, so each bound is tested only when present, and
                        // either bound falling before the threshold fails. A bound equal to the
                        // threshold passes, because the test is strictly less than.
                        if(settleDate_start!=null && settleDate_start.compareTo(settleDelayDate)<0 ||
                                settleDate_end!=null && settleDate_end.compareTo(settleDelayDate)<0){
                            String error = ResManager.loadKDString("请按要求录入交割日区间。", "ForexSubmitOpValidator_13","tmc-tm-business");
                            addErrorMessage(data,error);
                        }
                    }else {
                        //交割日
                        Date settleDate = bill.getDate("settledate");
                        // A null settledate passes here; this class does not otherwise require a
                        // single settle date on forwards.
                        if(settleDate!=null && settleDate.compareTo(settleDelayDate)<0){
                            String error = ResManager.loadKDString("请按要求录入交割日。", "ForexSubmitOpValidator_14","tmc-tm-business");
                            addErrorMessage(data,error);
                        }
                    }
                }
            }
            //外汇掉期
            if("tm_forex_swaps".equals(entityName)){

                // One message covers both rates, and it is added once when either the near rate or
                // the far rate is zero or below.
                BigDecimal spotRate = bill.getBigDecimal("spotrate");//近端汇率
                BigDecimal fwdRate = bill.getBigDecimal("forwrate");//远端汇率

                if(BigDecimal.ZERO.compareTo(spotRate)>=0||BigDecimal.ZERO.compareTo(fwdRate)>=0){
                    addErrorMessage(data,ExRateValidator);
                }
                // Overnight swaps skip the term rule. Otherwise term and term_far must both be
                // non-empty, and one message reports either one missing.
                if (!bill.getBoolean("isovernight")){
                    //校验期限不能为空。如果为当日起息，近端期限和远端期限不需要填写。
                    if (EmptyUtil.isAnyoneEmpty(bill.getString("term"), bill.getString("term_far"))){
                        String error = ResManager.loadKDString("近端期限、远端期限不能为空。", "ForexSubmitOpValidator_11","tmc-tm-business");
                        addErrorMessage(data,error);
                    }
                }

            }
            //外汇期权
            if("tm_forex_options".equals(bill.getDataEntityType().getName())){
                //交割方式=无本金交割时，结算币必录
                String deliveryWay = bill.getString("deliveryway");
                // Same non-deliverable settle-currency rule as on forwards.
                if(DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)){
                    DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
                    if(EmptyUtil.isEmpty(settleCurrency)){
                        addErrorMessage(data,SettleCurrencyIsNull);
                    }
                }
                //1.	交割日不能为空，需大于等于交易日
                Date bizdate = bill.getDate("bizdate");
                Date settledate = bill.getDate("settledate");

                // A null settle date reports only the missing-date message. The order check needs
                // both dates; before is strict, so the same day passes.
                if (EmptyUtil.isEmpty(settledate)){
                    addErrorMessage(data,settleDateNullValidator);
                }else if(bizdate != null && settledate.before(bizdate)){
                    addErrorMessage(data,settleDateValidator);
                }
                //2.	执行汇率，需大于0
                BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
                // Same strictly-positive rule as the spot rates: zero or below adds the message.
                if (BigDecimal.ZERO.compareTo(exchangeRate)>=0){
                    addErrorMessage(data,exchangeRateValidator);
                }
                //3.	勾选波动率时，波动率不能为空
                boolean isSpecvol = bill.getBoolean("isspecvol");
                // volatility is required only when isspecvol is ticked; when it is unticked, this
                // check is skipped whatever the field holds.
                if(isSpecvol && EmptyUtil.isEmpty(bill.getBigDecimal("volatility"))){
                    String error = ResManager.loadKDString("波动率(%)不能为空。", "ForexSubmitOpValidator_12","tmc-tm-business");
                    addErrorMessage(data,error);
                }
                //5.勾选了特殊汇率时，即期汇率、远期点（BP）、远期汇率不能为空。
                boolean isSpecexRate = bill.getBoolean("isspecexrate");
                if (isSpecexRate){
                    //判断即期汇率、远期点（BP）、远期汇率 不能为空
                    BigDecimal spotRate = bill.getBigDecimal("spotrate");
                    BigDecimal pips = bill.getBigDecimal("pips");
                    BigDecimal forwRate = bill.getBigDecimal("forwrate");

                    // Any one of the three being empty triggers one combined message. Unlike the
                    // other blocks, this spot rate is not tested for being positive.
                    if(EmptyUtil.isAnyoneEmpty(spotRate, pips, forwRate)){
                        String error = ResManager.loadKDString("即期汇率、远期点（BP）、远期汇率不能为空。", "ForexSubmitOpValidator_9","tmc-tm-business");
                        addErrorMessage(data,error);
                    }
                }

            }

        }

    }
}
