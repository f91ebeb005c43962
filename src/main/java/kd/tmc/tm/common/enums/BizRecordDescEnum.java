/*
 * Codes written as a business record's description; each constant carries its lowercase stored
 * string, which getValue returns.
 */
package kd.tmc.tm.common.enums;

/**
 * 交易业务记录的说明（bizrecord.desc）。
 */
public enum BizRecordDescEnum {

    ORIGINAL("original"), // 原始交易
    DEFER("defer"), // 展期
    EARLY("early"), // 提前
    LIFECYCLE_INFO("lifecycle_info"); // 生命周期信息

    private final String value;

    BizRecordDescEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
