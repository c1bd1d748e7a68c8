/*
 * Enumerates comparison operators. Each constant pairs a localized display name with a one-letter
 * stored code and an operator symbol such as ">=". The static lookups scan the constants in
 * declaration order and return the symbol or the name of the first one whose code equals the
 * argument. They return null when no code matches.
 */
package kd.mpscmm.msbd.pricemodel.common.enums;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

/**
 * 操作符枚举值
 */
public enum OperatorEnum {
    /**
     * 等于
     */
    EQUALS(new MultiLangEnumBridge("等于", "OperatorEnum_0", "mpscmm-msbd-pricemodel"), "A", "="),
    LARGE_EQUALS(new MultiLangEnumBridge("大于等于", "OperatorEnum_1", "mpscmm-msbd-pricemodel"), "B", ">="),
    LARGE_THAN(new MultiLangEnumBridge("大于", "OperatorEnum_2", "mpscmm-msbd-pricemodel"), "C", ">"),
    LESS_EQUALS(new MultiLangEnumBridge("小于等于", "OperatorEnum_3", "mpscmm-msbd-pricemodel"), "D", "<="),
    LESS_THAN(new MultiLangEnumBridge("小于", "OperatorEnum_4", "mpscmm-msbd-pricemodel"), "E", "<"),
    /**
     * CONFIGURED uses the same "=" symbol as EQUALS, so the symbol cannot tell the two apart; only
     * the code F distinguishes them.
     */
    CONFIGURED(new MultiLangEnumBridge("选配映射", "OperatorEnum_5", "mpscmm-msbd-pricemodel"), "F", "=");

    private MultiLangEnumBridge bridge = null;
    private String value;
    /**
     * Holds the operator symbol, not a property name as the spelling suggests.
     */
    private String proptery;
    OperatorEnum(MultiLangEnumBridge bridge, String value, String proptery) {
        this.bridge = bridge;
        this.value = value;
        this.proptery = proptery;
    }

    /**
     * Delegates to the bridge on every call instead of storing the text.
     */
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
     * Example: "B" returns ">=" and "F" returns "=". Every code is a non-null literal, so a null
     * or unknown argument makes equals false and the method returns null.
     */
    public static String getProptery(String value) {
        String property = null;
        for (OperatorEnum operator : values()) {
            if (operator.getValue().equals(value)) {
                property = operator.getProptery();
                break;
            }
        }
        return property;
    }

    /**
     * Same scan as getProptery, but returns the display name; "C" yields the caption of
     * LARGE_THAN.
     */
    public static String getName(String value) {
        String name = null;
        for (OperatorEnum operator : values()) {
            if (operator.getValue().equals(value)) {
                name = operator.getName();
                break;
            }
        }
        return name;
    }
}
