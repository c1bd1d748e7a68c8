/*
 * Enumerates whether a price record is a price (code A) or an expense (code B). Each code is
 * paired with a localized name, and getName resolves a code to that name.
 */
package kd.mpscmm.msbd.pricemodel.common.enums;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

public enum PriceCategoryEnum {
    /**
     * 价格类型
     */
    PRICE(new MultiLangEnumBridge("价格", "PriceCategoryEnum_0", "mpscmm-msbd-pricemodel"), "A"),
    EXPENSE(new MultiLangEnumBridge("费用", "PriceCategoryEnum_1", "mpscmm-msbd-pricemodel"), "B"),
    ;

    private MultiLangEnumBridge bridge = null;
    private String value;

    PriceCategoryEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }

    /**
     * The argument must be non-null because it is the receiver of equals, so null throws
     * NullPointerException. An unmatched code returns null.
     */
    public static String getName(String value) {
        String name = null;
        for (PriceCategoryEnum category : values()) {
            if (value.equals(category.getValue())) {
                name = category.getName();
                break;
            }
        }
        return name;
    }

}
