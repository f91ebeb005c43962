// Stand-in for the framework library's P&L calculation methods of options.
package kd.tmc.fbp.common.enums;

public enum PlCalcMethodEnum {

    CURRENT_VALUE_NETTING("current_value_netting"),
    EXCHANGE_RATE_NETTING("exchange_rate_netting");

    private final String value;

    PlCalcMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
