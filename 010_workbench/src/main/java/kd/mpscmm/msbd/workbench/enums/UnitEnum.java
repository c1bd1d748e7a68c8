/*
 * Lists the display units that numbers can be scaled by, and pairs each divisor with a localized
 * label; getName finds a label from a stored divisor.
 */
package kd.mpscmm.msbd.workbench.enums;

import kd.bos.bundle.MultiLangEnumBridge;

public enum UnitEnum {

    /**
     * Default scales by 1 and has an empty label.
     */
    Default(1,new MultiLangEnumBridge("",null,null)),
    Thousand(1000, new MultiLangEnumBridge("千", "UnitEnum_0", Constants.MPSCMM_MSBD_WORKBENCH)),
    TenThousand(10000, new MultiLangEnumBridge("万", "UnitEnum_1", Constants.MPSCMM_MSBD_WORKBENCH)),
    /**
     * Its value is 100000, the amount that its label 十万 names.
     */
    Million(100000, new MultiLangEnumBridge("十万", "UnitEnum_2", Constants.MPSCMM_MSBD_WORKBENCH));

    public Integer getValue() {
        return value;
    }

    private Integer value;
    private MultiLangEnumBridge bridge;

    UnitEnum(Integer value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    /**
     * Scans the constants in declaration order and returns the label of the first one whose value
     * equals the given one. It returns null for a null input or a value that no constant has; for
     * example, 10000 yields the 万 label. equals is needed here because Integer objects above 127
     * are not shared, so == would miss 1000.
     */
    public static String getName(Integer value){
        if (value == null) {
            return null;
        }
        for (UnitEnum unitEnum : values()) {
            if (unitEnum.getValue().equals(value)) {
                return unitEnum.bridge.loadKDString();
            }
        }
        return null;
    }

    /**
     * Resource project name passed to each localized label. It holds the same string as
     * WorkBenchTplCostant.MPSCMM_MSBD_WORKBENCH.
     */
    private static class Constants{
        public final static String MPSCMM_MSBD_WORKBENCH = "mpscmm-msbd-workbench";
    }
}
