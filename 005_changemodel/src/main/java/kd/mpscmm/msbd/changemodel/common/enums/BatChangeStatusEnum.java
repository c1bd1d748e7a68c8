/*
 * Defines only the valid status code "B" for a batch change entry, with its localized label.
 */
package kd.mpscmm.msbd.changemodel.common.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * 批量变更单分录的变更状态
 */
public enum BatChangeStatusEnum {

    /**
     * 已生效
     */
    VALID(new MultiLangEnumBridge("已生效", "BatChangeStatusEnum_0", "mpscmm-msbd-changemodel"), "B");

    private final MultiLangEnumBridge bridge;

    private final String value;

    BatChangeStatusEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * Returns the stored code "B".
     */
    public String getValue() {
        return value;
    }


}
