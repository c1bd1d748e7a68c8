/*
 * Names each checkpoint at which a change scheme's check rules run. Unlike the other enums, the
 * values are operation keys such as "submit" or "revisevalid" rather than letter codes. Three
 * checkpoints cover the change flow and three the revise flow.
 */
package kd.mpscmm.msbd.changemodel.common.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * 变更方案校验规则的校验时点，值为操作标识
 */
public enum CheckTimeEnum {

    /**
     * 提交时校验
     */
    SUBMIT(new MultiLangEnumBridge("提交", "CheckTimeEnum_0", "mpscmm-msbd-changemodel"), "submit"),
    /**
     * 审核时校验
     */
    AUDIT(new MultiLangEnumBridge("审核", "CheckTimeEnum_1", "mpscmm-msbd-changemodel"), "audit"),
    /**
     * 生效时校验
     */
    BIZVALID(new MultiLangEnumBridge("生效", "CheckTimeEnum_2", "mpscmm-msbd-changemodel"), "bizvalid"),
    /**
     * 修订保存时校验
     */
    REVISESAVE(new MultiLangEnumBridge("修订保存", "CheckTimeEnum_3", "mpscmm-msbd-changemodel"), "revisesave"),
    /**
     * 修订提交时校验
     */
    REVISESUBMIT(new MultiLangEnumBridge("修订提交", "CheckTimeEnum_4", "mpscmm-msbd-changemodel"), "revisesubmit"),
    /**
     * 修订生效时校验
     */
    REVISEVALID(new MultiLangEnumBridge("修订生效", "CheckTimeEnum_5", "mpscmm-msbd-changemodel"), "revisevalid");

    private final MultiLangEnumBridge bridge;

    private final String value;

    CheckTimeEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * Returns the operation key, for example "bizvalid" for the valid checkpoint.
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
