// Stand-in for the framework library's exchange-rate direction setting (buy/sell price or middle price).
package kd.tmc.fbp.common.enums;

public enum ExRateDirEnum {

    BUY_OR_SELL_PRICE("buy_or_sell_price");

    private final String value;

    ExRateDirEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
