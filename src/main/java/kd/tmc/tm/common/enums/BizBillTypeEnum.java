package kd.tmc.tm.common.enums;

/**
 * 生命周期单（业务处理单）的单据类型，id为单据类型的主键。
 */
public enum BizBillTypeEnum {

    expiredey("900001"), // 到期交割
    bdelivery("900002"), // 本金交割
    f_flat("900003"), // 外汇平仓
    defer("900004"), // 展期
    maudate("900005"), // 修改交割日
    c_expiredey("900006"), // 即期到期交割
    flat("900007"), // 期权平仓
    exercise("900008"), // 行权
    giveup("900009"), // 放弃行权
    rateswap_rate("900010"), // 利率互换利率确认
    rateswap_pay("900011"), // 利率互换收付息、本金交换
    forwrateagree_rate("900012"), // 远期利率协议利率确认
    forwrateagree_pay("900013"), // 远期利率协议收付息
    rate("900014"), // 结构性存款利率确认
    pay("900015"); // 结构性存款利息/本金收取

    private final String id;

    BizBillTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
