/*
 * Code for the interest payment date mode of a rate swap; only the forward mode is defined.
 */
package kd.tmc.tm.common.enums;

/**
 * 利率互换的利息支付日方式（paydatetype）。
 */
public enum ConfigPayTypeEnum {

    forward("forward"); // 提前支付

    private final String value;

    ConfigPayTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
