/*
 * Trade module codes used by settlement settings for forex and rate modules, covering lifecycle
 * bills and currency swaps.
 */
package kd.tmc.tm.common.enums;

/**
 * 清算设置的交易模块（forex_module、rate_module）。
 */
public enum SettleSettingModuleEnum {

    BIZBILL("bizbill"), // 生命周期单
    BIZBILL_CURRENCYSWAP("bizbill_currencyswap"), // 货币互换生命周期单
    SWAP_CURRENCY("swap_currency"); // 货币互换交易

    private final String value;

    SettleSettingModuleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
