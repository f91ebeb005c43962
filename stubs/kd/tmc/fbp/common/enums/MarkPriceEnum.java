// Stand-in for the framework library's structured deposit mark price kinds.
package kd.tmc.fbp.common.enums;

public enum MarkPriceEnum {

    ctu_price("ctu_price"),
    spec_point("spec_point");

    private final String value;

    MarkPriceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
