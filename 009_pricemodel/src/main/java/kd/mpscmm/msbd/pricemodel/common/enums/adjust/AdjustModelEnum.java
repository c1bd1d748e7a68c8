/*
 * Enumerates whether prices are adjusted one at a time ("single") or in bulk ("batch"). Each
 * lowercase code is paired with a localized name, and getName resolves a code by linear scan.
 */
package kd.mpscmm.msbd.pricemodel.common.enums.adjust;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

public enum AdjustModelEnum {
    /**
     * 调整模式
     */
    SINGLE(new MultiLangEnumBridge("单一调整", "AdjustModelEnum_1", "scmc-sm-common"), "single"),
    BATCH(new MultiLangEnumBridge("批量调整", "AdjustModelEnum_2", "scmc-sm-common"), "batch"),
    ;

    private String value;
    private MultiLangEnumBridge bridge;

    AdjustModelEnum(MultiLangEnumBridge bridge, String value) {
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
     * The match is exact and case-sensitive: "batch" returns the batch caption, while "BATCH" or
     * null returns null.
     */
    public static String getName(String value) {
        String name = null;
        for (AdjustModelEnum model : AdjustModelEnum.values()) {
            if (model.getValue().equals(value)) {
                name = model.getName();
                break;
            }
        }
        return name;
    }
}
