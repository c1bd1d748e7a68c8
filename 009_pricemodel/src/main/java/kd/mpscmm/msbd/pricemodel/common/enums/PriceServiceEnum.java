/*
 * Enumerates the price services, one for sales and one for purchasing, each keyed by a short
 * service name. Both static lookups scan the constants for an exact service-name match and return
 * either the service sign or the localized display name. They return null for an unknown or null
 * name.
 */
package kd.mpscmm.msbd.pricemodel.common.enums;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

/**
 * 价格服务枚举值
 */
public enum PriceServiceEnum {
    /**
     * 销售限价服务
     */
    SCTL("sctl", "PriceControlCheck", new MultiLangEnumBridge("销售限价服务", "PriceServiceEnum_0", "mpscmm-msbd-pricemodel")),
    PCTL("pctl", "PriceControlCheck", new MultiLangEnumBridge("采购限价服务", "PriceServiceEnum_1", "mpscmm-msbd-pricemodel")),
    ;

    /**
     * Lookup key compared with equals, so "SCTL" in upper case does not match "sctl".
     */
    private String serviceName;
    /**
     * Both constants share the sign "PriceControlCheck", so a sign cannot be mapped back to a
     * single service.
     */
    private String serviceSign;
    private MultiLangEnumBridge bridge;

    PriceServiceEnum(String serviceName, String serviceSign, MultiLangEnumBridge bridge) {
        this.serviceName = serviceName;
        this.serviceSign = serviceSign;
        this.bridge = bridge;
    }

    /**
     * Example: "pctl" returns "PriceControlCheck", and any name other than "sctl" or "pctl"
     * returns null.
     */
    public static String getServiceSign(String serviceName) {
        String serviceSign = null;
        for (PriceServiceEnum service : values()) {
            if (service.serviceName.equals(serviceName)) {
                serviceSign = service.serviceSign;
                break;
            }
        }
        return serviceSign;
    }

    /**
     * Loads the caption through the bridge at call time; "sctl" yields the sales price-control
     * caption.
     */
    public static String getServiceDisplay(String serviceName) {
        String display = null;
        for (PriceServiceEnum service : values()) {
            if (service.serviceName.equals(serviceName)) {
                display = service.bridge.loadKDString();
                break;
            }
        }
        return display;
    }
}
