/*
 * Principal exchange mode code for currency swaps; only actual exchange is defined.
 */
package kd.tmc.tm.common.enums;

/**
 * 货币互换的本金交换方式（initpriextype、endpriextype）。
 */
public enum SwapExchangeType {

    Actual("Actual"); // 实际交换

    private final String value;

    SwapExchangeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
