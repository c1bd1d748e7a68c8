/*
 * Enumerates the ways a price can be changed: raise or lower by an amount, raise or lower by a
 * percentage, or set equal to a value. Each mode pairs a localized name with a lowercase code, and
 * getName maps a code back to the name.
 */
package kd.mpscmm.msbd.pricemodel.common.enums.adjust;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

public enum PriceAdjustModelEnum {

    /**
     * 价格调整模式枚举
     * <p>
     * 上调数值，下调数值，上调百分比，下调百分比，等于
     */
    UP(new MultiLangEnumBridge("上调数值", "PriceAdjustModelEnum_0", "mpscmm-msbd-pricemodel"), "up"),
    DOWN(new MultiLangEnumBridge("下调数值", "PriceAdjustModelEnum_1", "mpscmm-msbd-pricemodel"), "down"),
    UPPERCENT(new MultiLangEnumBridge("上调百分比", "PriceAdjustModelEnum_2", "mpscmm-msbd-pricemodel"), "uppercent"),
    DOWNPERCENT(new MultiLangEnumBridge("下调百分比", "PriceAdjustModelEnum_3", "mpscmm-msbd-pricemodel"), "downpercent"),
    /**
     * Each code is the constant name in lower case, e.g. UPPERCENT is stored as "uppercent".
     */
    EQUALS(new MultiLangEnumBridge("等于", "PriceAdjustModelEnum_4", "mpscmm-msbd-pricemodel"), "equals");
    private String value;
    private MultiLangEnumBridge bridge;

    PriceAdjustModelEnum(MultiLangEnumBridge bridge, String value) {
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
     * Case-sensitive scan: "downpercent" returns its caption, while "DOWNPERCENT", null or an
     * unknown code returns null.
     */
    public static String getName(String value) {
        String name = null;
        for(PriceAdjustModelEnum type : PriceAdjustModelEnum.values()) {
            if (type.getValue().equals(value)) {
                name = type.getName();
                break;
            }
        }
        return name;
    }


}
