/*
 * Trade operation codes used by settlement settings, from delivery and exercise to interest,
 * principal and purchase settlement.
 */
package kd.tmc.tm.common.enums;

/**
 * 清算设置的交易操作（forex_op、rate_op）。
 */
public enum SettleSettingOpEnum {

    BE_DEY("be_dey"), // 本金交割
    EXPIRE_DEY("expire_dey"), // 到期交割
    EXERCISE("exercise"), // 行权
    INTEREST_PAY("interest_pay"), // 收付息
    CAPITAL_PAY("capital_pay"), // 本金交换
    BUY_SETTLE("buy_settle"); // 买入清算

    private final String value;

    SettleSettingOpEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
