// Stand-in for the framework library's day-count bases; a bill stores the constant's name.
package kd.tmc.fbp.common.enums;

public enum BasisEnum {

    Actual_360,
    Actual_365,
    ICMA_Actual_actual;

    public static BasisEnum getEnum(String value) {
        for (BasisEnum basis : values()) {
            if (basis.name().equals(value)) {
                return basis;
            }
        }
        return null;
    }
}
