/*
 * Price sources of a scheme group, with the stored codes "A" to "C": scheme, formula and bill
 * field.
 */
package kd.mpscmm.msbd.pricemodel.common.enums.quote;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

/**
 * 价格来源（msbd_quoteschemegroup.pricesource）
 */
public enum PriceSourceEnum {
    /**
     * CalcSchemeGroupStep compares a group's price source with this code to decide which groups it
     * quotes itself.
     */
    SCHEME(new MultiLangEnumBridge("取价方案", "PriceSourceEnum_0", "mpscmm-msbd-pricemodel"), "A"),
    FORMULA(new MultiLangEnumBridge("计算公式", "PriceSourceEnum_1", "mpscmm-msbd-pricemodel"), "B"),
    BILLFIELD(new MultiLangEnumBridge("单据字段", "PriceSourceEnum_2", "mpscmm-msbd-pricemodel"), "C");

    private MultiLangEnumBridge bridge = null;
    private String value;

    PriceSourceEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
