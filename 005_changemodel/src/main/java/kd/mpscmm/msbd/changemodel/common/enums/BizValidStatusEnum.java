/*
 * Two validity codes for change bills: A for not valid and B for valid, each with a localized
 * label.
 */
package kd.mpscmm.msbd.changemodel.common.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * 变更单（变更履历）的生效状态
 */
public enum BizValidStatusEnum {

    /**
     * 未生效
     */
    UNVALID(new MultiLangEnumBridge("未生效", "BizValidStatusEnum_0", "mpscmm-msbd-changemodel"), "A"),
    /**
     * 已生效
     */
    VALID(new MultiLangEnumBridge("已生效", "BizValidStatusEnum_1", "mpscmm-msbd-changemodel"), "B");

    private final MultiLangEnumBridge bridge;

    private final String value;

    BizValidStatusEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * Returns "A" or "B".
     */
    public String getValue() {
        return value;
    }


}
