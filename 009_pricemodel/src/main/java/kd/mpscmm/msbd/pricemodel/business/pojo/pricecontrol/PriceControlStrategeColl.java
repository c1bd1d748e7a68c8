/*
 * Collects the price control strategies that apply to the current control bill and, keyed by
 * strategy primary key, the scheme collection of each strategy. mergeDimension and mergeAlias each
 * start a fresh list and pass it through every scheme collection. The result is a de-duplicated
 * list of control-bill fields and the matching list of aliases.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.pricecontrol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 限价策略运营集合：适用于当前限价单据的限价策略及其限价方案
 */
public class PriceControlStrategeColl {

    /**
     * 适用当前限价单据的限价策略
     */
    private List<DynamicObject> priceControlStrateges = new ArrayList<>();

    /**
     * 限价策略主键与限价方案集合的映射
     */
    private Map<Object, PriceControlSchemeColl> schemeCollMapping = new HashMap<>();

    public PriceControlStrategeColl() {
    }

    /**
     * 获取所有限价方案在限价单据上使用的字段
     */
    public List<String> mergeDimension() {
        List<String> dimensionSet = new ArrayList<>();
        // HashMap iteration order is not insertion order. mergeAlias walks the same map, so the
        // two results correspond only while the map is not changed between the calls.
        schemeCollMapping.forEach((k, v) -> v.mergeDimension(dimensionSet));
        return dimensionSet;
    }

    /**
     * 获取所有限价方案在限价单据上使用的字段的别名，与 mergeDimension 一一对应
     */
    public List<String> mergeAlias() {
        List<String> aliasSet = new ArrayList<>();
        schemeCollMapping.forEach((k, v) -> v.mergeAlias(aliasSet));
        return aliasSet;
    }

    public Map<Object, PriceControlSchemeColl> getSchemeCollMapping() {
        return schemeCollMapping;
    }

    public List<DynamicObject> getPriceControlStrateges() {
        return priceControlStrateges;
    }
}
