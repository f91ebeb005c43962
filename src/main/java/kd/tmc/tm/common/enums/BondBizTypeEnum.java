/*
 * Codes for a bond issue's interest type; each stored string equals its constant name.
 */
package kd.tmc.tm.common.enums;

/**
 * 债券发行的付息方式（biztype）。
 */
public enum BondBizTypeEnum {

    fixBond("fixBond"), // 固定利率
    floatBond("floatBond"), // 浮动利率
    zeroBond("zeroBond"); // 贴现式

    private final String value;

    BondBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
