/*
 * Answers which business types a bill type allows and which line types a business type allows, and
 * picks the default of each. Allowed business types come from the "entryentity" rows of the bill
 * type parameter read through BillTypeHelper. Line types come from the "linetypeentry" rows of a
 * "bd_biztype" record loaded from the cache. Default lookups take rows flagged "isdefault" and
 * pass them through the two private enable filters, which keep only records whose "enable" is "1",
 * so a disabled default yields null. The check methods build on the list methods and answer false
 * whenever an input is missing.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;

public class BizTypeHelper {

    /**
     * 业务类型是否包含在单据类型中
     * @param bizTypeId
     * @param formId
     * @param billTypeId
     * @param paramFormId
     * @return
     */
    public static boolean checkBizTypeInBillType(Long bizTypeId, String formId, Long billTypeId, String paramFormId) {
        // Any argument that CommonUtils.isNull flags makes the check return false before the bill
        // type parameter is read.
        if (CommonUtils.isNull(bizTypeId)
                || CommonUtils.isNull(formId)
                || CommonUtils.isNull(billTypeId)
                || CommonUtils.isNull(paramFormId)) {
            return false;
        }

        List<Long> bizTypeList = getAllBizTypes(formId, billTypeId, paramFormId);
        // getAllBizTypes gives null only for missing inputs; an empty list simply makes contains
        // return false.
        if (bizTypeList == null) {
            return false;
        }

        return bizTypeList.contains(bizTypeId);
    }

    /**
     * 行业务类型是否包含在业务类型中
     * @param lineTypeId
     * @param bizTypeId
     * @return
     */
    public static boolean checkLineTypeInBizType(Long lineTypeId, Long bizTypeId) {
        // Either id missing means no membership can be asserted, so the answer is false.
        if (CommonUtils.isNull(lineTypeId) || CommonUtils.isNull(bizTypeId)) {
            return false;
        }

        List<Long> lineTypeList = getAllLineTypes(bizTypeId);
        if (lineTypeId == null) {
            return false;
        }
        // getAllLineTypes never returns null and gives an empty list when the business type cannot
        // be loaded, so an unknown business type makes this false.
        return lineTypeList.contains(lineTypeId);
    }

    /**
     * 获取业务类型的行业务类型
     * @param bizTypeId
     * @return
     */
    public static List<Long> getAllLineTypes(Long bizTypeId) {
        List<Long> lineTypeIds = new ArrayList<>(16);
        DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache(bizTypeId, "bd_biztype");
        if (!CommonUtils.isNull(bizType) && !CommonUtils.isNull(bizType.getDynamicObjectCollection("linetypeentry"))) {
            // Ids are read through the "linetypeid.id" path of each entry row in row order, and
            // duplicate rows stay duplicated in the list.
            lineTypeIds = bizType.getDynamicObjectCollection("linetypeentry").stream().map(dym -> dym.getLong("linetypeid.id")).collect(Collectors.toList());
        }
        return lineTypeIds;
    }

    /**
     * 获取单据类型 默认业务类型
     * @param formId
     * @param billTypeId
     * @param paramFormId
     * @return
     */
    public static Long getDefaultBizType(String formId, Long billTypeId, String paramFormId) {
        if (CommonUtils.isNull(formId)
                || CommonUtils.isNull(billTypeId)
                || CommonUtils.isNull(paramFormId)) {
            return null;
        }

        Object bizTypes = BillTypeHelper.getBillTypeParameter(formId, billTypeId, paramFormId, "entryentity");
        List<Long> bizTypeList = new ArrayList<>();
        if (!CommonUtils.isNull(bizTypes) && bizTypes instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) bizTypes).stream().forEach(dym -> {
                // Every row flagged isdefault is collected, so several defaults can be gathered at
                // once.
                if (dym.getBoolean("isdefault")) {
                    bizTypeList.add(dym.getLong("biztypenumber.id"));
                }
            });
        }
        // The enable filter decides which collected defaults survive; the first entry of its
        // result is returned, or null when none is enabled.
        List<Long> enableBizTypeIds = getEnableBaseDataIds("bd_biztype", bizTypeList);
        return enableBizTypeIds.size() > 0 ? enableBizTypeIds.get(0) : null;
    }

    /**
     * 获取单据类型 默认业务类型
     * @param formId
     * @param billTypeId
     * @param paramFormId
     * @return
     */
    public static DynamicObject getDefaultBizTypeObject(String formId, Long billTypeId, String paramFormId) {
        if (CommonUtils.isNull(formId)
                || CommonUtils.isNull(billTypeId)
                || CommonUtils.isNull(paramFormId)) {
            return null;
        }

        Object bizTypes = BillTypeHelper.getBillTypeParameter(formId, billTypeId, paramFormId, "entryentity");
        List<DynamicObject> bizTypeList = new ArrayList<>();
        if (!CommonUtils.isNull(bizTypes) && bizTypes instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) bizTypes).stream().forEach(dym -> {
                if (dym.getBoolean("isdefault")) {
                    // The referenced business type object is collected, but
                    // getEnableBaseDataObjects reloads it from the cache by primary key, so the
                    // caller receives the cached record rather than this reference.
                    bizTypeList.add(dym.getDynamicObject("biztypenumber"));
                }
            });
        }
        List<DynamicObject> enableList = getEnableBaseDataObjects("bd_biztype", bizTypeList);
        return enableList.size() > 0 ? enableList.get(0) : null;
    }

    /**
     * 获取业务类型的默认行业务类型
     * @param bizTypeId
     * @return
     */
    public static Long getDefaultLineType(Long bizTypeId) {
        if (CommonUtils.isNull(bizTypeId)) {
            return null;
        }

        Long lineTypeId = null;
        DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache(bizTypeId, "bd_biztype");
        if (!CommonUtils.isNull(bizType) && !CommonUtils.isNull(bizType.getDynamicObjectCollection("linetypeentry"))) {
            // Only the first row flagged isdefault is considered; if that line type is disabled
            // the result is null even when a later row is also flagged default.
            Optional<DynamicObject> optionalLineType = bizType.getDynamicObjectCollection("linetypeentry").stream()
                    .filter(dym -> dym.getBoolean("isdefault")).findFirst();
            if (optionalLineType.isPresent()) {
                lineTypeId = optionalLineType.get().getLong("linetypeid.id");
                List<Long> linetype = getEnableBaseDataIds("bd_linetype", Collections.singletonList(lineTypeId));
                lineTypeId = linetype.size() > 0 ? linetype.get(0) : null;
            }
        }
        return lineTypeId;
    }

    /**
     * 获取业务类型的默认行业务类型
     * @param bizTypeId
     * @return
     */
    public static DynamicObject getDefaultLineTypeObject(Long bizTypeId) {
        if (CommonUtils.isNull(bizTypeId)) {
            return null;
        }
        DynamicObject lineType = null;
        DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache(bizTypeId, "bd_biztype");
        if (!CommonUtils.isNull(bizType) && !CommonUtils.isNull(bizType.getDynamicObjectCollection("linetypeentry"))) {
            Optional<DynamicObject> optionalLineType = bizType.getDynamicObjectCollection("linetypeentry").stream()
                    .filter(dym -> dym.getBoolean("isdefault")).findFirst();
            if (optionalLineType.isPresent()) {
                // Same rule as getDefaultLineType: the first default row wins and a disabled line
                // type turns the result into null.
                lineType = optionalLineType.get().getDynamicObject("linetypeid");
                List<DynamicObject> lineTypes = getEnableBaseDataObjects("bd_linetype", Collections.singletonList(lineType));
                lineType = lineTypes.size() > 0 ? lineTypes.get(0) : null;
            }
        }
        return lineType;
    }

    /**
     * 依据单据类型、单据类型的参数，获取业务类型
     * @param formId
     * @param billTypeId
     * @param paramFormId
     * @return
     */
    public static List<Long> getAllBizTypes(String formId, Long billTypeId, String paramFormId) {
        if (CommonUtils.isNull(formId)
                || CommonUtils.isNull(billTypeId)
                || CommonUtils.isNull(paramFormId)) {
            // Missing inputs give null, whereas a parameter that is absent or not a
            // DynamicObjectCollection gives an empty list.
            return null;
        }

        Object bizTypes = BillTypeHelper.getBillTypeParameter(formId, billTypeId, paramFormId, "entryentity");
        List<Long> bizTypeList = new ArrayList<>();
        if(!CommonUtils.isNull(bizTypes) && bizTypes instanceof DynamicObjectCollection){
            // Every row is taken regardless of its isdefault flag, and no enable filter is applied
            // here.
            bizTypeList = (List<Long>) ((DynamicObjectCollection) bizTypes).stream()
                    .map(dym -> dym.getLong("biztypenumber.id"))
                    .collect(Collectors.toList());
        }
        return bizTypeList;
    }

    /**
     * 使用cache中的状态过来的pks
     * @param entityNo
     * @param pks
     * @return
     */
    private static List<Long> getEnableBaseDataIds(String entityNo, List<Long> pks){
        // Both filters are passed together, so a record must be enabled and have its id in pks;
        // the ids returned are the keys of the cache map cast to Long, in that map's iteration
        // order.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter pkFilter = new QFilter("id", "in", pks);
        List<Long> baseIDs=new ArrayList<>(16);
        Map<Object,DynamicObject> enableBaseDatas=BusinessDataServiceHelper.loadFromCache(entityNo,new QFilter[]{enableFilter,pkFilter});
        if(enableBaseDatas!= null){
            enableBaseDatas.keySet().forEach(id->baseIDs.add((Long)id));
        }
        return baseIDs;
    }

    /**
     * 使用cache中的状态过来的dyms
     * @param entityNo
     * @param dyms
     * @return
     */
    private static List<DynamicObject> getEnableBaseDataObjects(String entityNo, List<DynamicObject> dyms){
        // Each input object is reduced to its primary key, which must be a Long, and the matching
        // enabled records are loaded again from the cache; the values returned are those cached
        // records.
        List<Long> pks = dyms.stream().map(dym -> (Long) dym.getPkValue()).collect(Collectors.toList());
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter pkFilter = new QFilter("id", "in", pks);
        List<DynamicObject> baseDatas=new ArrayList<>(16);
        Map<Object,DynamicObject> enableBaseDatas=BusinessDataServiceHelper.loadFromCache(entityNo,new QFilter[]{enableFilter,pkFilter});
        if(enableBaseDatas!= null){
            enableBaseDatas.values().forEach(value->baseDatas.add( value));
        }
        return baseDatas;
    }
}
