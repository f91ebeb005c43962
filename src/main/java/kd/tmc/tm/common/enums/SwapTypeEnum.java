/*
 * Swap type codes separating rate swaps from currency swaps.
 */
package kd.tmc.tm.common.enums;

/**
 * 互换类型（rateswaptype）。
 */
public enum SwapTypeEnum {

    rate("rate"), // 利率互换
    currency("currency"); // 货币互换

    private final String value;

    SwapTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
