// Stand-in for the framework library's statuses of treasury bills (trades, lifecycle bills, P&L bills).
package kd.tmc.fbp.common.enums;

public enum TcBillStatusEnum {

    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C"),
    SURVIVAL("D"),
    FINISH("E"),
    SETTLE_ING("F"),
    SETTLE_DONE("G");

    private final String value;

    TcBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
