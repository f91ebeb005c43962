/*
 * Interest payment mode codes for rate swaps; only installment payment is defined.
 */
package kd.tmc.tm.common.enums;

/**
 * 利率互换的付息方式（paytype、recpaytype）。
 */
public enum RateSwapsPayTypeEnum {

    pay_stages("pay_stages"); // 分期付息

    private final String value;

    RateSwapsPayTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
