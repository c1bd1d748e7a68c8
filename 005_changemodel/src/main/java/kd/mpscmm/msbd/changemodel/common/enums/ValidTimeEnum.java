/*
 * Lists the four ways a change scheme can take effect, stored as lowercase words: automatically
 * after audit, manually, after revise save, or by a revise-valid action.
 */
package kd.mpscmm.msbd.changemodel.common.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * 变更方案的生效方式（plat_changemodel.updatetype）
 */
public enum ValidTimeEnum {

    /**
     * 审核后自动执行生效
     */
    AUTO(new MultiLangEnumBridge("审核后自动生效", "ValidTimeEnum_0", "mpscmm-msbd-changemodel"), "auto"),
    /**
     * 手动执行生效
     */
    MANUAL(new MultiLangEnumBridge("手动生效", "ValidTimeEnum_1", "mpscmm-msbd-changemodel"), "manual"),
    /**
     * 修订保存后生效
     */
    SAVE(new MultiLangEnumBridge("保存后生效", "ValidTimeEnum_2", "mpscmm-msbd-changemodel"), "save"),
    /**
     * 执行修订生效
     */
    REVISE(new MultiLangEnumBridge("修订生效", "ValidTimeEnum_3", "mpscmm-msbd-changemodel"), "revise");

    private final MultiLangEnumBridge bridge;

    private final String value;

    ValidTimeEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * Returns the stored word, for example "auto".
     */
    public String getValue() {
        return value;
    }

    /**
     * Resolves the localized label through the bridge on each call.
     */
    public String getName() {
        return bridge.loadKDString();
    }


}
