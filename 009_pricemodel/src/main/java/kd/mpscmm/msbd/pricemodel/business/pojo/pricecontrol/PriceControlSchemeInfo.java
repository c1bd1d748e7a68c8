/*
 * Reads a fully loaded price control scheme from a strategy entry and turns its mapping rows and
 * compare rows into index-aligned field lists. Mapping rows give the control-bill condition fields
 * and their aliases. Compare rows give control-bill fields, their aliases and the matching source
 * fields. mergeDimension and mergeAlias add the control-side fields and aliases to shared lists
 * without repeats, conditions first.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.pricecontrol;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceControlCompareEntryConst;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceControlMappingEntryConst;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceControlStrategyEntryConst;

/**
 * 限价方案信息：限价单据（左）与控制来源单据（右）的条件映射和比较字段
 */
public class PriceControlSchemeInfo {

    /**
     * 完整加载的限价方案
     */
    private DynamicObject priceControlScheme;

    /**
     * 条件映射：限价单据字段、别名
     */
    private List<String> controlDimensions = new ArrayList<>();
    private List<String> controlAlias = new ArrayList<>();

    /**
     * 比较字段：限价单据字段、别名，控制来源字段
     */
    private List<String> compareControlFields = new ArrayList<>();
    private List<String> compareControlAlias = new ArrayList<>();
    private List<String> compareSourceFields = new ArrayList<>();

    /**
     * 根据限价策略分录行（其限价方案已替换为完整加载的方案）生成方案信息
     *
     * @param strategyEntry 限价策略分录行
     */
    public PriceControlSchemeInfo(DynamicObject strategyEntry) {
        // The entry's scheme must be present and loaded with its mapping and compare entries,
        // because the next lines read those collections from it directly.
        this.priceControlScheme = strategyEntry.getDynamicObject(PriceControlStrategyEntryConst.PRICECONTROLSCHEME);

        DynamicObjectCollection mappingEntry = priceControlScheme
            .getDynamicObjectCollection(PriceControlMappingEntryConst.MAPPINGENTRY);
        for (DynamicObject mapping : mappingEntry) {
            String controlSign = mapping.getString(PriceControlMappingEntryConst.CONTROLSIGN);
            String sourceSign = mapping.getString(PriceControlMappingEntryConst.SOURCESIGN);
            // A row missing either side is skipped entirely. Only the control side is stored for
            // conditions, and it is kept in step with its alias.
            if (StringUtils.isEmpty(controlSign) || StringUtils.isEmpty(sourceSign)) {
                continue;
            }
            controlDimensions.add(controlSign);
            controlAlias.add(PriceHelper.getLeftName(controlSign));
        }

        DynamicObjectCollection compareEntry = priceControlScheme
            .getDynamicObjectCollection(PriceControlCompareEntryConst.COMPAREENTRY);
        for (DynamicObject compare : compareEntry) {
            String controlComp = compare.getString(PriceControlCompareEntryConst.CONTROLCOMP);
            String sourceComp = compare.getString(PriceControlCompareEntryConst.SOURCECOMP);
            if (StringUtils.isEmpty(controlComp) || StringUtils.isEmpty(sourceComp)) {
                continue;
            }
            compareControlFields.add(controlComp);
            compareControlAlias.add(PriceHelper.getLeftName(controlComp));
            // The three compare lists are appended together, so index i refers to the same compare
            // row in each of them.
            compareSourceFields.add(sourceComp);
        }
    }

    /**
     * 限价单据上需要取数的字段：条件映射字段与比较字段
     */
    List<String> mergeDimension(List<String> dimensionSet) {
        // Condition fields go before compare fields. A field already in the list, from this scheme
        // or an earlier one, keeps its first position and is not added again.
        addAll(dimensionSet, controlDimensions);
        addAll(dimensionSet, compareControlFields);
        return dimensionSet;
    }

    /**
     * 限价单据上需要取数的字段别名，与 mergeDimension 一一对应
     */
    List<String> mergeAlias(List<String> aliasSet) {
        // Aliases are de-duplicated in the same order that mergeDimension de-duplicates fields.
        // The two merged lists therefore line up as long as distinct fields give distinct aliases.
        addAll(aliasSet, controlAlias);
        addAll(aliasSet, compareControlAlias);
        return aliasSet;
    }

    /**
     * Uses a List rather than a Set so that first-seen order is kept, which the paired field and
     * alias lists rely on.
     */
    private static void addAll(List<String> target, List<String> values) {
        for (String value : values) {
            if (!target.contains(value)) {
                target.add(value);
            }
        }
    }

    public DynamicObject getPriceControlScheme() {
        return priceControlScheme;
    }

    public List<String> getCompareSourceFields() {
        return compareSourceFields;
    }
}
