/*
 * Ways of handling multiple prices, with the stored codes "A" to "C": not manual, manually
 * editable and fully manual.
 */
package kd.mpscmm.msbd.pricemodel.common.enums.quote;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

/**
 * 多价格处理方式（msbd_quoteschemegroup.mulprice）
 */
public enum MulPriceEnum {
    CANT_MANUAL(new MultiLangEnumBridge("不可手工", "MulPriceEnum_0", "mpscmm-msbd-pricemodel"), "A"),
    CAN_MANUAL(new MultiLangEnumBridge("手工可改", "MulPriceEnum_1", "mpscmm-msbd-pricemodel"), "B"),
    MANUAL(new MultiLangEnumBridge("完全手工", "MulPriceEnum_2", "mpscmm-msbd-pricemodel"), "C");

    private MultiLangEnumBridge bridge = null;
    private String value;

    MulPriceEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * The localized label is loaded on every call. getValue returns the stored code.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
