/*
 * Maps each row change type to its stored code, A for update, B for add and C for delete, together
 * with a localized label. The revise comparator writes these codes into log entries.
 */
package kd.mpscmm.msbd.changemodel.common.consts;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * 变更单分录行的变更类型（分录变更类型字段的下拉值），值与 enums.BizChangeTypeEnum 相同
 */
public enum ChangeTypeEnum {

    /**
     * 修改行
     */
    UPDATE(new MultiLangEnumBridge("修改", "ChangeTypeEnum_0", "mpscmm-msbd-changemodel"), "A"),
    /**
     * 新增行
     */
    ADDNEW(new MultiLangEnumBridge("新增", "ChangeTypeEnum_1", "mpscmm-msbd-changemodel"), "B"),
    /**
     * 删除（取消）行
     */
    CANCEL(new MultiLangEnumBridge("删除", "ChangeTypeEnum_2", "mpscmm-msbd-changemodel"), "C");

    private final MultiLangEnumBridge bridge;

    private final String value;

    ChangeTypeEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * Returns the stored code, for example "C" for a deleted row. The label is held but not
     * exposed here.
     */
    public String getValue() {
        return value;
    }


}
