/*
 * Converts quantities and conversion rates between a material's measurement units, checks
 * line-type service attributes, asks a business service for line-type filters, and lists or checks
 * a material's assist units. The conversion methods read a numerator/denominator record from
 * BaseDataServiceHelper.getMUConv. With fromCache set, they share one AppCacheUtils entry per
 * material, source unit and target unit, under the key "getMUConv_<material>_<src>_<des>". That
 * entry holds a map of the two ints, so a pair loaded by one method is reused by the others. The
 * assist-unit methods use their own separate cache keys.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.common.utils.AppCacheUtils;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * @see kd.bos.servicehelper.basedata.BaseDataServiceHelper
 * 基础资料工具类
 */
public class MaterialHelper {

    /**
     * 包装单位转换，数量转换
     *
     * @param materialId
     * @param srcUnit
     * @param srcQty
     * @param desUnit
     * @return
     */
    public static BigDecimal getDesQtyConv(Long materialId, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit, boolean fromCache) {
        // 操作单位与基本单位不一致，计算基本数量
        if (!(CommonUtils.isNull(materialId) || CommonUtils.isNull(srcUnit) || CommonUtils.isNull(desUnit)) && !srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            // Holds the numerator and denominator. It stays null when no conversion record is
            // found, and the quantity is then returned unconverted.
            Map<String, Integer> timelyMuConv = null;
            if (fromCache) {
                // The key uses the same format as getMUConv and checkMUConv, so all of them share
                // the cached fraction for a material and unit pair.
                String cacheKey = "getMUConv_" + materialId + "_" + srcUnit.getLong("id") + "_" + desUnit.getLong("id");
                Object cache = AppCacheUtils.get(cacheKey, Map.class);
                // The instanceof test treats both an absent entry and a non-map value as a miss,
                // which falls through to a base-data lookup.
                if (cache instanceof Map) {
                    timelyMuConv = (Map<String, Integer>) cache;
                } else {
                    DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit.getLong("id"), desUnit.getLong("id"));
                    // Only an initialized record is cached, so a pair with no record is looked up
                    // again on every call.
                    if (muConv != null && muConv.isInitialized()) {
                        // Only the two ints go into the cache, not the DynamicObject itself.
                        timelyMuConv = new HashMap<>(16);
                        timelyMuConv.put("numerator", muConv.getInt("numerator"));
                        timelyMuConv.put("denominator", muConv.getInt("denominator"));
                        AppCacheUtils.put(cacheKey, timelyMuConv);
                    }
                }
            } else {
                // With caching off, base data is read on every call and nothing is written to the
                // cache.
                DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit.getLong("id"), desUnit.getLong("id"));
                if (muConv != null) {
                    timelyMuConv = new HashMap<>(16);
                    timelyMuConv.put("numerator", muConv.getInt("numerator"));
                    timelyMuConv.put("denominator", muConv.getInt("denominator"));
                }
            }
            // A zero denominator skips the conversion, and srcQty is returned as given rather than
            // divided by zero.
            if (timelyMuConv != null && timelyMuConv.get("denominator") != 0) {
                BigDecimal numerator = BigDecimal.valueOf(timelyMuConv.get("numerator"));
                BigDecimal denominator = BigDecimal.valueOf(timelyMuConv.get("denominator"));
                // A target-unit precision of 0 is replaced by 10 decimal places.
                int precision = desUnit.getInt("precision") == 0 ? 10 : desUnit.getInt("precision");
                // A precisionaccount of "3" rounds up (away from zero), "2" rounds down (toward
                // zero), and any other value rounds HALF_UP.
                String precisionaccount = desUnit.getString("precisionaccount");
                RoundingMode roundingMode = RoundingMode.HALF_UP;
                if ("3".equals(precisionaccount)) {
                    roundingMode = RoundingMode.UP;
                } else if ("2".equals(precisionaccount)) {
                    roundingMode = RoundingMode.DOWN;
                }
                // Multiplies before dividing so that only one rounding happens. Example: qty 7,
                // numerator 1, denominator 3, precision 2 gives 2.33 with HALF_UP and 2.34 with
                // mode "3". Qty 5 with numerator 12 and denominator 1 gives 60.00.
                srcQty = srcQty.multiply(numerator).divide(denominator, precision, roundingMode);
            }
        }
        // Returns the input quantity unchanged when an input is null, the units share a primary
        // key, or no usable fraction exists.
        return srcQty;
    }

    /**
     * 系数转换
     *
     * @param materialId
     * @param srcUnit
     * @param desUnit
     * @return
     */
    public static BigDecimal getMUConv(Long materialId, DynamicObject srcUnit, DynamicObject desUnit, boolean fromCache) {
        // 单位与基本单位不一致，获取换算率
        BigDecimal unitRate = BigDecimal.ONE;
        // Missing inputs or identical unit primary keys keep the rate at ONE without any lookup.
        if (!(CommonUtils.isNull(materialId) || CommonUtils.isNull(srcUnit) || CommonUtils.isNull(desUnit)) && !srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            Map<String, Integer> timelyMuConv = null;
            if (fromCache) {
                String cacheKey = "getMUConv_" + materialId + "_" + srcUnit.getLong("id") + "_" + desUnit.getLong("id");
                Object cache = AppCacheUtils.get(cacheKey, Map.class);
                if (cache instanceof Map) {
                    timelyMuConv = (Map<String, Integer>) cache;
                } else {
                    DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit.getLong("id"), desUnit.getLong("id"));
                    if (muConv != null && muConv.isInitialized()) {
                        timelyMuConv = new HashMap<>(16);
                        timelyMuConv.put("numerator", muConv.getInt("numerator"));
                        timelyMuConv.put("denominator", muConv.getInt("denominator"));
                        AppCacheUtils.put(cacheKey, timelyMuConv);
                    }
                }
            } else {
                DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit.getLong("id"), desUnit.getLong("id"));
                if (muConv != null) {
                    timelyMuConv = new HashMap<>(16);
                    timelyMuConv.put("numerator", muConv.getInt("numerator"));
                    timelyMuConv.put("denominator", muConv.getInt("denominator"));
                }
            }
            // Example: numerator 1 and denominator 3 give 0.3333333333, and numerator 12 and
            // denominator 1 give 12.0000000000.
            if (timelyMuConv != null && timelyMuConv.get("denominator") != 0) {
                BigDecimal numerator = BigDecimal.valueOf(timelyMuConv.get("numerator"));
                BigDecimal denominator = BigDecimal.valueOf(timelyMuConv.get("denominator"));
                // 基本单位到操作单位的转换系数为小数，避免造成精度问题保留十位小数
                unitRate = numerator.divide(denominator, 10, RoundingMode.HALF_UP);
            }
        }
        // ONE is also returned when there is no record or the denominator is zero, so callers
        // cannot tell a missing conversion from a 1:1 conversion. checkMUConv returns null in
        // those cases instead.
        return unitRate;
    }

    /**
     * 系数转换
     *
     * @param materialId
     * @param srcUnit
     * @param desUnit
     * @return
     */
    public static BigDecimal getMUConv(Long materialId, Long srcUnit, Long desUnit, boolean fromCache) {
        // 单位与基本单位不一致，获取换算率
        BigDecimal unitRate = BigDecimal.ONE;
        // Compares the unit ids by value with Long.equals.
        if (!(CommonUtils.isNull(materialId) || CommonUtils.isNull(srcUnit) || CommonUtils.isNull(desUnit)) && !srcUnit.equals(desUnit)) {
            Map<String, Integer> timelyMuConv = null;
            if (fromCache) {
                // Built from the raw ids, this key matches the one the DynamicObject overloads
                // build when their units' "id" values are the same.
                String cacheKey = "getMUConv_" + materialId + "_" + srcUnit + "_" + desUnit;
                Object cache = AppCacheUtils.get(cacheKey, Map.class);
                if (cache instanceof Map) {
                    timelyMuConv = (Map<String, Integer>) cache;
                } else {
                    // Passes the ids straight through instead of reading "id" from unit objects.
                    DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit, desUnit);
                    if (muConv != null && muConv.isInitialized()) {
                        timelyMuConv = new HashMap<>(16);
                        timelyMuConv.put("numerator", muConv.getInt("numerator"));
                        timelyMuConv.put("denominator", muConv.getInt("denominator"));
                        AppCacheUtils.put(cacheKey, timelyMuConv);
                    }
                }
            } else {
                DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit, desUnit);
                if (muConv != null) {
                    timelyMuConv = new HashMap<>(16);
                    timelyMuConv.put("numerator", muConv.getInt("numerator"));
                    timelyMuConv.put("denominator", muConv.getInt("denominator"));
                }
            }
            if (timelyMuConv != null && timelyMuConv.get("denominator") != 0) {
                BigDecimal numerator = BigDecimal.valueOf(timelyMuConv.get("numerator"));
                BigDecimal denominator = BigDecimal.valueOf(timelyMuConv.get("denominator"));
                // 基本单位到操作单位的转换系数为小数，避免造成精度问题保留十位小数
                unitRate = numerator.divide(denominator, 10, RoundingMode.HALF_UP);
            }
        }
        // Returns ONE for missing ids, equal ids, no record, or a zero denominator.
        return unitRate;
    }

    /**
     * Returns the assist unit ids that getAssistMUListResult gives for the material and source
     * unit with argument "1". With caching on, the list is kept under the key "getAllMUList" +
     * material + "_" + unit, which has no underscore after the prefix and is separate from
     * checkUnit's key.
     */
    public static List<Long> getAllMUList(Long materialId, Long srcmuId, boolean fromCache) {
        if (fromCache) {
            List<Long> list = null;
            String cacheKey = "getAllMUList" + materialId + "_" + srcmuId;
            Object obj = AppCacheUtils.get(cacheKey, List.class);
            // Cached elements can come back as other Number types, so each one is widened to Long.
            // A non-Number element is cast to Long directly.
            if (obj instanceof List && !CommonUtils.isNull(obj)) {
                list = new ArrayList<>();
                for (Object value : (List<?>) obj) {
                    list.add(value instanceof Number ? Long.valueOf(((Number) value).longValue()) : (Long) value);
                }
            } else {
                // On a miss, or when CommonUtils.isNull reports the cached list as null, the list
                // is reloaded and written to the cache whatever it holds.
                list = BaseDataServiceHelper.getAssistMUListResult(materialId, srcmuId, "1");
                AppCacheUtils.put(cacheKey, list);
            }
            return list;
        }
        // With caching off, the result comes straight from base data and nothing is cached.
        return BaseDataServiceHelper.getAssistMUListResult(materialId, srcmuId, "1");
    }

    /**
     * 换算率分子、分母
     *
     * @param materialId
     * @param fromCache
     * @return
     */
    public static int[] getMUConvFraction(Long materialId, Long srcUnit, Long desUnit, boolean fromCache) {
        // 单位与基本单位不一致，获取换算率
        int[] unitRate = null;
        // Returns null when any of the three ids is missing.
        if (!(CommonUtils.isNull(materialId) || CommonUtils.isNull(srcUnit) || CommonUtils.isNull(desUnit))) {
            // Equal units give the fraction {1,1} before any cache or base-data access.
            if (srcUnit.equals(desUnit)) {
                return new int[]{1,1};
            }
            Map<String, Integer> timelyMuConv = null;
            if (fromCache) {
                String cacheKey = "getMUConv_" + materialId + "_" + srcUnit + "_" + desUnit;
                Object cache = AppCacheUtils.get(cacheKey, Map.class);
                if (cache instanceof Map) {
                    timelyMuConv = (Map<String, Integer>) cache;
                } else {
                    DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit, desUnit);
                    if (muConv != null && muConv.isInitialized()) {
                        timelyMuConv = new HashMap<>(16);
                        timelyMuConv.put("numerator", muConv.getInt("numerator"));
                        timelyMuConv.put("denominator", muConv.getInt("denominator"));
                        AppCacheUtils.put(cacheKey, timelyMuConv);
                    }
                }
            } else {
                DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit, desUnit);
                if (muConv != null) {
                    timelyMuConv = new HashMap<>(16);
                    timelyMuConv.put("numerator", muConv.getInt("numerator"));
                    timelyMuConv.put("denominator", muConv.getInt("denominator"));
                }
            }
            // Unlike the rate methods, this does not check the denominator, so a zero denominator
            // is returned as it is and callers must check it before dividing.
            if (timelyMuConv != null) {
                int numerator = timelyMuConv.get("numerator");                //分子
                int denominator = timelyMuConv.get("denominator");            //分母
                return new int[]{numerator,denominator};
            }
        }
        // Null is also returned when no conversion record was found.
        return unitRate;
    }

    /**
     * 物料的服务属性是否包含行类型的服务属性
     */
    public static Boolean checkLineTypeAndMaterial(DynamicObject material, DynamicObject lineType, boolean isMaterialInfo) {
        DynamicObject materialmasterid;
        // A null material or line type returns FALSE.
        if (material != null && lineType != null) {
            //行类型服务属性
            DynamicObject lineTypeServiceattribute = lineType.getDynamicObject(
                    "serviceattribute");
            // A line type with no service attribute can never match, so it returns FALSE.
            if (lineTypeServiceattribute == null) {
                return Boolean.FALSE;
            }
            // When isMaterialInfo is true, the material passed in is a record whose "masterid"
            // points to the material master. Otherwise the master itself was passed in.
            if (isMaterialInfo) {
                materialmasterid = material.getDynamicObject("masterid");
            } else {
                materialmasterid = material;
            }
            //物料主数据的服务属性
            if (materialmasterid != null) {
                DynamicObjectCollection materialServiceattribute = materialmasterid.getDynamicObjectCollection(
                        "serviceattribute");
                // Collects the "fbasedataid_id" of each entry in the master's multi-select
                // serviceattribute collection.
                List<Object> ids = materialServiceattribute.stream()
                        .map(dym -> dym.get("fbasedataid_id"))
                        .collect(Collectors.toList());
                // Matches on the primary key of the line type's service attribute. One matching
                // entry is enough.
                if (ids.contains(lineTypeServiceattribute.getPkValue())) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 根据行类型，获取单据行类型对应的物料
     *
     * @param billTypeId
     * @param bizTypeId
     * @param lineTypeId
     * @return
     */
    public static QFilter[] getQFilterByLineType(Long billTypeId, Long bizTypeId, Long lineTypeId, boolean isMaterialInfo) {
        QFilter[] resultQf = null;
        // All three ids are required. If any is null, null is returned without calling the
        // service.
        if (billTypeId != null && bizTypeId != null && lineTypeId != null) {
            // Delegates to BillTypeMaterialService.getQFilterByLineType in the mpscmm/mscommon app
            // through DispatchServiceHelper, then casts the result to QFilter[].
            resultQf = (QFilter[]) DispatchServiceHelper.invokeBizService("mpscmm",
                    "mscommon", "BillTypeMaterialService", "getQFilterByLineType",
                    new Object[]{billTypeId, bizTypeId, lineTypeId, isMaterialInfo});
            return resultQf;
        }
        return null;
    }

    /**
     * Does the same lookup as the DynamicObject getMUConv, but returns null instead of ONE for
     * missing inputs, identical units, no record, or a zero denominator. This lets callers detect
     * that no conversion exists.
     */
    public static BigDecimal checkMUConv(Long materialId, DynamicObject srcUnit, DynamicObject desUnit, boolean fromCache) {
        // 单位与基本单位不一致，获取换算率
        BigDecimal unitRate = null;
        if (!(CommonUtils.isNull(materialId) || CommonUtils.isNull(srcUnit) || CommonUtils.isNull(desUnit)) && !srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            Map<String, Integer> timelyMuConv = null;
            if (fromCache) {
                String cacheKey = "getMUConv_" + materialId + "_" + srcUnit.getLong("id") + "_" + desUnit.getLong("id");
                Object cache = AppCacheUtils.get(cacheKey, Map.class);
                if (cache instanceof Map) {
                    timelyMuConv = (Map<String, Integer>) cache;
                } else {
                    DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit.getLong("id"), desUnit.getLong("id"));
                    if (muConv != null && muConv.isInitialized()) {
                        timelyMuConv = new HashMap<>(16);
                        timelyMuConv.put("numerator", muConv.getInt("numerator"));
                        timelyMuConv.put("denominator", muConv.getInt("denominator"));
                        AppCacheUtils.put(cacheKey, timelyMuConv);
                    }
                }
            } else {
                DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit.getLong("id"), desUnit.getLong("id"));
                if (muConv != null) {
                    timelyMuConv = new HashMap<>(16);
                    timelyMuConv.put("numerator", muConv.getInt("numerator"));
                    timelyMuConv.put("denominator", muConv.getInt("denominator"));
                }
            }
            if (timelyMuConv != null && timelyMuConv.get("denominator") != 0) {
                BigDecimal numerator = BigDecimal.valueOf(timelyMuConv.get("numerator"));
                BigDecimal denominator = BigDecimal.valueOf(timelyMuConv.get("denominator"));
                // 基本单位到操作单位的转换系数为小数，避免造成精度问题保留十位小数
                unitRate = numerator.divide(denominator, 10, RoundingMode.HALF_UP);
            }
        }
        // A non-null result is numerator/denominator rounded HALF_UP to 10 decimal places.
        return unitRate;
    }

    /**
     * 单据上的计价单位是否在所选物料对应的辅助单位范围内
     *
     * @param materialId
     * @param baseUnitId
     */
    public static boolean checkUnit(Long materialId, Long baseUnitId, Long unitId) {
        // The key uses only the material and base unit, not unitId, so one cached list serves
        // checks of every unitId.
        String cacheKey = "checkUnit_" + materialId + "_" + baseUnitId;
        List<Object> cache = AppCacheUtils.get(cacheKey, List.class);
        // On a miss the list is loaded, stored, and read back through the cache, so the loop below
        // sees the same element types as on a cache hit.
        if (cache == null) {
            List<Long> unitList = BaseDataServiceHelper.getAssistMUListResult(materialId, baseUnitId, "1");
            AppCacheUtils.put(cacheKey, unitList);
            cache = AppCacheUtils.get(cacheKey, List.class);
        }
        if (cache != null) {
            List<Object> unitIds = new ArrayList<>();
            for (int i = 0; i < cache.size(); i++) {
                Object value = cache.get(i);
                // Integer elements are widened to long because Long.equals never matches an
                // Integer, which would make contains miss a valid unit.
                if (value instanceof Integer) {
                    Integer integer = (Integer) cache.get(i);
                    unitIds.add((long) integer);
                } else {
                    unitIds.add(cache.get(i));
                }
            }
            // Returns true only when unitId is in the assist-unit list. A list that is still null
            // after loading gives false.
            if (unitIds != null && unitIds.contains(unitId)) {
                return true;
            }
        }
        return false;
    }
}
