package kd.tmc.tm.business.service.builder.rate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.ConfigPayTypeEnum;
import kd.tmc.tm.common.enums.RateSwapsPayTypeEnum;
import kd.tmc.tm.common.enums.RateTypeEnum;

/**
 * 利率互换支付方（付息条款）现金流，方向为 buy，利息为负数。字段取交易单上不带前缀的付息条款字段，工作日历取 payworkcalendar。
 * 期初本金交换时收入期初交换金额（initexamount），期末本金交换时付出名义本金（amount）。
 */
public class RateSwapsBuyCashFlowBuilder extends AbstractSwapsCashFlowBuilder {

    @Override
    protected void initOtherData(Map<String, Object> cashFlow) {
        cashFlow.put("cfdirection", TradeDirectionEnum.buy.getValue());
        cashFlow.put("cfdealrival", model.getValue("counterparty"));
    }

    @Override
    protected Date getValueDate() {
        return (Date) model.getValue("valuedate");
    }

    @Override
    protected boolean isRateFloat() {
        return RateTypeEnum.rate_float.getValue().equals(model.getValue("ratetype"));
    }

    /**
     * 重置类型为 forward 时按计息期期初定盘，否则按期末定盘。
     */
    @Override
    protected boolean isRateResetFoward() {
        return "forward".equals(model.getValue("rateresettype"));
    }

    @Override
    protected boolean isPayStage() {
        return RateSwapsPayTypeEnum.pay_stages.getValue().equals(model.getValue("paytype"));
    }

    @Override
    protected int getRateResetOffSet() {
        Object offset = model.getValue("rateresetoffset");
        return offset == null ? 0 : ((Number) offset).intValue();
    }

    /**
     * 付息日按到期日调整方式调整。
     */
    @Override
    protected String getAdjustMethod() {
        return (String) model.getValue("endadjmethod");
    }

    @Override
    protected String getBasis() {
        return (String) model.getValue("basis");
    }

    @Override
    protected DynamicObject getReferRate() {
        return (DynamicObject) model.getValue("refindex");
    }

    @Override
    protected String getPayFreq() {
        return (String) model.getValue("payfrequency");
    }

    @Override
    protected BigDecimal getFixedRate() {
        return (BigDecimal) model.getValue("fixedrate");
    }

    @Override
    protected BigDecimal getFirstFixedRate() {
        return (BigDecimal) model.getValue("firstfixedrate");
    }

    /**
     * 利差（ratemargin），交易单没有该字段或未录入时为0。
     */
    @Override
    protected BigDecimal getRateMargin() {
        DynamicObject bill = model.getDynamicObject();
        boolean hasMargin = bill == null || bill.getDynamicObjectType().getProperties().containsKey("ratemargin");
        BigDecimal margin = hasMargin ? (BigDecimal) model.getValue("ratemargin") : null;
        return margin == null ? BigDecimal.ZERO : margin;
    }

    @Override
    protected DynamicObjectCollection getWorkCalendars() {
        DynamicObjectCollection workCalendars = (DynamicObjectCollection) model.getValue("payworkcalendar");
        return workCalendars == null ? new DynamicObjectCollection() : workCalendars;
    }

    @Override
    protected boolean isPayDateFoward() {
        return ConfigPayTypeEnum.forward.getValue().equals(model.getValue("paydatetype"));
    }

    @Override
    protected boolean isStub() {
        return Boolean.TRUE.equals(model.getValue("stub"));
    }

    @Override
    protected boolean isStubFront() {
        return "front".equals(model.getValue("stubtype"));
    }

    @Override
    protected Date getFirstCopDate() {
        return (Date) model.getValue("firstpaycopdate");
    }

    @Override
    protected Date getPenuCopDate() {
        return (Date) model.getValue("penupaycopdate");
    }

    @Override
    protected DynamicObject getCurrency() {
        return (DynamicObject) model.getValue("currency");
    }

    /**
     * 参考利率报价频率为 regular（自定义重置频率）时不按参考利率期限重置。
     */
    @Override
    protected boolean isRateQuoteDays() {
        return !"regular".equals(model.getValue("ratequotafreq"));
    }

    @Override
    protected BigDecimal getAmount() {
        return (BigDecimal) model.getValue("amount");
    }

    @Override
    protected Boolean isDiscount() {
        return Boolean.TRUE.equals(model.getValue("discount"));
    }

    @Override
    protected BigDecimal getInitAmount() {
        return ((BigDecimal) model.getValue("initexamount")).abs();
    }

    @Override
    protected BigDecimal getEndAmount() {
        return getAmount().abs().negate();
    }

    /**
     * 重置频率（月数）对应的期限值，例如 3 为 m3。
     */
    @Override
    protected String getRateResetFreq() {
        Object freq = model.getValue("rateresetfreq");
        return EmptyUtil.isEmpty(freq) ? null : "m" + new BigDecimal(freq.toString()).intValue();
    }

    @Override
    protected BigDecimal getAmtDir() {
        return BigDecimal.ONE.negate();
    }

    @Override
    protected DynamicObject getFirstReferRate() {
        return (DynamicObject) model.getValue("firstreferrate");
    }

    @Override
    protected DynamicObject getPenuReferRate() {
        return (DynamicObject) model.getValue("penureferrate");
    }

    @Override
    protected Long[] getMarket(ModelAgent model) {
        return new Long[]{((DynamicObject) model.getValue("market")).getLong("id")};
    }

    @Override
    protected String getFilter() {
        return TradeDirectionEnum.buy.getValue();
    }
}
