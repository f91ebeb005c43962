/*
 * Maps each write-off state of a profit-and-loss provision bill to the string code stored in
 * writeoffstatus.
 */
package kd.tmc.tbo.common.enums;

/**
 * 损益计提单的冲销状态（writeoffstatus）。
 */
public enum WriteOffStatusEnum {

    UNWRITEOFF("unwriteoff"), // 未冲销
    WRITTENOFF("writtenoff"); // 已冲销

    private final String value;

    WriteOffStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
