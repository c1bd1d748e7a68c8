/*
 * Enumerates how a line is marked during a price adjustment: retained (A), newly added (B) or
 * cancelled (C). Each code is paired with a localized name, and getName maps a code back to that
 * name.
 */
package kd.mpscmm.msbd.pricemodel.common.enums.adjust;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

public enum AdjustFlagEnum {
    /**
     * 调价标记
     */
    RETAIN(new MultiLangEnumBridge("保留", "AdjustFlagEnum_1", "scmc-sm-common"), "A"),
    NEW(new MultiLangEnumBridge("新增", "AdjustFlagEnum_2", "scmc-sm-common"), "B"),
    CANCEL(new MultiLangEnumBridge("取消", "AdjustFlagEnum_3", "scmc-sm-common"), "C"),
    ;

    private String value;
    private MultiLangEnumBridge bridge;

    AdjustFlagEnum(MultiLangEnumBridge bridge, String value) {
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
     * Scans the constants in order. Since every code is a non-null literal, a null or unknown
     * argument returns null rather than throwing.
     */
    public static String getName(String value) {
        String name = null;
        for (AdjustFlagEnum flag : AdjustFlagEnum.values()) {
            if (flag.getValue().equals(value)) {
                name = flag.getName();
                break;
            }
        }
        return name;
    }
}
