/*
 * Cash flow type codes. Because the constant itself is written to cftype, each value must stay
 * equal to its name.
 */
package kd.tmc.tm.common.enums;

/**
 * 现金流类型（cftype）。构建现金流时枚举本身写入cftype，所以值与常量名一致。
 */
public enum CashFlowTypeEnum {

    capital("capital"), // 本金
    fixedrate("fixedrate"), // 固定利息
    floatrate("floatrate"), // 浮动利息
    pl("pl"); // 损益

    private final String value;

    CashFlowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
