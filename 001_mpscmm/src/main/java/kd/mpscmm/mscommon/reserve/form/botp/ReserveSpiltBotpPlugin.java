/*
 * Splits each converted target entry into one entry per matching reserve record after a document
 * conversion. afterConvert gathers the source bill and entry ids behind the target entries and
 * queries the related reserve records that have a positive base quantity. It joins those records
 * to supply rows, which are built from per-supply-form field mappings, and groups the result by
 * source entry id into RecordSpiltModel objects. entrySlipt then walks each target entry's source
 * entries and their upstream entries. For each record it clones the entry, copies the supply
 * fields in through addBalFields and consumes base quantity. All target entries in one call share
 * the same record models, so quantity taken by one entry is no longer available to later entries,
 * and entry order decides the allocation.
 */
package kd.mpscmm.mscommon.reserve.form.botp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.LinkEntityPolicy;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.reserve.business.ConvRateContext;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.record.RecordSpiltModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据转换的预留拆分插件：按预留记录拆分目标单分录
 */
public class ReserveSpiltBotpPlugin extends AbstractConvertPlugIn {

    private static final Log log = LogFactory.getLog(ReserveSpiltBotpPlugin.class);
    /**
     * Serves as the Algo key and as the name of every OrmInput built in getSupDataSet.
     */
    private static final String algoKey = ReserveSpiltBotpPlugin.class.getName();
    /**
     * These two keys are used in keyMap to pass the target entry key and the target field that
     * holds the source entry id into entrySlipt.
     */
    private static final String SRC_ENTRY_ID_KEY = "f2";
    private static final String ENTRY_KEY = "entryKey";

    /**
     * Converts base quantities back into unit quantities in entrySlipt; this single instance is
     * reused by every call on the plugin object.
     */
    private ConvRateContext convRate = new ConvRateContext();

    /**
     * Loads the reserve and supply data once for all target entries, then splits each target entry
     * in turn.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        //目标单和源单
        String tgtMainType = getTgtMainType().getName();
        String srcMainType = getSrcMainType().getName();
        // 预留释放模型
        ColsMap releaseBillCols = ColsMapHelper.findBillColMaps(tgtMainType,
                "msmod_releasebill");
        // Maps the target bill's fields to the release bill's logical keys; getSubColsMap reduces
        // both sides to short names before entrySlipt uses them.
        Map<String, String> billColMap = releaseBillCols.getBalColMap();
        // 分录的关系
        LinkEntityPolicy entityPolicy = getRule().getLinkEntityPolicy();
        String srcEntryKey = entityPolicy.getSourceEntryKey();
        String entryKey = entityPolicy.getTargetEntryKey();
        // 目标单中源单分录Id字段
        String f2 = ((DynamicProperty) e.getFldProperties().get(srcEntryKey + ".id")).getName();

        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(entryKey);

        // 源单分录Id
        List<Long> entryIds = new ArrayList<>(16);
        // 源单Id
        Set<Long> ids = new HashSet<>(16);
        for (ExtendedDataEntity entity : entitys) {
            // ConvertSource holds the source rows a target entry was built from; a merged entry
            // can have several, so the inner loop collects every one.
            List<DynamicObject> srcRows = (List<DynamicObject>) entity.getValue("ConvertSource");
            for (DynamicObject row : srcRows) {
                ids.add(row.getLong("id"));
                entryIds.add(row.getLong(f2));
            }
        }

        // 源单Id获取关联单据ID
        Long[] pkIds = ids.toArray(new Long[ids.size()]);
        // Reserve records are filtered by these linked bill ids, not by the raw source bill ids.
        Set<Object> srcIds = ReserveHelper.getBotpLinkBillIds(srcMainType, pkIds);

        /*
         * 根据当前分录匹配到的源单全部分录Id
         */
        Map<Object, List<Object>> srcEntryIdMap = getSrcEntryIdMap(srcMainType, srcEntryKey,
                entryIds);
        // 查询预留记录, 排除数量为0、预测及无供应的数据
        QFilter recordFilter = new QFilter("bill_id", "in", srcIds);
        recordFilter.and(new QFilter("base_qty", ">", BigDecimal.ZERO));
        recordFilter.and(new QFilter("ispredict", "=", Boolean.FALSE));
        recordFilter.and("bal_id", "!=", 0L);
        // 查询列
        StringBuilder selectCols = new StringBuilder();
        // billentry_id groups records per entry, bal_obj and bal_id are the join keys to supply
        // rows, and getSupDataSet reads aggregateid.
        selectCols.append("billentry_id,base_qty,qty,qty2nd,bal_obj,bal_id,aggregateid,id");

