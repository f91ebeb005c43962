/*
 * Supplies the paying side's terms to the inherited swap cash-flow logic by reading trade fields
 * from model. Nearly every term lookup goes through field() or workCalendarField(), so overriding
 * those two hooks redirects the reads to another side's fields; endadjmethod is read directly and
 * stays shared. Signs are fixed here: getAmtDir gives -1, the initial exchange amount is made
 * positive and the final one negative.
 */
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
 * 收取方（RateSwapsSellCashFlowBuilder）沿用本类，只换字段名、方向、符号和工作日历。
 */
public class RateSwapsBuyCashFlowBuilder extends AbstractSwapsCashFlowBuilder {

    /**
     * 本方条款在交易单上的字段名：支付方不带前缀。
     */
    protected String field(String name) {
        return name;
    }

    @Override
    protected void initOtherData(Map<String, Object> cashFlow) {
        // The direction equals getFilter(), the value this builder filters its rows by.
        cashFlow.put("cfdirection", getFilter());
        cashFlow.put("cfdealrival", model.getValue("counterparty"));
    }

    @Override
    protected Date getValueDate() {
        return (Date) model.getValue(field("valuedate"));
    }

    @Override
    protected boolean isRateFloat() {
        return RateTypeEnum.rate_float.getValue().equals(model.getValue(field("ratetype")));
    }

    /**
     * 重置类型为 forward 时按计息期期初定盘，否则按期末定盘。
     */
    @Override
    protected boolean isRateResetFoward() {
        return "forward".equals(model.getValue(field("rateresettype")));
    }

    @Override
    protected boolean isPayStage() {
        return RateSwapsPayTypeEnum.pay_stages.getValue().equals(model.getValue(field("paytype")));
    }

    @Override
    protected int getRateResetOffSet() {
        Object offset = model.getValue(field("rateresetoffset"));
        // A missing offset counts as 0.
        return offset == null ? 0 : ((Number) offset).intValue();
    }

    /**
     * 付息日按到期日调整方式调整。
     */
    @Override
    protected String getAdjustMethod() {
        // This is read without field(), so a subclass that overrides only field() still reads this
        // same trade field.
        return (String) model.getValue("endadjmethod");
    }

    @Override
    protected String getBasis() {
        return (String) model.getValue(field("basis"));
    }

    @Override
    protected DynamicObject getReferRate() {
        return (DynamicObject) model.getValue(field("refindex"));
    }

    @Override
    protected String getPayFreq() {
        return (String) model.getValue(field("payfrequency"));
    }

    @Override
    protected BigDecimal getFixedRate() {
        return (BigDecimal) model.getValue(field("fixedrate"));
    }

    @Override
    protected BigDecimal getFirstFixedRate() {
        return (BigDecimal) model.getValue(field("firstfixedrate"));
    }

    /**
     * 利差（ratemargin），未录入时为0。
     */
    @Override
    protected BigDecimal getRateMargin() {
        BigDecimal margin = (BigDecimal) model.getValue(field("ratemargin"));
        return margin == null ? BigDecimal.ZERO : margin;
    }

    /**
     * 本方条款的工作日历字段。
     */
    protected String workCalendarField() {
        return "payworkcalendar";
    }

    @Override
    protected DynamicObjectCollection getWorkCalendars() {
        DynamicObjectCollection workCalendars = (DynamicObjectCollection) model.getValue(workCalendarField());
        // Missing calendars become an empty collection rather than null.
        return workCalendars == null ? new DynamicObjectCollection() : workCalendars;
    }

    @Override
    protected boolean isPayDateFoward() {
        return ConfigPayTypeEnum.forward.getValue().equals(model.getValue(field("paydatetype")));
    }

    @Override
    protected boolean isStub() {
        // Only an explicit true turns a stub on; null counts as no stub.
        return Boolean.TRUE.equals(model.getValue(field("stub")));
    }

    @Override
    protected boolean isStubFront() {
        return "front".equals(model.getValue(field("stubtype")));
    }

    @Override
    protected Date getFirstCopDate() {
        return (Date) model.getValue(field("firstpaycopdate"));
    }

    @Override
    protected Date getPenuCopDate() {
        return (Date) model.getValue(field("penupaycopdate"));
    }

    @Override
    protected DynamicObject getCurrency() {
        return (DynamicObject) model.getValue(field("currency"));
    }

    /**
     * 参考利率报价频率为 regular（自定义重置频率）时不按参考利率期限重置。
     */
    @Override
    protected boolean isRateQuoteDays() {
        // A missing frequency also counts as resetting by the index term.
        return !"regular".equals(model.getValue(field("ratequotafreq")));
    }

    @Override
    protected BigDecimal getAmount() {
        return (BigDecimal) model.getValue(field("amount"));
    }

    @Override
    protected Boolean isDiscount() {
        return Boolean.TRUE.equals(model.getValue(field("discount")));
    }

    @Override
    protected BigDecimal getInitAmount() {
        // abs() makes the initial exchange an inflow whatever sign was entered; for example, -500
        // becomes 500.
        return ((BigDecimal) model.getValue(field("initexamount"))).abs();
    }

    @Override
    protected BigDecimal getEndAmount() {
        // The final principal is always an outflow: 1,000,000 becomes -1,000,000.
        return getAmount().abs().negate();
    }

    /**
     * 重置频率（月数）对应的期限值，例如 3 为 m3。
     */
    @Override
    protected String getRateResetFreq() {
        Object freq = model.getValue(field("rateresetfreq"));
        // Parsing through BigDecimal accepts values such as 3 or 3.0, and both yield m3. An empty
        // value returns null.
        return EmptyUtil.isEmpty(freq) ? null : "m" + new BigDecimal(freq.toString()).intValue();
    }

    @Override
    protected BigDecimal getAmtDir() {
        // Sign multiplier for this side's amounts.
        return BigDecimal.ONE.negate();
    }

    @Override
    protected DynamicObject getFirstReferRate() {
        return (DynamicObject) model.getValue(field("firstreferrate"));
    }

    @Override
    protected DynamicObject getPenuReferRate() {
        return (DynamicObject) model.getValue(field("penureferrate"));
    }

    @Override
    protected Long[] getMarket(ModelAgent model) {
        return new Long[]{((DynamicObject) model.getValue(field("market"))).getLong("id")};
    }

    @Override
    protected String getFilter() {
        return TradeDirectionEnum.buy.getValue();
    }
}
