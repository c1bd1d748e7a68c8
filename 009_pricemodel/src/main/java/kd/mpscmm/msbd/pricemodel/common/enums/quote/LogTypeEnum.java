/*
 * Pricing-log types, normal and exception, with the stored codes "A" and "B".
 */
package kd.mpscmm.msbd.pricemodel.common.enums.quote;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

/**
 * 取价日志类型（plat_quotelog.logtype）
 */
public enum LogTypeEnum {
    NORMAL(new MultiLangEnumBridge("正常", "LogTypeEnum_0", "mpscmm-msbd-pricemodel"), "A"),
    EXCEPTION(new MultiLangEnumBridge("异常", "LogTypeEnum_1", "mpscmm-msbd-pricemodel"), "B");

    private MultiLangEnumBridge bridge = null;
    private String value;

    LogTypeEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * The label is loaded on each call; the code from getValue is what gets stored in the log.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
