// Stand-in for the framework library's reference-rate terms; the value is what a bill stores (the
// constant's name), the name is the term ("3m") that the term utilities read.
package kd.tmc.fbp.common.enums;

public enum RateTermEnum {

    m1("m1", "1m"),
    m2("m2", "2m"),
    m3("m3", "3m"),
    m4("m4", "4m"),
    m5("m5", "5m"),
    m6("m6", "6m"),
    m7("m7", "7m"),
    m8("m8", "8m"),
    m9("m9", "9m"),
    m10("m10", "10m"),
    m11("m11", "11m"),
    m12("m12", "12m");

    private final String value;
    private final String name;

    RateTermEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static RateTermEnum getEnum(String value) {
        for (RateTermEnum term : values()) {
            if (term.value.equals(value)) {
                return term;
            }
        }
        return null;
    }

    public static String getName(String value) {
        RateTermEnum term = getEnum(value);
        return term == null ? null : term.name;
    }
}
