/*
 * Reads bill field mapping records of entity sbs_billfieldmapping through the cache-backed
 * BusinessDataServiceHelper loaders, and turns their colsmap rows into plain string maps of column
 * names. Lookups by id keep only enabled records. The source-entity lookups are restricted to
 * enabled mappings that target msbd_quotamodel or a given target. getFieldMapById and
 * getFieldMapByObj run the same row scan, and getFieldMapBySrcEntity and getFieldMapBySrcEntitys
 * reuse getFieldMapByObj in its target direction. getSrcEntityByTargetEntity instead collects
 * source bill numbers into a caller-supplied set.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 取字段映射工具类
 */
public class FieldMapHelper {

    /**
     * 取已启用的字段映射对象
     *
     * @param FieldMappingId
     * @return
     */
    public static DynamicObject getFieldMapObjById(Long FieldMappingId) {
        // Both conditions are joined with and, so an id whose record is disabled finds no match
        // and the caller sees null.
        QFilter idFltr = new QFilter("id", "=", FieldMappingId);
        QFilter enableFltr = new QFilter("isenable", "=", true);

        DynamicObject BFMapping = BusinessDataServiceHelper.loadSingleFromCache("sbs_billfieldmapping",
                new QFilter[]{idFltr.and(enableFltr)});
        return BFMapping;
    }

    public static String getSrcEntityById(Long FieldMappingId) {

        DynamicObject BFMapping = getFieldMapObjById(FieldMappingId);
        if (BFMapping != null) {
            // Reads the referenced source bill's number through a dotted property path; null when
            // no enabled mapping has this id.
            return BFMapping.getString("sourcebill.number");
        }
        return null;
    }


    /**
     * 取字段映射（MAP形式）
     *
     * @param FieldMappingId
     * @param direct         -"target"取目标单据字段映射；-"src"原单字段映射；默认取原单字段映射
     * @return Map<String, String>
     */
    public static Map<String, String> getFieldMapById(Long FieldMappingId, String direct) {
        DynamicObject fieldMap = getFieldMapObjById(FieldMappingId);
        if (fieldMap == null) {
            // An unknown or disabled id gives an empty mutable map rather than null, so callers
            // can iterate the result directly.
            return new HashMap<String, String>(4);
        }
        DynamicObjectCollection rows = fieldMap.getDynamicObjectCollection("colsmap");
        // Each colsmap row pairs a target column, used as key, with a source column, used as
        // value.
        String keyCol = "targetobjcol";
        String valCol = "sourcebillcol";
        fieldMap.getDynamicObject("sourcebill");

        Map<String, String> tempSrcColMap = new HashMap<String, String>(16);
        Map<String, String> tempTgtColMap = new HashMap<String, String>(16);
        for (DynamicObject row : rows) {
            String val = row.getString(valCol);
            // Rows with no source column are left out of both maps.
            if (StringUtils.isBlank(val)) {
                continue;
            }
            // Only rows whose selectvalue is exactly "0" are mapped, and both maps are filled from
            // the same row. If two rows share a source column, both survive in the target map but
            // the later one wins in the source map: rows t1→s1 and t2→s1 give target {t1:s1,
            // t2:s1} and source {s1:t2}.
            if ("0".equals(row.getString("selectvalue"))) {
                tempTgtColMap.put(row.getString(keyCol), val);
                tempSrcColMap.put(val, row.getString(keyCol));
            }

        }
        // The comparison ignores case, so "TARGET" also selects the target-keyed map; null or any
        // other value, including "src", returns the source-keyed map.
        if (null != direct && direct.equalsIgnoreCase("target")) {
            return tempTgtColMap;
        } else {
            return tempSrcColMap;
        }
    }

    /**
     * 根据源单标识取映射关系
     *
     * @param srcEntity
     */
    public static Map<String, String> getFieldMapBySrcEntity(String srcEntity) {
        // Only enabled mappings whose target object is msbd_quotamodel and whose source bill is
        // srcEntity are loaded.
        QFilter targetobj = new QFilter("targetobj", "=", "msbd_quotamodel");
        QFilter sourcebill = new QFilter("sourcebill", "=", srcEntity);
        QFilter enable = new QFilter("isenable", "=", "1");
        QFilter[] filters = new QFilter[]{targetobj, sourcebill,enable};
        Map<Object, DynamicObject> fieldMapObjs = BusinessDataServiceHelper.loadFromCache(
                "sbs_billfieldmapping",
                filters);

        // Returns the first map that CommonUtils.isNull does not reject, in the iteration order of
        // the loaded map, so with several matching records the one chosen depends on that order;
        // null when none qualifies.
        for (Map.Entry mapObj : fieldMapObjs.entrySet()) {
            // 映射关系
            Map<String, String> fldMap = FieldMapHelper.getFieldMapByObj((DynamicObject) mapObj.getValue(), "target");
            if (!CommonUtils.isNull(fldMap)){
                return fldMap;
            }
        }
        return null;
    }

