/*
 * Lists the three change scheme types with their stored codes: A for a change bill, B for revise
 * and C for batch change.
 */
package kd.mpscmm.msbd.changemodel.common.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * 变更方案的变更类型（plat_changemodel.changetype）
 */
public enum BillChangeTypeEnum {

    /**
     * 变更单变更
     */
    CHANGE(new MultiLangEnumBridge("变更", "BillChangeTypeEnum_0", "mpscmm-msbd-changemodel"), "A"),
    /**
     * 单据修订
     */
    REVISE(new MultiLangEnumBridge("修订", "BillChangeTypeEnum_1", "mpscmm-msbd-changemodel"), "B"),
    /**
     * 批量变更单变更
     */
    BATCHANGE(new MultiLangEnumBridge("批量变更", "BillChangeTypeEnum_2", "mpscmm-msbd-changemodel"), "C");

    private final MultiLangEnumBridge bridge;

    private final String value;

    BillChangeTypeEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * Returns the code kept in the scheme's changetype field, for example "B" for revise.
     */
    public String getValue() {
        return value;
    }


}
