/*
 * Maps each operation type of a profit-and-loss provision bill to the string code stored in its
 * type field.
 */
package kd.tmc.tbo.common.enums;

/**
 * 损益计提单的操作类型（type）。
 */
public enum PlProvisionTypeEnum {

    PROVISION("provision"), // 计提
    WRITEOFF("writeoff"); // 红字冲销

    private final String value;

    PlProvisionTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
