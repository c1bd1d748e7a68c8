/*
 * Lists the two exchange-rate conversion modes, each pairing a localized display name with the
 * stored code "0" or "1"; getName resolves the name through the bridge on each call.
 */
package kd.mpscmm.msbd.common.enums;

/**
 * 汇率换算方式：0 直接汇率，1 间接汇率
 */
public enum ExchangeTypeEnum {
    DIRECT(new MultiLangEnumBridge("直接汇率", "ExchangeTypeEnum_0", "mpscmm-msbd-common"), "0"),
    INDIRECT(new MultiLangEnumBridge("间接汇率", "ExchangeTypeEnum_1", "mpscmm-msbd-common"), "1");

    private final MultiLangEnumBridge bridge;

    private final String value;

    ExchangeTypeEnum(MultiLangEnumBridge bridge, String value) {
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
     * 是否为间接汇率
     */
    public static boolean isIndirectRate(String exchangeType) {
        // Calls equals on the constant's code rather than on the argument, so a null or unknown
        // code gives false instead of an exception; "1" gives true and "0" gives false.
        return INDIRECT.value.equals(exchangeType);
    }
}
