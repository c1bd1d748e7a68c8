/*
 * Price cover rules (whether an existing price is overwritten), with the stored codes "A" and "B"
 * and a code-to-label lookup.
 */
package kd.mpscmm.msbd.pricemodel.common.enums.quote;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

/**
 * 价格覆盖规则（plat_quotestrategy.pricecoverrule）
 */
public enum PriceCoverEnum {
    NOT_COVER(new MultiLangEnumBridge("不覆盖已有价格", "PriceCoverEnum_0", "mpscmm-msbd-pricemodel"), "A"),
    COVER(new MultiLangEnumBridge("覆盖已有价格", "PriceCoverEnum_1", "mpscmm-msbd-pricemodel"), "B");

    private MultiLangEnumBridge bridge = null;
    private String value;

    PriceCoverEnum(MultiLangEnumBridge bridge, String value) {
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
     * Scans the constants in order and returns the label of the first one whose code equals the
     * value. For example, "B" gives the cover label. An unknown value or null returns null,
     * because getValue().equals(null) is false.
     */
    public static String getName(String value) {
        String name = null;
        for (PriceCoverEnum item : values()) {
            if (item.getValue().equals(value)) {
                name = item.getName();
                break;
            }
        }
        return name;
    }
}
