/*
 * Rate type codes, fixed or floating, shared by the pay and receive legs.
 */
package kd.tmc.tm.common.enums;

/**
 * 利率类型（ratetype、recratetype）。
 */
public enum RateTypeEnum {

    rate_fixed("rate_fixed"), // 固定利率
    rate_float("rate_float"); // 浮动利率

    private final String value;

    RateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
