/*
 * Builds the receiving leg of a rate swap by overriding the buy-side builder's hooks. Field names
 * get the rec prefix, the work calendar comes from recworkcalendar, the amount signs are set for
 * receiving, and the sell trade direction is the filter.
 */
package kd.tmc.tm.business.service.builder.rate;

import java.math.BigDecimal;

import kd.tmc.fbp.common.enums.TradeDirectionEnum;

/**
 * 利率互换收取方（收息条款）现金流，方向为 sell，利息为正数。字段取交易单上带 rec 前缀的收息条款字段，工作日历取 recworkcalendar。
 * 期初本金交换时付出期初交换金额（recinitexamount），期末本金交换时收回名义本金（recamount）。
 */
public class RateSwapsSellCashFlowBuilder extends RateSwapsBuyCashFlowBuilder {

    @Override
    protected String field(String name) {
        // Prefixes every field name the parent reads, so field("amount") reads "recamount".
        return "rec" + name;
    }

    @Override
    protected String workCalendarField() {
        return "recworkcalendar";
    }

    @Override
    protected BigDecimal getInitAmount() {
        // Negates whatever the parent returns, so the initial exchange amount flows the opposite
        // way on this leg.
        return super.getInitAmount().negate();
    }

    @Override
    protected BigDecimal getEndAmount() {
        // abs keeps the end principal positive whatever sign getAmount returns.
        return getAmount().abs();
    }

    @Override
    protected BigDecimal getAmtDir() {
        return BigDecimal.ONE;
    }

    @Override
    protected String getFilter() {
        return TradeDirectionEnum.sell.getValue();
    }
}
