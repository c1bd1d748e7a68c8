/*
 * Use status with stored codes "0" and "1" and names localized through MultiLangEnumBridge;
 * BillTypeHelper filters bill types on ENABLE's value.
 */
package kd.mpscmm.msbd.common.enums;

/**
 * 使用状态：0 禁用，1 可用
 */
public enum EnableStatusEnum {
    DISABLE(new MultiLangEnumBridge("禁用", "EnableStatusEnum_0", "mpscmm-msbd-common"), "0"),
    ENABLE(new MultiLangEnumBridge("可用", "EnableStatusEnum_1", "mpscmm-msbd-common"), "1");

    private final MultiLangEnumBridge bridge;

    private final String value;

    EnableStatusEnum(MultiLangEnumBridge bridge, String value) {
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
