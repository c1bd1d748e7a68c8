/*
 * Enumerates the two levels of price control, a warning or a ban on the trade. Each pairs a
 * localized name with a lowercase code, "warn" or "ban". No reverse lookup is provided, so callers
 * compare against getValue themselves.
 */
package kd.mpscmm.msbd.pricemodel.common.enums;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

public enum PriceControlLevelEnum {
    /**
     * 预警
     */
    WARN(new MultiLangEnumBridge("预警提示", "PriceControlLevelEnum_0", "mpscmm-msbd-pricemodel"), "warn"),
    BAN(new MultiLangEnumBridge("禁止交易", "PriceControlLevelEnum_1", "mpscmm-msbd-pricemodel"), "ban"),
    ;

    private MultiLangEnumBridge bridge = null;
    private String value;

    PriceControlLevelEnum(MultiLangEnumBridge bridge, String value) {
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
