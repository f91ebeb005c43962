/*
 * Delivery mode codes stored in deliveryway, with a check for non-deliverable trades.
 */
package kd.tmc.tm.common.enums;

/**
 * 交割方式（deliveryway）。
 */
public enum DeliveryWayEnum {

    deliverable("deliverable"), // 本金交割
    non_deliverable("non_deliverable"); // 无本金交割

    private final String value;

    DeliveryWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Compares from the constant's side, so a null value returns false instead of throwing.
     */
    public static boolean isNonDeliverable(String value) {
        return non_deliverable.getValue().equals(value);
    }
}
