// Stand-in for the framework library's working-day adjustment methods of a date.
package kd.tmc.fbp.common.enums;

public enum AdjustMethodEnum {

    forward("forward"),
    backward("backward"),
    no_adjust("no_adjust");

    private final String value;

    AdjustMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static AdjustMethodEnum getEnumByValue(String value) {
        for (AdjustMethodEnum method : values()) {
            if (method.value.equals(value)) {
                return method;
            }
        }
        return null;
    }
}
