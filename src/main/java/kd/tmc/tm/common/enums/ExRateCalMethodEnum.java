/*
 * Codes for how a lifecycle bill derives its exchange rate. The code RatePlusFwdPips also decides
 * whether defer and date changes confirm profit and loss.
 */
package kd.tmc.tm.common.enums;

/**
 * 生命周期单的汇率计算方法（exratecalmtd）。
 */
public enum ExRateCalMethodEnum {

    Rate("Rate"), // 按汇率
    RatePlusFwdPips("RatePlusFwdPips"), // 合同汇率+远期点
    SrcMinusFwdPips("SrcMinusFwdPips"); // 原汇率-远期点

    private final String value;

    ExRateCalMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
