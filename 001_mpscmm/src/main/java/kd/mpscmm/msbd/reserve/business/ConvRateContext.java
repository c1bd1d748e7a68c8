/*
 * Caches unit ratios per material and rows holding each unit's precision for as long as one
 * context object lives, and uses them to turn a quantity in one unit into another unit. getSrcQty
 * gets the ratio through getConvRate and the source unit row through getUnit, then rounds to that
 * unit's precision.
 */
package kd.mpscmm.msbd.reserve.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单位换算上下文：一次预留/释放/替换处理中缓存物料的单位换算率与计量单位精度，
 * 把目标单位（通常为基本单位）数量换算回源单位数量。
 */
public class ConvRateContext {

    /** 未取到计量单位精度时保留的小数位 */
    private static final int DEFAULT_SCALE = 10;

    private final Map<String, ConvRate> rateMap = new HashMap<>(16);

    private final Map<Long, DynamicObject> unitMap = new HashMap<>(16);

    /**
     * 取源单位数量：desQty 为目标单位 desUnitId 下的数量，返回其在源单位 srcUnitId 下的数量，
     * 按源单位的精度及舍入方式取位。同一单位时原值返回。
     *
     * @param desQty 目标单位数量（如基本数量）
     * @param materialId 物料
     * @param srcUnitId 源单位（要换算成的单位）
     * @param desUnitId 目标单位（desQty 的单位）
     */
    public BigDecimal getSrcQty(BigDecimal desQty, Long materialId, Long srcUnitId, Long desUnitId) {
        if (desQty == null) {
            return BigDecimal.ZERO;
        }
        // Equal unit ids skip both lookups and keep the input's own scale; a null source id always
        // goes on to the conversion.
        if (srcUnitId != null && srcUnitId.equals(desUnitId)) {
            return desQty;
        }
        ConvRate rate = getConvRate(materialId, srcUnitId, desUnitId);
        DynamicObject srcUnit = getUnit(srcUnitId);
        // These defaults stay when getUnit returns null, which includes a null or zero source id.
        // Rounding is half up unless precisionaccount is "2" (down) or "3" (up). Example: 10 in
        // the target unit with ratio 12:1 and precision 2 gives 10*1/12 = 0.83.
        int scale = DEFAULT_SCALE;
        RoundingMode mode = RoundingMode.HALF_UP;
        if (srcUnit != null) {
            scale = srcUnit.getInt("precision");
            String precisionAccount = srcUnit.getString("precisionaccount");
            if ("2".equals(precisionAccount)) {
                mode = RoundingMode.DOWN;
            } else if ("3".equals(precisionAccount)) {
                mode = RoundingMode.UP;
            }
        }
        return rate.toSrcQty(desQty, scale, mode);
    }

    /**
     * 物料源单位到目标单位的换算率，按物料+单位缓存
     */
    public ConvRate getConvRate(Long materialId, Long srcUnitId, Long desUnitId) {
        // The key joins the material and both unit ids in order, so the same pair of units in the
        // other direction is cached separately.
        String key = materialId + "_" + srcUnitId + "_" + desUnitId;
        return rateMap.computeIfAbsent(key, k -> UnitHelper.getConvRate(materialId, srcUnitId, desUnitId));
    }

    private DynamicObject getUnit(Long unitId) {
        if (unitId == null || unitId == 0L) {
            return null;
        }
        if (!unitMap.containsKey(unitId)) {
            Map<Object, DynamicObject> units = BusinessDataServiceHelper.loadFromCache("bd_measureunits",
                    "id,precision,precisionaccount", new QFilter[]{new QFilter("id", "=", unitId)});
            // A unit that is not found is stored as null as well, so it is not queried a second
            // time.
            unitMap.put(unitId, units.get(unitId));
        }
        return unitMap.get(unitId);
    }
}
