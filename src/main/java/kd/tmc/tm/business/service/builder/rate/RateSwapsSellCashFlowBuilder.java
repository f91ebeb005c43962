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
 * 利率互换收取方（收息条款）现金流，方向为 sell，利息为正数。字段取交易单上带 rec 前缀的收息条款字段，工作日历取 recworkcalendar。
 * 期初本金交换时付出期初交换金额（recinitexamount），期末本金交换时收回名义本金（recamount）。
 */
public class RateSwapsSellCashFlowBuilder extends AbstractSwapsCashFlowBuilder {

    @Override
    protected void initOtherData(Map<String, Object> cashFlow) {
        cashFlow.put("cfdirection", TradeDirectionEnum.sell.getValue());
        cashFlow.put("cfdealrival", model.getValue("counterparty"));
    }

    @Override
    protected Date getValueDate() {
        return (Date) model.getValue("recvaluedate");
    }

    @Override
    protected boolean isRateFloat() {
        return RateTypeEnum.rate_float.getValue().equals(model.getValue("recratetype"));
    }

    /**
     * 重置类型为 forward 时按计息期期初定盘，否则按期末定盘。
     */
    @Override
    protected boolean isRateResetFoward() {
        return "forward".equals(model.getValue("recrateresettype"));
    }

    @Override
    protected boolean isPayStage() {
        return RateSwapsPayTypeEnum.pay_stages.getValue().equals(model.getValue("recpaytype"));
    }

    @Override
    protected int getRateResetOffSet() {
        Object offset = model.getValue("recrateresetoffset");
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
        return (String) model.getValue("recbasis");
    }

    @Override
    protected DynamicObject getReferRate() {
        return (DynamicObject) model.getValue("recrefindex");
    }

    @Override
    protected String getPayFreq() {
        return (String) model.getValue("recpayfrequency");
    }

    @Override
    protected BigDecimal getFixedRate() {
        return (BigDecimal) model.getValue("recfixedrate");
    }

    @Override
    protected BigDecimal getFirstFixedRate() {
        return (BigDecimal) model.getValue("recfirstfixedrate");
    }

    /**
     * 利差（recratemargin），交易单没有该字段或未录入时为0。
     */
    @Override
    protected BigDecimal getRateMargin() {
        DynamicObject bill = model.getDynamicObject();
        boolean hasMargin = bill == null || bill.getDynamicObjectType().getProperties().containsKey("recratemargin");
        BigDecimal margin = hasMargin ? (BigDecimal) model.getValue("recratemargin") : null;
        return margin == null ? BigDecimal.ZERO : margin;
    }

    @Override
    protected DynamicObjectCollection getWorkCalendars() {
        DynamicObjectCollection workCalendars = (DynamicObjectCollection) model.getValue("recworkcalendar");
        return workCalendars == null ? new DynamicObjectCollection() : workCalendars;
    }

    @Override
    protected boolean isPayDateFoward() {
        return ConfigPayTypeEnum.forward.getValue().equals(model.getValue("recpaydatetype"));
    }

    @Override
    protected boolean isStub() {
        return Boolean.TRUE.equals(model.getValue("recstub"));
    }

    @Override
    protected boolean isStubFront() {
        return "front".equals(model.getValue("recstubtype"));
    }

    @Override
    protected Date getFirstCopDate() {
        return (Date) model.getValue("recfirstpaycopdate");
    }

    @Override
    protected Date getPenuCopDate() {
        return (Date) model.getValue("recpenupaycopdate");
    }

    @Override
    protected DynamicObject getCurrency() {
        return (DynamicObject) model.getValue("reccurrency");
    }

    /**
     * 参考利率报价频率为 regular（自定义重置频率）时不按参考利率期限重置。
     */
    @Override
    protected boolean isRateQuoteDays() {
        return !"regular".equals(model.getValue("recratequotafreq"));
    }

    @Override
    protected BigDecimal getAmount() {
        return (BigDecimal) model.getValue("recamount");
    }

    @Override
    protected Boolean isDiscount() {
        return Boolean.TRUE.equals(model.getValue("recdiscount"));
    }

    @Override
    protected BigDecimal getInitAmount() {
        return ((BigDecimal) model.getValue("recinitexamount")).abs().negate();
    }

    @Override
    protected BigDecimal getEndAmount() {
        return getAmount().abs();
    }

    /**
     * 重置频率（月数）对应的期限值，例如 3 为 m3。
     */
    @Override
    protected String getRateResetFreq() {
        Object freq = model.getValue("recrateresetfreq");
        return EmptyUtil.isEmpty(freq) ? null : "m" + new BigDecimal(freq.toString()).intValue();
    }

    @Override
    protected BigDecimal getAmtDir() {
        return BigDecimal.ONE;
    }

    @Override
    protected DynamicObject getFirstReferRate() {
        return (DynamicObject) model.getValue("recfirstreferrate");
    }

    @Override
    protected DynamicObject getPenuReferRate() {
        return (DynamicObject) model.getValue("recpenureferrate");
    }

    @Override
    protected Long[] getMarket(ModelAgent model) {
        return new Long[]{((DynamicObject) model.getValue("recmarket")).getLong("id")};
    }

    @Override
    protected String getFilter() {
        return TradeDirectionEnum.sell.getValue();
    }
}
