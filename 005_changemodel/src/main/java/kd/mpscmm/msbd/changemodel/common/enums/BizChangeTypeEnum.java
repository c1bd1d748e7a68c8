/*
 * Uses the same A, B and C codes as ChangeTypeEnum and adds getName for the localized label.
 */
package kd.mpscmm.msbd.changemodel.common.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * 变更单分录行的变更类型，值与 consts.ChangeTypeEnum 相同（同一字段用两者读写）
 */
public enum BizChangeTypeEnum {

    /**
     * 修改行
     */
    UPDATE(new MultiLangEnumBridge("修改", "BizChangeTypeEnum_0", "mpscmm-msbd-changemodel"), "A"),
    /**
     * 新增行
     */
    ADDNEW(new MultiLangEnumBridge("新增", "BizChangeTypeEnum_1", "mpscmm-msbd-changemodel"), "B"),
    /**
     * 删除（取消）行
     */
    CANCEL(new MultiLangEnumBridge("删除", "BizChangeTypeEnum_2", "mpscmm-msbd-changemodel"), "C");

    private final MultiLangEnumBridge bridge;

    private final String value;

    BizChangeTypeEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * Returns the stored letter code.
     */
    public String getValue() {
        return value;
    }

    /**
     * Resolves the label through the bridge on each call.
     */
    public String getName() {
        return bridge.loadKDString();
    }


}
