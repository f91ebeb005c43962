// Stand-in for the framework library's yield curve types of a price rule.
package kd.tmc.fbp.common.enums;

public enum YieldTypeEnum {

    disc("disc"),
    ref("ref");

    private final String value;

    YieldTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
