/*
 * Groups the price control schemes that one strategy applies to the current bill, one
 * PriceControlSchemeInfo per strategy entry passed to applyScheme. The package-private merge
 * methods fold each scheme's control fields or aliases into a list the caller supplies, in the
 * order the schemes were added. They return that same list. The strategy object is stored here but
 * never read.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.pricecontrol;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一个限价策略下适用于当前限价单据的限价方案集合
 */
public class PriceControlSchemeColl {

    /**
     * 限价策略
     */
    private DynamicObject priceControlStratege;

    private List<PriceControlSchemeInfo> priceControlSchemeInfos = new ArrayList<>();

    public PriceControlSchemeColl() {
    }

    /**
     * 加入限价策略分录行对应的限价方案（分录行的 pricecontrolscheme 已替换为完整加载的方案）
     *
     * @param strategyEntry 限价策略分录行
     */
    public void applyScheme(DynamicObject strategyEntry) {
        priceControlSchemeInfos.add(new PriceControlSchemeInfo(strategyEntry));
    }

    /**
     * Mutates and returns the caller's list. Schemes added earlier contribute their fields first.
     */
    List<String> mergeDimension(List<String> dimensionSet) {
        priceControlSchemeInfos.forEach(info -> info.mergeDimension(dimensionSet));
        return dimensionSet;
    }

    List<String> mergeAlias(List<String> aliasSet) {
        priceControlSchemeInfos.forEach(info -> info.mergeAlias(aliasSet));
        return aliasSet;
    }

    public void setPriceControlStratege(DynamicObject priceControlStratege) {
        this.priceControlStratege = priceControlStratege;
    }

    public List<PriceControlSchemeInfo> getPriceControlSchemeInfos() {
        return priceControlSchemeInfos;
    }
}
