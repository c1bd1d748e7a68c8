/*
 * Defines only the not-cancelled status code "A", with its localized label.
 */
package kd.mpscmm.msbd.changemodel.common.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * 变更单的业务废止状态
 */
public enum BizCancelStatusEnum {

    /**
     * 未废止
     */
    UNCANCEL(new MultiLangEnumBridge("未废止", "BizCancelStatusEnum_0", "mpscmm-msbd-changemodel"), "A");

    private final MultiLangEnumBridge bridge;

    private final String value;

    BizCancelStatusEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * Returns the stored code "A".
     */
    public String getValue() {
        return value;
    }


}
