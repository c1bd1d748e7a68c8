/*
 * Pricing-log classes, each a localized label paired with a stored code.
 */
package kd.mpscmm.msbd.pricemodel.common.enums.quote;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

/**
 * 取价日志分类：取价方案、计算策略
 */
public enum LogClassEnum {
    QUOTESCHEME(new MultiLangEnumBridge("取价方案", "LogClassEnum_0", "mpscmm-msbd-pricemodel"), "quotescheme"),
    CALSTRATEGE(new MultiLangEnumBridge("计算策略", "LogClassEnum_1", "mpscmm-msbd-pricemodel"), "calstratege");

    private MultiLangEnumBridge bridge = null;
    private String value;

    LogClassEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * The label is loaded each time it is called, so it follows the current language. getValue
     * returns the fixed stored code.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
