/*
 * Tells whitelist (A) from blacklist (B) field control lists, each with a localized label.
 */
package kd.mpscmm.msbd.changemodel.common.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * 变更字段控制名单类型（msbd_changewhitelist.type）
 */
public enum ChangeListTypeEnum {

    /**
     * 白名单
     */
    WHITELIST(new MultiLangEnumBridge("白名单", "ChangeListTypeEnum_0", "mpscmm-msbd-changemodel"), "A"),
    /**
     * 黑名单
     */
    BLACKLIST(new MultiLangEnumBridge("黑名单", "ChangeListTypeEnum_1", "mpscmm-msbd-changemodel"), "B");

    private final MultiLangEnumBridge bridge;

    private final String value;

    ChangeListTypeEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * Returns the code stored in the list's type field.
     */
    public String getValue() {
        return value;
    }


}