    /**
     * 根据源单标识取多个映射关系
     *
     * @param srcEntitys
     */
    public static Map<String, Map<String, String>> getFieldMapBySrcEntitys(Set<String> srcEntitys) {
        QFilter targetobj = new QFilter("targetobj", "=", "msbd_quotamodel");
        // Same query as getFieldMapBySrcEntity, but with an in filter so mappings for every given
        // source entity load at once.
        QFilter sourcebill = new QFilter("sourcebill", "in", srcEntitys);
        QFilter enable = new QFilter("isenable", "=", "1");
        QFilter[] filters = new QFilter[]{targetobj, sourcebill,enable};
        Map<Object, DynamicObject> fieldMapObj = BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping",filters);
        Map<String, Map<String, String>> srcEntityFieldMap = new HashMap<>(8);
        for (Map.Entry obj : fieldMapObj.entrySet()) {
            // Records without a source bill are skipped, because that bill's number is the key in
            // the result.
            if (CommonUtils.isNull(obj.getValue()) || CommonUtils.isNull(((DynamicObject) obj.getValue()).getDynamicObject("sourcebill"))){
                continue;
            }
            // 映射关系
            Map<String, String> fieldMap = FieldMapHelper.getFieldMapByObj((DynamicObject) obj.getValue(), "target");

            // 源单标识
            String srcEntityName = ((DynamicObject) obj.getValue()).getDynamicObject("sourcebill").getString("number");
            // If two enabled mappings share a source bill number, the one iterated later replaces
            // the earlier entry; a record with no usable rows still contributes an empty map.
            srcEntityFieldMap.put(srcEntityName, fieldMap);
        }
        return srcEntityFieldMap;
    }

    /**
     * 取字段映射（MAP形式）
     *
     * @param fieldMapObj
     * @param direct      -"target"取目标单据字段映射；-"src"原单字段映射；默认取原单字段映射
     * @return Map<String, String>
     */
    public static Map<String, String> getFieldMapByObj(DynamicObject fieldMapObj, String direct) {
        // Same scan as getFieldMapById, applied to a record already loaded; null input gives an
        // empty map.
        if (fieldMapObj == null) {
            return new HashMap<String, String>(4);
        }
        DynamicObjectCollection rows = fieldMapObj.getDynamicObjectCollection("colsmap");
        String keyCol = "targetobjcol";
        String valCol = "sourcebillcol";

        Map<String, String> tempSrcColMap = new HashMap<String, String>(16);
        Map<String, String> tempTgtColMap = new HashMap<String, String>(16);
        for (DynamicObject row : rows) {
            String val = row.getString(valCol);
            if (StringUtils.isBlank(val)) {
                continue;
            }
            if ("0".equals(row.getString("selectvalue"))) {
                tempTgtColMap.put(row.getString(keyCol), val);
                tempSrcColMap.put(val, row.getString(keyCol));
            }
        }
        if (null != direct && direct.equalsIgnoreCase("target")) {
            return tempTgtColMap;
        } else {
            return tempSrcColMap;
        }
    }

    /**
     * 取源单集合
     * @param targetEntity 目标对象标识
     * @return
     */
    public static Set<String> getSrcEntityByTargetEntity(String targetEntity, Set<String> srcEntitys) {
        //过滤条件，使用的字段映射
        QFilter quotaFil = new QFilter("targetobj.number", "=", targetEntity);
        // The filter matches on the target's number only and has no isenable condition, so every
        // mapping to this target contributes its source bill.
        Map<Object, DynamicObject> referQuotaMapping = BusinessDataServiceHelper.loadFromCache(
                "sbs_billfieldmapping",
                new QFilter[]{quotaFil});
        for (DynamicObject value : referQuotaMapping.values()) {
            String number = value.getString("sourcebill.number");
            // Numbers are added into the caller's set, which is modified in place and returned;
            // blank numbers are skipped.
            if (kd.bos.util.StringUtils.isNotEmpty(number)) {
                srcEntitys.add(number);
            }
        }
        return srcEntitys;
    }

    /**
     * 根据源单标识取映射关系
     *
     * @param srcEntity
     * @param targetEntity
     */
    public static DynamicObject getFieldMapObj(String srcEntity,String targetEntity) {
        DynamicObject fldMapObj = new DynamicObject();
        QFilter targetobj = new QFilter("targetobj", "=", targetEntity);
        QFilter sourcebill = new QFilter("sourcebill", "=", srcEntity);
        QFilter enable = new QFilter("isenable", "=", "1");
        QFilter[] filters = new QFilter[]{targetobj, sourcebill,enable};
        Map<Object, DynamicObject> fieldMapObjs = BusinessDataServiceHelper.loadFromCache(
                "sbs_billfieldmapping",
                filters);

        // Null unless exactly one enabled mapping matches the source and target pair, so two or
        // more matches give null rather than an arbitrary record.
        if (fieldMapObjs == null || fieldMapObjs.size() == 0 || fieldMapObjs.size() > 1) {
            return null;
        }
        if (CommonUtils.isNull(fieldMapObjs)){
            return fldMapObj;
        }

        // Returns the single record found; a null value in the map falls through to the empty
        // DynamicObject created at the start.
        for (Map.Entry obj : fieldMapObjs.entrySet()) {
            if (obj.getValue() == null) {
                continue;
            }
            // 映射关系
            fldMapObj = (DynamicObject) obj.getValue();
            return fldMapObj;
        }
        return fldMapObj;
    }
}
