/*
 * Scene types recorded in the pricing log, each a localized label with a stored code.
 */
package kd.mpscmm.msbd.pricemodel.common.enums.quote;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

/**
 * 取价日志场景类型
 */
public enum SceneTypeEnum {
    /**
     * Judging by the labels, the first four scenes describe quote-scheme matching and pricing, and
     * the last three describe calculation-strategy matching and pricing.
     */
    TYPE_MISSSCHEMES(new MultiLangEnumBridge("未匹配取价方案", "SceneTypeEnum_0", "mpscmm-msbd-pricemodel"), "missschemes"),
    TYPE_MISSPRICE(new MultiLangEnumBridge("未取到价格", "SceneTypeEnum_1", "mpscmm-msbd-pricemodel"), "missprice"),
    TYPE_SHOOTPRICE(new MultiLangEnumBridge("取到价格", "SceneTypeEnum_2", "mpscmm-msbd-pricemodel"), "shootprice"),
    TYPE_MULTIPRICE(new MultiLangEnumBridge("取到多个价格", "SceneTypeEnum_3", "mpscmm-msbd-pricemodel"), "multiprice"),
    TYPE_MISSSTRATEGE(new MultiLangEnumBridge("未匹配计算策略", "SceneTypeEnum_4", "mpscmm-msbd-pricemodel"), "missstratege"),
    TYPE_MISSCALPRICE(new MultiLangEnumBridge("计算策略未取到价格", "SceneTypeEnum_5", "mpscmm-msbd-pricemodel"), "misscalprice"),
    TYPE_SHOOTCALPRICE(new MultiLangEnumBridge("计算策略取到价格", "SceneTypeEnum_6", "mpscmm-msbd-pricemodel"), "shootcalprice");

    private MultiLangEnumBridge bridge = null;
    private String value;

    SceneTypeEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * The label is loaded on each call. getValue returns the stored code.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
