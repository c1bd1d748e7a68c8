/*
 * Entry change types, each with a name localized through MultiLangEnumBridge and a stored code.
 */
package kd.mpscmm.msbd.common.enums;

/**
 * 分录变更类型：A 新增，B 修改，C 取消
 */
public enum ChangeTypeEnum {
    ADDNEW(new MultiLangEnumBridge("新增", "ChangeTypeEnum_0", "mpscmm-msbd-common"), "A"),
    UPDATE(new MultiLangEnumBridge("修改", "ChangeTypeEnum_1", "mpscmm-msbd-common"), "B"),
    CANCEL(new MultiLangEnumBridge("取消", "ChangeTypeEnum_2", "mpscmm-msbd-common"), "C");

    private final MultiLangEnumBridge bridge;

    private final String value;

    ChangeTypeEnum(MultiLangEnumBridge bridge, String value) {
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
     * 是否为取消的变更类型
     */
    public static boolean isCancel(String changeType) {
        // Comparing from the constant's side means a null change type returns false instead of
        // throwing; "C" gives true and "c" gives false.
        return CANCEL.value.equals(changeType);
    }
}
