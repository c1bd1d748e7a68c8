/*
 * Lists the three data states with stored codes "A", "B" and "C". getValue gives the code, which
 * AssignCfgHelper matches for AUDIT, and getName gives the localized label.
 */
package kd.mpscmm.msbd.common.enums;

/**
 * 数据状态：A 暂存，B 已提交，C 已审核
 */
public enum StatusEnum {
    SAVE(new MultiLangEnumBridge("暂存", "StatusEnum_0", "mpscmm-msbd-common"), "A"),
    SUBMIT(new MultiLangEnumBridge("已提交", "StatusEnum_1", "mpscmm-msbd-common"), "B"),
    AUDIT(new MultiLangEnumBridge("已审核", "StatusEnum_2", "mpscmm-msbd-common"), "C");

    private final MultiLangEnumBridge bridge;

    private final String value;

    StatusEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
