// Stand-in for the framework library's trade directions.
package kd.tmc.fbp.common.enums;

public enum TradeDirectionEnum {

    buy("buy"),
    sell("sell");

    private final String value;

    TradeDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
