/*
 * Lists the two kit pricing modes, parent-item and child-item, each holding a localized name and
 * the stored code "A" or "B". getName resolves the name on each call, and getValue returns the
 * stored code.
 */
package kd.mpscmm.msbd.common.enums;

/**
 * 套件定价方式：A 父项定价，B 子项定价
 */
public enum PriceModelEnum {
    PARENT(new MultiLangEnumBridge("父项定价", "PriceModelEnum_0", "mpscmm-msbd-common"), "A"),
    CHILD(new MultiLangEnumBridge("子项定价", "PriceModelEnum_1", "mpscmm-msbd-common"), "B");

    private final MultiLangEnumBridge bridge;

    private final String value;

    PriceModelEnum(MultiLangEnumBridge bridge, String value) {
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
