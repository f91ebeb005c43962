/*
 * Confirmation status codes for a lifecycle bill's profit and loss; each value equals its constant
 * name.
 */
package kd.tmc.tm.common.enums;

/**
 * 生命周期单的损益确认状态（plconfirmstatus）。
 */
public enum PlConfirmStatusEnum {

    ToBeConfirmed("ToBeConfirmed"), // 待确认
    Confirmed("Confirmed"); // 已确认

    private final String value;

    PlConfirmStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
