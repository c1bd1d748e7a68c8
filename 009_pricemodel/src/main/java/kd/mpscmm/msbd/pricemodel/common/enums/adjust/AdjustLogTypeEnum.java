/*
 * Enumerates the sales or purchase type of an adjustment log, each code paired with a localized
 * name. Each code is the same string as the constant's name, so name() and getValue agree.
 */
package kd.mpscmm.msbd.pricemodel.common.enums.adjust;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

public enum AdjustLogTypeEnum {
    /**
     * 调价日志类型
     */
    SALE(new MultiLangEnumBridge("销售", "AdjustLogTypeEnum_1", "mpscmm-msbd-pricemodel"), "SALE"),
    PUR(new MultiLangEnumBridge("采购", "AdjustLogTypeEnum_2", "mpscmm-msbd-pricemodel"), "PUR"),
    ;

    private String value;
    private MultiLangEnumBridge bridge = null;

    AdjustLogTypeEnum(MultiLangEnumBridge bridge, String value) {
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
