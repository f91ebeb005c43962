/*
 * Observation frequency codes for structured deposits, from monthly to yearly; each value equals
 * its constant name.
 */
package kd.tmc.tm.common.enums;

/**
 * 结构性存款的观察频率（obsfreq）。
 */
public enum ObsFrequeEnum {

    month("month"), // 每月
    season("season"), // 每季
    half_year("half_year"), // 每半年
    year("year"); // 每年

    private final String value;

    ObsFrequeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
