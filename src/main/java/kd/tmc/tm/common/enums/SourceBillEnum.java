/*
 * Source code marking a trade created from a forward close.
 */
package kd.tmc.tm.common.enums;

/**
 * 交易的来源（source）。
 */
public enum SourceBillEnum {

    forward_flat("forward_flat"); // 远期平仓

    private final String value;

    SourceBillEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