        DataSet recordDatas = QueryServiceHelper.queryDataSet(
                this.getClass().getName() + ":afterConvert",
                "msmod_reserve_record", selectCols.toString(), recordFilter.toArray(),
                null);

        // 库存释放模型
        ColsMap releaseCols = ColsMapHelper.findBillColMaps("msmod_releasebill",
                "msmod_std_inv_field");
        Map<String, String> relBalColMaps = releaseCols.getBalColMap();
        Map<String, String> relBalColMapHash = new HashMap<>(relBalColMaps.size());
        relBalColMapHash.putAll(relBalColMaps);
        // billentry is dropped so that it is neither selected from supply forms in colAsSelect nor
        // copied into record params and target fields.
        relBalColMapHash.remove("billentry");
        // 查询供应信息
        DataSet supDataSet = getSupDataSet(recordDatas, relBalColMapHash);


        // The supply side also returns an id column, so the record's own id is left out of the
        // join output to avoid two fields with that name.
        String[] fieldNames = recordDatas.getRowMeta().getFieldNames();
        List<String> list = new ArrayList<String>(fieldNames.length);
        for (String fieldName : fieldNames) {
            if (!"id".equals(fieldName)) {
                list.add(fieldName);
            }
        }
        // When no supply form has a mapping, no entry is split and the target entries keep their
        // converted values.
        if (supDataSet == null) {
            log.info("供应方信息查询为空...");
            return;
        }
        // The inner join drops records with no matching supply row: bal_obj must equal the form id
        // literal in source_bal_obj, and bal_id must equal the supply id.
        recordDatas = recordDatas
                .join(supDataSet.copy(),JoinType.INNER)
                .on("bal_obj", "source_bal_obj")
                .on("bal_id", "id")
                .select(list.toArray(new String[list.size()]),
                        supDataSet.getRowMeta().getFieldNames())
                .finish();

        /*
         *  预留记录集合，按源单分录Id分组
         */
        Map<Long, List<RecordSpiltModel>> spiltModels = getSpiltModels(recordDatas, relBalColMapHash);

        // Both maps are reduced to short keys so entrySlipt can chain a supply key to a release
        // key and then to the target field name.
        Map<String, String> subRelColsMap = getSubColsMap(relBalColMapHash);
        Map<String, String> subBillColsMap = getSubColsMap(billColMap);
        Map<String, String> keyMap = new HashMap<>(16);
        keyMap.put(ENTRY_KEY,entryKey);
        keyMap.put(SRC_ENTRY_ID_KEY,f2);

        Map<String, Map<String, String>> params = new HashMap<>();
        params.put("subRelCols", subRelColsMap);
        params.put("subBillCols", subBillColsMap);
        params.put("keyMap", keyMap);

