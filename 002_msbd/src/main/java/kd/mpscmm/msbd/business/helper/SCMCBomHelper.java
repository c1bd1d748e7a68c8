/*
 * Expands a bill-of-materials record into a nested SCMCBomExpandData tree. The entry point reads
 * and bounds the options, checks that the BOM exists and is audited and enabled, then hands off to
 * a recursive builder. The builder copies header fields and keeps only entries whose validity
 * window covers the expansion date. It scales each entry's quantity by the parent quantity, and
 * for each entry material it finds an audited, enabled BOM of that material and expands it one
 * level deeper. The set of BOM ids on the current path travels down the recursion to detect
 * cycles, which surface as KDBizException, and the two kit methods fix the entity to the kit BOM
 * and default the depth to one level.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.common.enums.BillStatusEnum;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.pojo.SCMCBomEntryData;
import kd.mpscmm.msbd.common.pojo.SCMCBomExpandData;
import kd.mpscmm.msbd.common.pojo.SCMCBomHeadData;

public class SCMCBomHelper {
    private static final int maxExpandLevel = 100; // 最大展开层数——100层
    /**
     * Also the default depth the kit methods write into parameters when none is given, and the
     * depth used when a caller asks for zero or fewer levels.
     */
    private static final int kitExpandLevel = 1; // 配套展开默认展开层级数
    private static final String kitEntityName = "msbd_kitbom"; // 配套BOM实体

    /**
     * SCMC域BOM展开公共方法
     * 
     * @param bomId        BOMId
     * @param entityName   BOM实体编码
     * @param parameters   展开参数
     *                         展开参数key说明：
     *                         expandLevel：展开层级
     *                         expandDate：展开日期
     *                         parentQty：父项数量（默认为1）
     *                         expandOrgId：展开组织
     * @return SCMCBomExpandData
     */
    public static SCMCBomExpandData expandSCMCBOM(Long bomId, String entityName, Map<String, Object> parameters) {
        SCMCBomExpandData scmcBomExpandData = new SCMCBomExpandData();
        // A null id or a null or empty entity name fails at once with a message, before any
        // lookup.
        if (bomId == null || entityName == null || StringUtils.isEmpty(entityName)) {
            scmcBomExpandData.setResultStatusFail();
            String msg = ResManager.loadKDString("参数错误，请检查必录参数。", "SCMCBomHelper_0",
                    "mpscmm-msbd-common", new Object[0]);
            scmcBomExpandData.setResultMsg(msg);
            return scmcBomExpandData;
        }
        // 获取展开参数
        int expandLevel = maxExpandLevel; // 展开层数，传入的展开层数大于最大展开层数时，按最大展开层数处理
        Date expandDate = new Date(); // 展开日期，默认为当前时间
        BigDecimal parentQty = BigDecimal.ONE; // 父项数量，默认为1
        Long orgId = 0L; // 展开组织
        if (parameters != null) {
            // 展开层数
            if (parameters.get("expandLevel") != null && (Integer) parameters.get("expandLevel") < expandLevel) {
                // Only a level below 100 replaces the default, so 150 stays at 100, while 0 or -3
                // becomes 1. The value must be an Integer, or the cast throws ClassCastException.
                expandLevel = (Integer) parameters.get("expandLevel");
                // 展开层级小于等于0时，按1层展开
                if (expandLevel <= 0) {
                    expandLevel = kitExpandLevel;
                }
            }
            // 展开日期
            if (parameters.get("expandDate") != null) {
                // The date, quantity and org values must be Date, BigDecimal and Long
                // respectively, for the same casting reason.
                expandDate = (Date) parameters.get("expandDate");
            }
            // 父项数量
            if (parameters.get("parentQty") != null) {
                parentQty = (BigDecimal) parameters.get("parentQty");
            }
            // 展开组织
            if (parameters.get("expandOrgId") != null) {
                orgId = (Long) parameters.get("expandOrgId");
            }
        }
        // 根据BOMId加载单据数据
        QFilter bomIdFilter = new QFilter("id", "=", bomId);
        // This first load ignores status, so a BOM that exists but is not usable can still be
        // reported by its number below. This unfiltered object is also the one that is later
        // expanded.
        DynamicObject scmcBom = BusinessDataServiceHelper.loadSingleFromCache(entityName, new QFilter[] { bomIdFilter });
        // 查询的BOM不存在时，返回
        if (scmcBom == null) {
            scmcBomExpandData.setBomId(bomId);
            scmcBomExpandData.setResultStatusFail();
            String msg = String.format(ResManager.loadKDString("BomId[%1$s]，未找到可用的BOM数据。",
                    "SCMCBomHelper_1", "mpscmm-msbd-common", new Object[0]), bomId);
            scmcBomExpandData.setResultMsg(msg);
            return scmcBomExpandData;
        }
        String bomNumber = scmcBom.getString("number");
        // 状态及组织过滤
        QFilter statusFilter = new QFilter("status", "=", BillStatusEnum.AUDIT.getValue());
        QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        // An org id of 0 or null means no org restriction. Otherwise the platform's base-data
        // filter for that org is added to the enable condition.
        if (orgId != null && orgId != 0L) {
            enableFilter.and(BaseDataServiceHelper.getBaseDataFilter(entityName, orgId));
        }
        // Repeats the id filter together with the audit and enable conditions, and serves only as
        // an existence check.
        DynamicObject scmcBomFiltered = BusinessDataServiceHelper.loadSingleFromCache(entityName,
                new QFilter[] { bomIdFilter, statusFilter, enableFilter });
        // 过滤后的BOM不存在时，返回
        if (scmcBomFiltered == null) {
            scmcBomExpandData.setBomId(bomId);
            scmcBomExpandData.setBomNumber(bomNumber);
            scmcBomExpandData.setResultStatusFail();
            String msg = String.format(ResManager.loadKDString("BOM编码[%1$s]，未找到可用的BOM数据。",
                    "SCMCBomHelper_3", "mpscmm-msbd-common", new Object[0]), bomNumber);
            scmcBomExpandData.setResultMsg(msg);
            return scmcBomExpandData;
        }
        // 设置scmcBomExpandData
        int nowLevel = 1; // 当前展开层数
        // Starts the recursion at level 1 with an empty path set. A cycle thrown from deeper
        // levels is not caught here and propagates to the caller.
        scmcBomExpandData = setScmcAndHeadData(scmcBomExpandData, scmcBom, orgId, entityName, parentQty, expandLevel,
                nowLevel, expandDate, new HashSet<>(8));
        return scmcBomExpandData;
    }

    /**
     * BOM展开（单个）
     * 
     * @param bomId      BOMId
     * @param parameters 展开参数
     * @return SCMCBomExpandData
     */
    public static SCMCBomExpandData expandOneKitBOM(Long bomId, Map<String, Object> parameters) {
        if (parameters == null) {
            parameters = new HashMap<>(8);
        }
        if (parameters.get("expandLevel") == null) {
            parameters.put("expandLevel", kitExpandLevel);
        }
        // When a map is passed, the default level is written into the caller's map and stays there
        // after the call. A cycle makes this call throw KDBizException instead of returning a
        // failed result.
        SCMCBomExpandData data = expandSCMCBOM(bomId, kitEntityName, parameters);
        return data;
    }

    /**
     * BOM展开（批量）
     * 
     * @param bomIdList  BOMId列表
     * @param parameters 展开参数
     * @return 展开结果列表
     */
    public static List<SCMCBomExpandData> expandKitBOM(List<Long> bomIdList, Map<String, Object> parameters) {
        if (parameters == null) {
            parameters = new HashMap<>(8);
        }
        if (parameters.get("expandLevel") == null) {
            parameters.put("expandLevel", kitExpandLevel);
        }
        List<SCMCBomExpandData> dataList = new ArrayList<>();
        // One parameters map serves every id, so all BOMs share the same level, date, parent
        // quantity and org.
        for (Long bomId : bomIdList) {
            try {
                SCMCBomExpandData data = expandSCMCBOM(bomId, kitEntityName, parameters);
                dataList.add(data);
            } catch (KDBizException e) {
                SCMCBomExpandData result = new SCMCBomExpandData();
                result.setResultStatusFail();
                result.setBomId(bomId);
                result.setResultMsg(e.getMessage());
                dataList.add(result);
            }
        }
        return dataList;
    }

    /**
     * Fills scmcBomExpandData from one loaded BOM and recurses into the entry materials. It
     * returns the same object it was given, left unchanged when a guard trips.
     */
    private static SCMCBomExpandData setScmcAndHeadData(SCMCBomExpandData scmcBomExpandData, DynamicObject scmcBom,
            Long orgId, String entityName, BigDecimal parentQty, int expandLevel, int nowLevel, Date expandDate,
            Set<Long> bomPath) {
        // Beyond the requested depth the object comes back untouched. For example, with
        // expandLevel 1 a child call at level 2 returns the empty SCMCBomExpandData its caller
        // created, while that entry is still marked as having expand data.
        if (scmcBom == null || scmcBomExpandData == null || scmcBom.getPkValue() == null || nowLevel > expandLevel) {
            return scmcBomExpandData;
        }
        // bomPath holds the ids of this BOM's ancestors. If the id is already there, the structure
        // loops back on itself (A contains B, which contains A), and expansion is aborted.
        boolean isNew = bomPath.add((Long) scmcBom.getPkValue());
        if (!isNew) {
            String msg = ResManager.loadKDString("当前BOM结构出现循环数据，BOM结构错误，展开失败。",
                    "SCMCBomHelper_2", "mpscmm-msbd-common", new Object[0]);
            throw new KDBizException(msg);
        }
        // BOMId
        scmcBomExpandData.setBomId((Long) scmcBom.getPkValue());
        // BOM编码
        if (scmcBom.containsProperty("number")) {
            scmcBomExpandData.setBomNumber(scmcBom.getString("number"));
        }
        // BOM类型
        if (scmcBom.containsProperty("type")) {
            // Each field is copied only when the loaded object carries that property. A reference
            // missing from the loaded field list therefore leaves the matching result fields unset
            // rather than failing.
            DynamicObject bomType = scmcBom.getDynamicObject("type");
            if (bomType != null) {
                if (bomType.getPkValue() != null) {
                    scmcBomExpandData.setBomTypeId((Long) bomType.getPkValue());
                }
                if (bomType.containsProperty("number")) {
                    scmcBomExpandData.setBomTypeNumber(bomType.getString("number"));
                }
                if (bomType.containsProperty("name")) {
                    scmcBomExpandData.setBomTypeName(bomType.getString("name"));
                }
            }
        }
        // BOM分组
        if (scmcBom.containsProperty("group")) {
            DynamicObject bomGroup = scmcBom.getDynamicObject("group");
            if (bomGroup != null) {
                if (bomGroup.getPkValue() != null) {
                    scmcBomExpandData.setBomGroupId((Long) bomGroup.getPkValue());
                }
                if (bomGroup.containsProperty("number")) {
                    scmcBomExpandData.setBomGroupNumber(bomGroup.getString("number"));
                }
                if (bomGroup.containsProperty("name")) {
                    scmcBomExpandData.setBomGroupName(bomGroup.getString("name"));
                }
            }
        }
        // 创建组织
        if (scmcBom.containsProperty("createorg")) {
            DynamicObject createOrg = scmcBom.getDynamicObject("createorg");
            if (createOrg != null) {
                if (createOrg.getPkValue() != null) {
                    scmcBomExpandData.setCreateOrgId((Long) createOrg.getPkValue());
                }
                if (createOrg.containsProperty("number")) {
                    scmcBomExpandData.setCreateOrgNumber(createOrg.getString("number"));
                }
                if (createOrg.containsProperty("name")) {
                    scmcBomExpandData.setCreateOrgName(createOrg.getString("name"));
                }
            }
        }
        // 单据状态
        if (scmcBom.containsProperty("status")) {
            scmcBomExpandData.setStatus(scmcBom.getString("status"));
        }
        // 使用状态
        if (scmcBom.containsProperty("enable")) {
            scmcBomExpandData.setEnable(scmcBom.getString("enable"));
        }
        // 设置单据头数据
        SCMCBomHeadData headData = new SCMCBomHeadData();
        // 主物料
        if (scmcBom.containsProperty("material")) {
            DynamicObject material = scmcBom.getDynamicObject("material");
            if (material != null) {
                if (material.getPkValue() != null) {
                    headData.setMaterialId((Long) material.getPkValue());
                }
                if (material.containsProperty("number")) {
                    headData.setMaterialNumber(material.getString("number"));
                }
                if (material.containsProperty("name")) {
                    headData.setMaterialName(material.getString("name"));
                }
                if (material.containsProperty("baseunit")) {
                    DynamicObject baseUnit = material.getDynamicObject("baseunit");
                    if (baseUnit != null) {
                        if (baseUnit.getPkValue() != null) {
                            headData.setBaseUnitId((Long) baseUnit.getPkValue());
                        }
                        if (baseUnit.containsProperty("number")) {
                            headData.setBaseUnitNumber(baseUnit.getString("number"));
                        }
                        if (baseUnit.containsProperty("name")) {
                            headData.setBaseUnitName(baseUnit.getString("name"));
                        }
                    }
                }
            }
        }
        // 版本
        if (scmcBom.containsProperty("version")) {
            DynamicObject version = scmcBom.getDynamicObject("version");
            if (version != null) {
                if (version.getPkValue() != null) {
                    headData.setVersionId((Long) version.getPkValue());
                }
                if (version.containsProperty("number")) {
                    headData.setVersionNumber(version.getString("number"));
                }
                if (version.containsProperty("name")) {
                    headData.setVersionName(version.getString("name"));
                }
            }
        }
        // 数量
        if (parentQty != null) {
            // The header quantity is the quantity passed in: the caller's parentQty at level 1,
            // and the parent entry's computed qty at deeper levels.
            headData.setQty(parentQty);
        }
        scmcBomExpandData.setHeadData(headData);
        // 获取分录数据
        DynamicObjectCollection scmcBomEntrys = scmcBom.getDynamicObjectCollection("entry");
        if (null == scmcBomEntrys) {
            // Without an entry collection, expansion ends with the header filled and no entry list
            // set.
            return scmcBomExpandData;
        }
        List<SCMCBomEntryData> entryDataList = new ArrayList<>(8);
        for (DynamicObject scmcBomEntry : scmcBomEntrys) {
            // 分录缺少有效日期或失效日期时，不处理
            if (!scmcBomEntry.containsProperty("entryvaliddate") || !scmcBomEntry.containsProperty("entryinvaliddate")) {
                // Entries lacking either date property or either date value are skipped silently,
                // not reported.
                continue;
            }
            Date validDate = scmcBomEntry.getDate("entryvaliddate");
            Date invalidDate = scmcBomEntry.getDate("entryinvaliddate");
            if (validDate == null || invalidDate == null) {
                continue;
            }
            // 展开日期不在分录有效期内时，不处理
            if (DateUtils.truncatedCompareTo(expandDate, validDate, Calendar.DATE) < 0
                    || DateUtils.truncatedCompareTo(expandDate, invalidDate, Calendar.DATE) > 0) {
                // Dates are compared by day, and both ends count as valid. An entry whose valid or
                // invalid date falls on the same day as the expansion date is kept, whatever the
                // time of day.
                continue;
            }
            SCMCBomEntryData scmcBomEntryData = new SCMCBomEntryData();
            // 分录物料
            if (scmcBomEntry.containsProperty("entrymaterial")) {
                DynamicObject entryMaterial = scmcBomEntry.getDynamicObject("entrymaterial");
                if (entryMaterial != null) {
                    if (entryMaterial.getPkValue() != null) {
                        scmcBomEntryData.setEntryMaterialId((Long) entryMaterial.getPkValue());
                    }
                    if (entryMaterial.containsProperty("number")) {
                        scmcBomEntryData.setEntryMaterialNumber(entryMaterial.getString("number"));
                    }
                    if (entryMaterial.containsProperty("name")) {
                        scmcBomEntryData.setEntryMaterialName(entryMaterial.getString("name"));
                    }
                }
            }
            // 分子
            if (scmcBomEntry.containsProperty("entryqtynumerator")) {
                scmcBomEntryData.setEntryQtyNumerator(scmcBomEntry.getBigDecimal("entryqtynumerator"));
            }
            // 分母
            if (scmcBomEntry.containsProperty("entryqtydenominator")) {
                scmcBomEntryData.setEntryQtyDenominator(scmcBomEntry.getBigDecimal("entryqtydenominator"));
            }
            // 计算数量
            BigDecimal qty = BigDecimal.ZERO;
            // A missing numerator or denominator counts as zero. A zero denominator leaves qty at
            // zero instead of dividing.
            BigDecimal entryQtyNumerator = scmcBomEntryData.getEntryQtyNumerator() == null ? BigDecimal.ZERO
                    : scmcBomEntryData.getEntryQtyNumerator();
            BigDecimal entryQtyDenominator = scmcBomEntryData.getEntryQtyDenominator() == null ? BigDecimal.ZERO
                    : scmcBomEntryData.getEntryQtyDenominator();
            // 分录单位
            if (scmcBomEntry.containsProperty("entryunit")) {
                DynamicObject entryUnit = scmcBomEntry.getDynamicObject("entryunit");
                if (entryUnit != null) {
                    if (entryUnit.getPkValue() != null) {
                        scmcBomEntryData.setEntryUnitId((Long) entryUnit.getPkValue());
                    }
                    if (entryUnit.containsProperty("number")) {
                        scmcBomEntryData.setEntryUnitNumber(entryUnit.getString("number"));
                    }
                    if (entryUnit.containsProperty("name")) {
                        scmcBomEntryData.setEntryUnitName(entryUnit.getString("name"));
                    }
                    // 加载数量计算精度
                    if (entryQtyDenominator.compareTo(BigDecimal.ZERO) != 0) {
                        // Precision is the scale of the division result, and a unit precision of 0
                        // falls back to 10 places.
                        int precision = 10; // 计算精度
                        RoundingMode roundingMode = RoundingMode.HALF_UP; // 计算舍入模式
                        if (entryUnit.containsProperty("precision")) {
                            precision = entryUnit.getInt("precision");
                            if (precision == 0) {
                                precision = 10;
                            }
                        }
                        if (entryUnit.containsProperty("precisionaccount")) {
                            String precisionAccount = entryUnit.getString("precisionaccount");
                            // A precisionaccount of "3" rounds up, "2" rounds down, and any other
                            // value keeps HALF_UP.
                            if ("3".equals(precisionAccount)) {
                                roundingMode = RoundingMode.UP;
                            } else if ("2".equals(precisionAccount)) {
                                roundingMode = RoundingMode.DOWN;
                            }
                        }
                        // Example: parentQty 2, numerator 3, denominator 4, precision 2 and
                        // HALF_UP give 2*3/4 = 1.50. With DOWN, numerator 1 and denominator 3, the
                        // result 0.666… becomes 0.66.
                        qty = parentQty.multiply(entryQtyNumerator).divide(entryQtyDenominator, precision,
                                roundingMode);
                    }
                }
            }

            // Set even when zero, so every kept entry carries a non-null quantity.
            scmcBomEntryData.setQty(qty);
            // 分录类型
            if (scmcBomEntry.containsProperty("entryqtytype")) {
                scmcBomEntryData.setEntryQtyType(scmcBomEntry.getString("entryqtytype"));
            }

            // A new formatter is built for each entry. The string copies of the dates use 24-hour
            // time, to the second.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // 分录有效日期
            scmcBomEntryData.setEntryValidDate(validDate);
            String validStr = formatter.format(validDate.getTime());
            scmcBomEntryData.setEntryValidDateStr(validStr);
            // 分录失效日期
            scmcBomEntryData.setEntryInvalidDate(invalidDate);
            String invalidStr = formatter.format(invalidDate.getTime());
            scmcBomEntryData.setEntryInvalidDateStr(invalidStr);
            // 分录物料BOM展开——当分录物料存在时
            if (scmcBomEntryData.getEntryMaterialId() != null) {
                // Looks for a BOM whose header material is this entry's material, under the same
                // audit, enable and org conditions as the top-level check.
                QFilter materialIdFilter = new QFilter("material.id", "=", scmcBomEntryData.getEntryMaterialId());
                // 只加载已审核且使用中的单据
                QFilter statusFilter2 = new QFilter("status", "=", BillStatusEnum.AUDIT.getValue());
                QFilter enableFilter2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
                if (orgId != null && orgId != 0L) {
                    enableFilter2.and(BaseDataServiceHelper.getBaseDataFilter(entityName, orgId));
                }
                // The field list names the properties the builder reads at the next level, and the
                // query sorts by createtime descending.
                Map<Object, DynamicObject> nextLevelScmcBoms = BusinessDataServiceHelper.loadFromCache(entityName,
                        "id,number,type,group,createorg,status,enable,material,material.baseunit,version,entry.entrymaterial,entry.entryunit,entry.entryqtytype,entry.entryqtynumerator,entry.entryqtydenominator,entry.entryvaliddate,entry.entryinvaliddate,createtime",
                        new QFilter[] { materialIdFilter, statusFilter2, enableFilter2 }, "createtime desc");
                // 按创建时间降序，取第一个
                if (nextLevelScmcBoms != null && !nextLevelScmcBoms.isEmpty()) {
                    scmcBomEntryData.setHasExpandData(Boolean.TRUE);
                    // Only the first entry in the returned map's iteration order is expanded. Any
                    // other matching BOMs for the same material are ignored.
                    DynamicObject nextLevelScmcBom = nextLevelScmcBoms.entrySet().iterator().next().getValue();
                    SCMCBomExpandData expandData = new SCMCBomExpandData();
                    // The child's parent quantity is this entry's qty, so quantities compound down
                    // the tree: 2 units at 3/4 each give 1.5, and a child entry of 2/1 then gives
                    // 3. Each child gets its own copy of the path, so the same BOM may appear in
                    // sibling branches, and only a repeat among ancestors throws.
                    expandData = setScmcAndHeadData(expandData, nextLevelScmcBom, orgId, entityName, qty, expandLevel,
                            nowLevel + 1, expandDate, new HashSet<>(bomPath));
                    scmcBomEntryData.setExpandData(expandData);
                } else {
                    // A material with no usable BOM is a leaf, and no nested data is attached.
                    scmcBomEntryData.setHasExpandData(Boolean.FALSE);
                }
            } else {
                // 分录物料为空时，分录无展开数据
                scmcBomEntryData.setHasExpandData(Boolean.FALSE);
            }
            entryDataList.add(scmcBomEntryData);
        }
        // Entries dropped for missing or out-of-range dates are absent from this list, so it can
        // be shorter than the BOM's entry collection.
        scmcBomExpandData.setEntryDataList(entryDataList);
        return scmcBomExpandData;
    }
}
