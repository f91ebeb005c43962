// Stand-in for the framework library's option trade types.
package kd.tmc.fbp.common.enums;

public enum OptionsTradeTypeEnum {

    call("call");

    private final String value;

    OptionsTradeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
