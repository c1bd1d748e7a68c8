/*
 * Enumerates the negated form of each comparison operator. It is keyed by the same one-letter
 * codes as OperatorEnum, but each symbol is the opposite test: A maps to "!=", B to "<", C to
 * "<=", D to ">", E to ">=". The names reuse OperatorEnum's captions. The static lookups resolve a
 * code by linear scan and return null when nothing matches.
 */
package kd.mpscmm.msbd.pricemodel.common.enums;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

/**
 * 操作符枚举值
 */
public enum OperatorOpEnum {
    /**
     * 等于
     */
    EQUALS_OP(new MultiLangEnumBridge("等于", "OperatorOpEnum_0", "mpscmm-msbd-pricemodel"), "A", "!="),
    LARGE_EQUALS_OP(new MultiLangEnumBridge("大于等于", "OperatorOpEnum_1", "mpscmm-msbd-pricemodel"), "B", "<"),
    LARGE_THAN_OP(new MultiLangEnumBridge("大于", "OperatorOpEnum_2", "mpscmm-msbd-pricemodel"), "C", "<="),
    LESS_EQUALS_OP(new MultiLangEnumBridge("小于等于", "OperatorOpEnum_3", "mpscmm-msbd-pricemodel"), "D", ">"),
    /**
     * There is no F constant, so the configured-mapping code has no negated symbol here.
     */
    LESS_THAN_OP(new MultiLangEnumBridge("小于", "OperatorOpEnum_4", "mpscmm-msbd-pricemodel"), "E", ">=");
    private MultiLangEnumBridge bridge = null;
    private String value;
    private String proptery;
    OperatorOpEnum(MultiLangEnumBridge bridge, String value, String proptery) {
        this.bridge = bridge;
        this.value = value;
        this.proptery = proptery;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }

    public String getProptery() {
        return proptery;
    }

    /**
     * Example: "D" returns ">" here, where OperatorEnum returns "<=". Code "F", null or an unknown
     * code returns null.
     */
    public static String getProptery(String value) {
        String property = null;
        for (OperatorOpEnum operator : values()) {
            if (operator.getValue().equals(value)) {
                property = operator.getProptery();
                break;
            }
        }
        return property;
    }

    /**
     * Returns the display name for a code, so "A" yields the caption of EQUALS_OP and an unmatched
     * code yields null.
     */
    public static String getName(String value) {
        String name = null;
        for (OperatorOpEnum operator : values()) {
            if (operator.getValue().equals(value)) {
                name = operator.getName();
                break;
            }
        }
        return name;
    }
}
