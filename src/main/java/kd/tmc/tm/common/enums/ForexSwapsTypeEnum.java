/*
 * Swap type codes. The constant names are upper case while the stored values are lower case, so
 * compare through getValue.
 */
package kd.tmc.tm.common.enums;

/**
 * 外汇掉期类型（swaptype）。
 */
public enum ForexSwapsTypeEnum {

    SPOTTOSPOT("spottospot"), // 即期对即期
    SPOTTOFWD("spottofwd"), // 即期对远期
    FWDTOFWD("fwdtofwd"); // 远期对远期

    private final String value;

    ForexSwapsTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