        for (ExtendedDataEntity entity : entitys) {
            entrySlipt(entity, srcEntryIdMap, spiltModels, params);
        }
    }

    /**
     * 进行单个分录转换拆分
     *
     * @param entity 目标单单个分录
     * @param srcEntryIdMap 所有全部分录
     * @param spiltModels 所有未消费预留记录
     * @param paramsMap subRelCols:预留释放单子体字段映射
     *                  subBillCols： 目标单子体字段映射
     *                  keyMap: ENTRY_KEY 目标单分录标识， SRC_ENTRY_ID_KEY 目标单中源单分录字段
     */
    private void entrySlipt(ExtendedDataEntity entity,
                              Map<Object, List<Object>> srcEntryIdMap,
                              Map<Long, List<RecordSpiltModel>> spiltModels,
                              Map<String, Map<String, String>> paramsMap) {
        // 预留模型
        Map<String, String> balColMap = paramsMap.get("subRelCols");
        // 目标单模型
        Map<String, String> billColMap = paramsMap.get("subBillCols");
        Map<String, String> keyMap = paramsMap.get("keyMap");
        String entryKey = keyMap.get(ENTRY_KEY);
        String f2 = keyMap.get(SRC_ENTRY_ID_KEY);

        // entry is the target entry row; its parent bill owns the entry collection that receives
        // the clones.
        DynamicObject entry = entity.getDataEntity();

        DynamicObject parent = (DynamicObject) entry.getParent();
        // Without a parent bill there is no entry collection to insert clones into, so the split
        // stops with an error.
        if (parent == null) {
            throw new KDBizException(
                    ResManager.loadKDString("预留记录拆分失败，目标单关联实体不是单据体类型。",
                            "ReserveSplitBotpPlugin_1", "mpscmm-mscommon-reserve"));
        }
        DynamicObjectCollection entrys = parent.getDynamicObjectCollection(entryKey);

        // 获取单据对应字段
        Map<String, String> checKeyMap = new HashMap<>(8);
        // All six target fields must be mapped; checkNull throws if any is empty, before the entry
        // is changed.
        String baseQtyKey = billColMap.get("baseqty");
        checKeyMap.put("baseqty", baseQtyKey);
        String qtyKey = billColMap.get("qty");
        checKeyMap.put("qty", qtyKey);
        String qty2ndKey = billColMap.get("qty2nd");
        checKeyMap.put("qty2nd", qty2ndKey);
        String baseUnitKey = billColMap.get("baseunit");
        checKeyMap.put("baseunit", baseUnitKey);
        String unitKey = billColMap.get("unit");
        checKeyMap.put("unit", unitKey);
        String materialKey = billColMap.get("material");
        checKeyMap.put("material", materialKey);
        checkNull(checKeyMap);
        // 目标单分录字段
        // 基本数量
        BigDecimal baseQty = entry.getBigDecimal(baseQtyKey);
        // 辅助数量
        BigDecimal qty2nd = entry.getBigDecimal(qty2ndKey);
        // 基本单位 单位
        DynamicObject baseUnit = entry.getDynamicObject(baseUnitKey);
        DynamicObject unit = entry.getDynamicObject(unitKey);
        // 物料
        DynamicObject material = entry.getDynamicObject(materialKey);
        // materialId starts as the entry's material and is replaced by each record's materiel
        // value, so the final conversion after the loops uses whichever value was set last.
        Long materialId = (Long) material.getPkValue();
        List<DynamicObject> srcRows = (List<DynamicObject>) entity.getValue("ConvertSource");
        for (DynamicObject row : srcRows) {
            // 源单当前所在分录Id
            long entryId = row.getLong(f2);
            // 获取源单对应所有分录Id
            List<Object> srcEntryIds = srcEntryIdMap.get(entryId);
            // srcEntryIds holds the source entry itself plus its upstream entries, so reserve
            // records on any of them are used; getSrcEntryIdMap guarantees a list for every
            // collected id.
            for (Object srcEntryId : srcEntryIds) {
                // 源单当前分录对应的预留记录集合
                List<RecordSpiltModel> spiltModelList = spiltModels.get(srcEntryId);
                // Upstream entries with no reserve records are skipped.
                if (spiltModelList == null) {
                    continue;
                }
                for (RecordSpiltModel spiltModel : spiltModelList) {
                    // A record already used up by this target entry or an earlier one is skipped.
                    if (spiltModel.getBaseQty().compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    Map<String, Object> params = spiltModel.getParams();
                    // 克隆目标单，保留当前信息
                    DynamicObject add = (DynamicObject) OrmUtils.clone(entry,true,true);
                    entrys.add(add);
                    addBalFields(add, params, balColMap, billColMap);
                    // 当前标准拆分
                    BigDecimal reBaseQty = spiltModel.getBaseQty();
                    BigDecimal reQty2nd = spiltModel.getQty2nd();
                    // 最小标准拆分量
                    BigDecimal subBaseQty = baseQty.min(reBaseQty);
                    // 物料
                    materialId = (Long) params.get("materiel");
                    // Worked example: entry base 10, records 4 then 8. First record: min gives 4,
                    // the clone gets base 4, the record is left with 0, 6 remains, and the loop
                    // continues. Second record: min(6,8)=6, the clone gets base 6 and the record
                    // keeps 2. Since 6 > 6 is false, this is the last split. Clone 6 differs from
                    // the entry's stored 10, so the original entry is removed, leaving entries of
                    // 4 and 6.
                    add.set(baseQtyKey, subBaseQty);
                    // 当前拆分后剩余标准拆分量
                    spiltModel.setBaseQty(reBaseQty.subtract(subBaseQty));
                    // 当前分录剩余标准数量大于本次拆分量，记当次拆分后继续拆分
                    if (baseQty.compareTo(subBaseQty) > 0) {
                        // 当前分录剩余标准拆分量
                        baseQty = baseQty.subtract(subBaseQty);
                        // 当前分录剩余辅数量
                        qty2nd = qty2nd.subtract(reQty2nd).max(BigDecimal.ZERO);
                        // 当前预留辅数量全部拆分
                        BigDecimal subQty = convRate.getSrcQty(subBaseQty,
                                (Long) params.get("materiel"),
                                (Long) params.get("unit"),
                                (Long) baseUnit.getPkValue());
                        // Here the record's whole base was taken, so the clone gets the record's
                        // full secondary quantity, and the record's qty and qty2nd are zeroed.
                        add.set(qtyKey, subQty);
                        add.set(qty2ndKey, reQty2nd);
                        // 当前分录剩余辅数量
                        entry.set(qty2ndKey, qty2nd);
                        // 拆分后剩余 0 ，已经没有可拆分额量
                        spiltModel.setQty2nd(BigDecimal.ZERO);
                        spiltModel.setQty(BigDecimal.ZERO);
                        // 计算在当前分录下继续拆分
                        continue;
                    }
                    // 计算当前标准拆分量对应的数量
                    // 目标单原始分录标准拆分量小于等于当前标准拆分量,以下为最后一次拆分
                    BigDecimal subQty = convRate.getSrcQty(subBaseQty,
                            (Long) params.get("materiel"),
                            (Long) params.get("unit"),
                            (Long) baseUnit.getPkValue());
                    // This is the last split for the entry: its remaining base is at most the
                    // record's, so the clone gets that base and no more than the remaining
                    // secondary quantity.
                    add.set(qtyKey, subQty);
                    add.set(qty2ndKey, reQty2nd.min(qty2nd));
                    // 目标单添加分录和当前分录标准数量一致，即实际没有拆分
                    if (add.getBigDecimal(baseQtyKey).compareTo(entry.getBigDecimal(baseQtyKey)) == 0) {
                        // 删除新增分录，保留当前分录字段采用
                        entrys.remove(add);
                        // The entry's base field still holds its original value, because it is
                        // written only after the loops, so equality means the first record covered
                        // the whole entry. The entry itself is kept and takes the supply fields
                        // instead of the clone. Example: entry 5 with record 8 gives a clone of 5,
                        // equal to 5, and the record keeps 3.
                        addBalFields(entry, params, balColMap, billColMap);
                        // 当前分录的数量以预留数量为准
                        entry.set(qtyKey, subQty);
                        entry.set(qty2ndKey, reQty2nd.min(qty2nd));
                    } else {
                        // 拆分出的分录已覆盖剩余数量，删除原始分录
                        entrys.remove(entry);
                    }
                    // 处理最后一条拆分完之后，剩余量留给后续分录拆分
                    // 辅数量可拆分量
                    spiltModel.setQty2nd(reQty2nd.subtract(qty2nd).max(BigDecimal.ZERO));
                    // Whatever base, qty and secondary quantity the record keeps stays available
                    // to the next target entry; max with zero keeps them from going negative.
                    spiltModel.setQty(spiltModel.getQty().subtract(subQty).max(BigDecimal.ZERO));
                    // 处理最后一条后结束，不能继续处理该分录，否则会多处理
                    return;
                }
            }
        }
        // This point is reached only when records ran out before the entry's base was covered, or
        // when there were none. The entry keeps the uncovered base, so entry 10 with one record of
        // 4 keeps 6, and its unit quantity is reconverted with its own unit.
        entry.set(baseQtyKey, baseQty);
        BigDecimal srcQty = convRate.getSrcQty(baseQty,
                materialId,
                (Long) unit.getPkValue(),
                (Long) baseUnit.getPkValue());
        entry.set(qtyKey, srcQty);
    }

    /**
     * Throws a business exception naming the logical key of any target field that has no mapping
     * in the release bill configuration.
     */
    private void checkNull(Map<String, String> keys) {
        for (Map.Entry<String,String> entry : keys.entrySet()) {
            if (StringUtils.isEmpty(entry.getValue())){
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "请检查目标单据的预留映射配置（预留释放模型）：%1$s没有配置。",
                        "ReserveSplitBotpPlugin_0", "mpscmm-mscommon-reserve"),
                        entry.getKey()
                        ));
            }
        }
    }

    /**
     * Copies each supply value from a record's params into the entry field reached through the two
     * short-key maps, and skips keys that resolve to no property. Flex fields get a new flex
     * instance holding the id, and base data fields get a new object carrying only the id. The
     * material field is instead looked up.
     */
    private void addBalFields(DynamicObject entry,
                              Map<String, Object> params,
                              Map<String, String> balColMap,
                              Map<String, String> billColMap) {

        EntryType entryEntity = (EntryType) entry.getDataEntityType();
        for (Map.Entry<String, String> col : balColMap.entrySet()) {
            String balKey = col.getKey();
            String billKey = col.getValue();

            Object val = params.get(balKey);
            String findKey = billColMap.get(billKey);
            IDataEntityProperty prop = entryEntity.findProperty(findKey);

            if (prop == null) {
                continue;
            }

            if (prop instanceof FlexProp) {
                DynamicObject flex = (DynamicObject) ((FlexProp) prop).
                        getComplexType().createInstance();
                flex.set("id", val);
                val = flex;
            } else if (prop instanceof BasedataProp) {
                     // Material values are master ids: the material is loaded from cache by master
                     // id under the base data filter of the record's org, and the raw value is set
                     // if none is found.
                     if ("material".equals(findKey)) {
                        String baseEntityId =
                                ((BasedataProp) prop).getBaseEntityId();
                        // 按供应组织与物料主档ID查询物料
                        long orgId = Long.parseLong(params.get("org").toString());
                        QFilter qFilter = new QFilter("masterid.id", "=", Long.parseLong(val.toString()));
                        qFilter.and(BaseDataServiceHelper.getBaseDataFilter(baseEntityId, orgId));
                        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(
                                baseEntityId,
                                new QFilter[]{ qFilter });
                        if (material != null) {
                            val = material;
                        }
                } else {
                    DynamicObject obj = BusinessDataServiceHelper
                            .newDynamicObject(((BasedataProp) prop).getBaseEntityId());
                    obj.set("id", val);
                    val = obj;
                }
            }
            entry.set(findKey, val);
        }
    }

    /**
     * Returns false for the Long 0 or an empty string and true for anything else; a null argument
     * throws NullPointerException.
     */
    private boolean objectUtil(Object val) {
        if (val.equals(0L)) {
            return false;
        }
        if (val.equals("")) {
            return false;
        }
        return true;
    }

    /**
     * 源单分录ID对应的全部上游分录ID（含自身）
     *
     * @param tgtMainType
     * @param entryKey
     * @param entryIds
     */
    private Map<Object, List<Object>> getSrcEntryIdMap(String tgtMainType, String entryKey,
                                                       List<Long> entryIds) {
        // 全部分录
        Map<Object, List<Object>> srcEntryIdMap = ReserveHelper.getBotpUpPath4EntryId(tgtMainType,
                entryKey, entryIds.toArray(new Long[entryIds.size()]));
        // 当前分录是源单的，全部分录可能为空
        for (Long entryId : entryIds) {
            // Adding the id to its own list means entrySlipt never gets null for a collected id
            // and also searches records placed on that entry itself.
            List<Object> srcEntryIds = srcEntryIdMap.get(entryId);
            if (srcEntryIds == null) {
                srcEntryIds = new ArrayList<>(16);
                srcEntryIdMap.put(entryId, srcEntryIds);
            }
            srcEntryIds.add(entryId);
        }
        return srcEntryIdMap;
    }

    /**
     * 将预留记录按源单分录Id分组
     */
    private Map<Long, List<RecordSpiltModel>> getSpiltModels(DataSet recordDatas,
                                                     Map<String, String> balColMap) {
        // Iterating consumes recordDatas; each list keeps the data set's row order, which is the
        // order in which entrySlipt consumes the records.
        Map<Long, List<RecordSpiltModel>> spiltModelMap = new HashMap<>(16);
        // 预留 字段
        Set<String> balKeys = balColMap.keySet();
        // 按分录分组
        while (recordDatas.hasNext()) {
            Row row = recordDatas.next();
            Long entryId = row.getLong("billentry_id");
            RecordSpiltModel spiltModel = getRecordSpiltModel(row, balKeys);
            List<RecordSpiltModel> spiltModelList = spiltModelMap.get(entryId);
            if (spiltModelList == null) {
                spiltModelList = new ArrayList<>(16);
                spiltModelMap.put(entryId, spiltModelList);
            }
            spiltModelList.add(spiltModel);
        }
        return spiltModelMap;
    }

    /**
     * Builds one splittable record: its quantities become mutable counters, and every supply key
     * plus bal_id is copied into params for addBalFields and entrySlipt.
     */
    private RecordSpiltModel getRecordSpiltModel(Row row, Set<String> balKeys) {
        RecordSpiltModel spiltModel = new RecordSpiltModel();
        // 数量
        spiltModel.setBaseQty(row.getBigDecimal("base_qty"));
        spiltModel.setQty(row.getBigDecimal("qty"));
        spiltModel.setQty2nd(row.getBigDecimal("qty2nd"));
        Map<String, Object> params = spiltModel.getParams();
        for (String balKey : balKeys) {
            params.put(balKey, row.get(balKey));
        }
        params.put("bal_id", row.get("bal_id"));
        return spiltModel;
    }

    private DataSet getSupDataSet(DataSet recordDatas, Map<String, String> balColMap) {
        // 查询所有供应
        DataSet copy = recordDatas.copy();
        // 按供应单据分组供应Id
        Map<String, Set<Long>> supIdMap = new HashMap<>(16);
        while (copy.hasNext()) {
            Row row = copy.next();
            String supFormId = row.getString("bal_obj");
            // Records with bal_id 0 are grouped under msmod_reserveaggre by aggregateid; all
            // others are grouped by bal_id under the form named in bal_obj.
            if (row.getLong("bal_id") == 0) {
                supFormId = "msmod_reserveaggre";
                Set<Long> supIds = supIdMap.computeIfAbsent(supFormId, k -> new HashSet<>(16));
                supIds.add(row.getLong("aggregateid"));
                continue;
            }
            Set<Long> supIds = supIdMap.computeIfAbsent(supFormId, k -> new HashSet<>(16));
            supIds.add(row.getLong("bal_id"));
        }

        // 查询供应单据对应的映射
        Map<String, ColsMap> colMaps = ColsMapHelper.findBillColMaps(supIdMap.keySet(),
                "msmod_std_inv_field");
        // Only forms that have a mapping appear in colMaps; forms without one are not queried, and
        // their records drop out in the inner join.
        if (colMaps.isEmpty()) {
            log.info("供应方单据无可用的映射配置");
            return null;
        }

        Algo algo = Algo.create(algoKey);
        // One ORM input per supply form; each selects id, the same set of aliases and
        // source_bal_obj.
        OrmInput[] ormInPuts = new OrmInput[colMaps.size()];
        int i = 0;
        for (Map.Entry<String, ColsMap> colEntry : colMaps.entrySet()) {
            ColsMap colsMap = colEntry.getValue();
            String formId = colEntry.getKey();
            // 构建供应select返回字段
            String colAsSel = colAsSelect(formId, new HashSet<>(balColMap.keySet()),
                    colsMap.getBalColMap());
            Set<Long> supIds = supIdMap.get(formId);
            ormInPuts[i] = new OrmInput(algoKey, formId, colAsSel,
                    new QFilter("id", "in", supIds).toArray());
            RowMeta rowMeta = ormInPuts[i].getRowMeta();
            // 设置字段类型
            rowMeta.getField("source_bal_obj").setDataType(DataType.StringType);
            i++;
        }
        return algo.createDataSet((Input[]) ormInPuts);
    }

    /**
     * sql字段映射
     * @param formId
     * @param selKeySet 需要查询的虚拟字段
     * @param balColMap 当前单据对应的映射字段
     */
    private String colAsSelect(String formId, Set<String> selKeySet,
                               Map<String, String> balColMap) {
        // 默认补充计量单位
        selKeySet.add("baseunit");
        // Adds the unit keys to the caller's set; getSupDataSet passes a fresh copy for each form,
        // so the keys of the shared map stay unchanged.
        selKeySet.add("unit");
        selKeySet.add("unit2nd");

        StringBuilder sb = new StringBuilder();
        // Example result for form F: "id ,fieldOfF AS qty,…,'F' AS source_bal_obj", where each
        // alias is a logical key mapped to F's own field.
        sb.append("id ");

        for (String key : selKeySet) {
            String val = balColMap.get(key);
            // Every requested key must be mapped on the supply form, otherwise the whole
            // conversion fails with that key in the message.
            if (StringUtils.isBlank(val)) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "请检查预留供应对象的预留映射配置（预留供应模型）：%1$s没有配置。",
                        "DefaultDataReader_0", "mpscmm-mscommon-reserve"),
                        key
                        ));
            }
            sb.append(',');
            sb.append(val).append(" AS ").append(key);
        }

        sb.append(',');
        sb.append("'");
        sb.append(formId).append("'")
                .append(" AS ").append("source_bal_obj");


        return sb.toString();
    }

    /**
     * Shortens dotted names. A key with two segments keeps the second, so entry.qty becomes qty. A
     * value with two or three segments keeps the second, so entry.material.masterid becomes
     * material. Other lengths pass through unchanged, and if two keys shorten to the same name,
     * the one iterated later wins.
     */
    private Map<String, String> getSubColsMap(Map<String, String> colsMap) {
        Map<String, String> subColsMap = new HashMap<>(colsMap.size());
        for (Map.Entry<String, String> entryCols : colsMap.entrySet()) {
            String tarKey = entryCols.getKey();
            String srcKey = entryCols.getValue();
            String[] tarSpilt = tarKey.split("\\.");
            String[] srcSpilt = srcKey.split("\\.");
            if (tarSpilt.length == 2) {
                tarKey = tarSpilt[1];
            }
            if (srcSpilt.length == 2 || srcSpilt.length == 3) {
                srcKey = srcSpilt[1];
            }
            subColsMap.put(tarKey,srcKey);
        }
        return  subColsMap;
    }

}
