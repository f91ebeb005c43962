/*
 * Tag value for the extra receipt or payment bill generated for profit and loss.
 */
package kd.tmc.tm.common.enums;

/**
 * 结算时另行生成的收付款单的标识（onemorebill）。
 */
public enum SettleTagEnum {

    PL("forPl"); // 损益

    private final String value;

    SettleTagEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
