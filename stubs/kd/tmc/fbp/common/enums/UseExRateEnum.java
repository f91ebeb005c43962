// Stand-in for the framework library's exchange-rate setting for P&L (forward or spot quote).
package kd.tmc.fbp.common.enums;

public enum UseExRateEnum {

    FORWARD("forward");

    private final String value;

    UseExRateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
