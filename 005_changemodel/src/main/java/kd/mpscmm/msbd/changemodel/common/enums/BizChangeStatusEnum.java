/*
 * Lists the change status codes shared by source bills and change logs, and turns a code back into
 * its localized name. The codes are A, B, C, E and F, with no D. The change log builder treats B,
 * E and F as open logs.
 */
package kd.mpscmm.msbd.changemodel.common.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * 单据及变更日志的变更状态（源单 changestatus、日志 changestatus）
 */
public enum BizChangeStatusEnum {

    /**
     * 未变更
     */
    UNCHANGE(new MultiLangEnumBridge("未变更", "BizChangeStatusEnum_0", "mpscmm-msbd-changemodel"), "A"),
    /**
     * 变更中（变更单已提交，未生效）
     */
    CHANGING(new MultiLangEnumBridge("变更中", "BizChangeStatusEnum_1", "mpscmm-msbd-changemodel"), "B"),
    /**
     * 已变更（变更已生效）
     */
    CHANGED(new MultiLangEnumBridge("已变更", "BizChangeStatusEnum_2", "mpscmm-msbd-changemodel"), "C"),
    /**
     * 已提交
     */
    SUBMIT(new MultiLangEnumBridge("已提交", "BizChangeStatusEnum_3", "mpscmm-msbd-changemodel"), "E"),
    /**
     * 修订中
     */
    REVISING(new MultiLangEnumBridge("修订中", "BizChangeStatusEnum_4", "mpscmm-msbd-changemodel"), "F");

    private final MultiLangEnumBridge bridge;

    private final String value;

    BizChangeStatusEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * Returns the stored letter code compared against the changestatus fields.
     */
    public String getValue() {
        return value;
    }

    /**
     * 根据值取名称
     *
     * @param value 枚举值
     * @return 名称，无匹配时为空串
     */
    public static String getName(String value) {
        // Linear scan over the five constants. A null or unknown code returns the empty string, so
        // "D" yields "" while "B" yields the changing label.
        for (BizChangeStatusEnum item : values()) {
            if (item.value.equals(value)) {
                return item.bridge.loadKDString();
            }
        }
        return "";
    }


}
