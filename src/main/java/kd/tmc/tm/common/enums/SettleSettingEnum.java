/*
 * Bill types produced at settlement, resolvable from their stored value.
 */
package kd.tmc.tm.common.enums;

/**
 * 清算设置：结算时生成的单据。
 */
public enum SettleSettingEnum {

    REC_PAY_BILL("rec_pay_bill"), // 收付款单
    EXCHANGE_BILL("exchange_bill"); // 外币兑换单

    private final String value;

    SettleSettingEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按清算设置的值取枚举，没有对应的设置时返回null。
     */
    public static SettleSettingEnum getByValue(String value) {
        // Scans every constant; any unmatched or null value yields null, and callers must handle
        // that before calling getValue.
        for (SettleSettingEnum setting : values()) {
            if (setting.getValue().equals(value)) {
                return setting;
            }
        }
        return null;
    }
}
