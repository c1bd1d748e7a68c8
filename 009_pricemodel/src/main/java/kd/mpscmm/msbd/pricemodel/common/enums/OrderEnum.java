/*
 * Enumerates the two sort directions. Each pairs a localized name with a one-letter code and the
 * SQL-style keyword "ASC" or "DESC". The two lookups use different keys: getProptery takes the
 * code and returns the keyword, while getName takes the keyword and returns the display name.
 */
package kd.mpscmm.msbd.pricemodel.common.enums;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

/**
 * 排序枚举值
 */
public enum OrderEnum {
    /**
     * 升序
     */
    ASC(new MultiLangEnumBridge("升序", "OrderEnum_0", "mpscmm-msbd-pricemodel"), "A", "ASC"),
    DESC(new MultiLangEnumBridge("降序", "OrderEnum_1", "mpscmm-msbd-pricemodel"), "B", "DESC");

    private MultiLangEnumBridge bridge = null;
    private String value;
    private String proptery;
    OrderEnum(MultiLangEnumBridge bridge, String value, String proptery) {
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
     * Keyed by code: "B" returns "DESC", and any other input returns null.
     */
    public static String getProptery(String value) {
        String property = null;
        for (OrderEnum operator : values()) {
            if (operator.getValue().equals(value)) {
                property = operator.getProptery();
                break;
            }
        }
        return property;
    }

    /**
     * Keyed by the keyword, not the code, and case-sensitive. "ASC" returns the ascending caption,
     * while "A", "asc" or null return null.
     */
    public static String getName(String property) {
        String name = null;
        for (OrderEnum operator : values()) {
            if (operator.getProptery().equals(property)) {
                name = operator.getName();
                break;
            }
        }
        return name;
    }
}
