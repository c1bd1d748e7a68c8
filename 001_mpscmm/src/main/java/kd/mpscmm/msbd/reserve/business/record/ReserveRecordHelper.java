/*
 * Builds reserve record objects from reserve results, and queries or deletes stored records. The
 * fields of the record entity are split once by prefix into demand fields (r_), supply fields (s_)
 * and the rest, and kept in static lists that each entry point fills on first use. A typical run
 * gathers supply rows with getSupInfoMap and reserve periods with getInventoryExpireMap, then
 * passes both maps to fromEntryResult for each entry result, which returns new objects that are
 * not yet saved. Demand values come from the request bill through a column mapping; supply values
 * come from the queried rows or from the result's own inventory info.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveCommonHelper;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.StdInvResult;
import kd.mpscmm.msbd.reserve.common.util.DateUtils;

/**
 * 预留记录（msmod_reserve_record）的查询、删除及由预留结果生成预留记录
 */
public class ReserveRecordHelper {

    private static final String RECORD = "msmod_reserve_record";

    /**
     * The s_ field names, with the prefix removed, are looked up as keys of a supply form's column
     * mapping to this model.
     */
    private static final String STD_INV = "msmod_std_inv_field";

    /**
     * The r_ field names, with the prefix removed, are looked up in the request form's mapping to
     * this model.
     */
    private static final String STD_REQUEST = "msmod_std_request_bill";

    /** 预留记录的非 r_/s_ 字段 */
    private static List<String> recordFields;

    /** 需方信息字段 r_* */
    private static List<String> billModelFields;

    /** 供方信息字段 s_* */
    private static List<String> balModelFields;

    private ReserveRecordHelper() {
    }

    /**
     * 初始化预留记录的需方(r_)、供方(s_)及记录字段
     */
    public static synchronized void initSelectInfo() {
        // Each key starting with r_ goes to the demand list and each key starting with s_ goes to
        // the supply list, with the prefix kept; callers strip the two characters later with
        // substring(2).
        Map<String, IDataEntityProperty> allFieldMap = MetadataServiceHelper.getDataEntityType(RECORD).getAllFields();
        List<String> fields = new ArrayList<>(32);
        List<String> billFields = new ArrayList<>(32);
        List<String> balFields = new ArrayList<>(32);
        for (String key : allFieldMap.keySet()) {
            if (key.startsWith("r_")) {
                billFields.add(key);
            } else if (key.startsWith("s_")) {
                balFields.add(key);
            } else {
                fields.add(key);
            }
        }
        // The lists are built locally and assigned only once they are complete; calling this again
        // replaces them with a fresh read of the metadata.
        recordFields = fields;
        billModelFields = billFields;
        balModelFields = balFields;
    }

    private static void ensureSelectInfo() {
        if (recordFields == null) {
            initSelectInfo();
        }
    }

    /**
     * 查询预留记录（平铺行：基础资料字段取其主键，bal_obj/bill_obj 为实体编码，reserve_scheme 为方案id）
     */
    public static DynamicObjectCollection queryReserveRecordList(QFilter filter) {
        ensureSelectInfo();
        // Only the unprefixed record fields plus id are selected, so these rows carry no r_ or s_
        // values; a null filter queries without conditions.
        Set<String> selects = new HashSet<>(recordFields);
        selects.add("id");
        return QueryServiceHelper.query(RECORD, String.join(",", selects),
                filter == null ? new QFilter[0] : filter.toArray());
    }

    /**
     * 删除预留记录
     */
    public static void removeReserveRecord(List<DynamicObject> reserveRecordList) {
        if (reserveRecordList == null || reserveRecordList.isEmpty()) {
            return;
        }
        // All records are deleted by id in one call.
        List<Object> ids = new ArrayList<>(reserveRecordList.size());
        for (DynamicObject record : reserveRecordList) {
            ids.add(record.get("id"));
        }
        DeleteServiceHelper.delete(RECORD, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 供方信息：按供应对象查询预留结果涉及的供应行，取标准库存字段（别名为标准字段），key 为供应分录id（无分录为单据id）
     */
    public static Map<Object, DynamicObject> getSupInfoMap(List<StdInvResult> stdInvResults) {
        ensureSelectInfo();
        Map<Object, DynamicObject> supInfoMap = new HashMap<>(16);
        Map<String, Set<Object>> balIdMap = new HashMap<>(8);
        // Results whose info has no supply form, or no non-zero id, are skipped; ids are grouped
        // per supply form so each form is queried only once.
        for (StdInvResult stdInvResult : stdInvResults) {
            Map<String, Object> invInfo = stdInvResult.getInvInfo();
            if (invInfo == null) {
                continue;
            }
            Object balObj = invInfo.get("source_bal_obj");
            Object balId = invInfo.get("id");
            if (balObj == null || isZero(balId)) {
                continue;
            }
            balIdMap.computeIfAbsent(balObj.toString(), k -> new HashSet<>(16)).add(balId);
        }
        for (Map.Entry<String, Set<Object>> entry : balIdMap.entrySet()) {
            // A supply form with no column mapping to the standard inventory model adds no rows.
            ColsMap colsMap = ColsMapHelper.findBillColMap(entry.getKey(), STD_INV);
            if (colsMap == null) {
                continue;
            }
            Map<String, String> balColMap = colsMap.getBalColMap();
            List<String> selects = new ArrayList<>(balModelFields.size() + 2);
            for (String balField : balModelFields) {
                String field = balField.substring(2);
                String billField = balColMap.get(field);
                // Unmapped names, the id columns handled below and mapped expressions that contain
                // + or - are left out. Each kept column is selected under its standard name, so
                // rows from every supply form can be read by the same names.
                if (billField == null || billField.isEmpty() || "billentry".equals(field) || "entryid".equals(field)
                        || "id".equals(field) || billField.contains("+") || billField.contains("-")) {
                    continue;
                }
                selects.add(billField + " as " + field);
            }
            String materiel = balColMap.get("materiel");
            String billEntry = balColMap.get("billentry");
            // When the material is mapped through a dotted path and an entry key is mapped,
            // entryid is that entry's id, giving one row per entry; otherwise the header id is
            // used, giving one row per bill.
            if (materiel != null && materiel.contains(".") && billEntry != null) {
                selects.add(billEntry + ".id as entryid");
            } else {
                selects.add("id as entryid");
            }
            selects.add("id");
            DynamicObjectCollection rows = QueryServiceHelper.query(entry.getKey(), String.join(",", selects),
                    new QFilter[]{new QFilter("id", "in", entry.getValue())});
            for (DynamicObject row : rows) {
                // Rows are keyed by entryid, the same key createRecords looks up from each
                // result's entryid; a later row with the same key replaces the earlier one.
                supInfoMap.put(row.get("entryid"), row);
            }
        }
        return supInfoMap;
    }

    /**
     * 物料预留期（天）：启用预留期参数（RESERVE002）时取物料库存信息的预留期，key 为物料id
     *
     * @param orgFilterMap 组织 -> 物料库存信息的基础资料过滤，可为空
     */
    public static Map<Long, Integer> getInventoryExpireMap(List<StdInvResult> stdInvResults, Map<Long, QFilter> orgFilterMap) {
        Map<Long, Integer> expireMap = new HashMap<>(16);
        // Returns an empty map when there are no results or RESERVE002 is off, so no record gets
        // an expiry date in that case.
        if (stdInvResults == null || stdInvResults.isEmpty() || !ReserveCommonHelper.getScmParam("RESERVE002")) {
            return expireMap;
        }
        Map<Long, Set<Long>> orgMaterialMap = new HashMap<>(8);
        for (StdInvResult stdInvResult : stdInvResults) {
            Map<String, Object> invInfo = stdInvResult.getInvInfo();
            if (invInfo == null) {
                continue;
            }
            Long materialId = toLong(invInfo.get("materiel"));
            if (materialId == null || materialId == 0L) {
                continue;
            }
            Long orgId = toLong(invInfo.get("org"));
            // Materials are grouped per organization so each organization needs one query; a
            // missing organization becomes 0.
            orgMaterialMap.computeIfAbsent(orgId == null ? 0L : orgId, k -> new HashSet<>(16)).add(materialId);
        }
        for (Map.Entry<Long, Set<Long>> entry : orgMaterialMap.entrySet()) {
            Long orgId = entry.getKey();
            List<QFilter> filters = new ArrayList<>(3);
            filters.add(new QFilter("masterid", "in", entry.getValue()));
            filters.add(new QFilter("enable", "=", "1"));
            // Organization 0 is queried without a base-data scope. For any other organization the
            // scope filter is taken from orgFilterMap, or built and stored there, so a caller that
            // reuses the map skips the lookup on later calls.
            if (orgId != 0L) {
                QFilter orgFilter = orgFilterMap == null ? null : orgFilterMap.get(orgId);
                if (orgFilter == null) {
                    orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", orgId);
                    if (orgFilterMap != null) {
                        orgFilterMap.put(orgId, orgFilter);
                    }
                }
                if (orgFilter != null) {
                    filters.add(orgFilter);
                }
            }
            DynamicObjectCollection infos = QueryServiceHelper.query("bd_materialinventoryinfo",
                    "masterid,reservationperiod", filters.toArray(new QFilter[0]));
            for (DynamicObject info : infos) {
                int period = info.getInt("reservationperiod");
                // Only positive periods are kept; if a material has several enabled rows, the last
                // one read wins.
                if (period > 0) {
                    expireMap.put(info.getLong("masterid"), period);
                }
            }
        }
        return expireMap;
    }

    /**
     * 由分录预留结果生成预留记录
     *
     * @param isAggScheme 是否总量预留方案
     */
    public static List<DynamicObject> fromEntryResult(EntryReserveResult entryRes, ReserveContext context,
                                                      Map<Object, DynamicObject> supInfoMap,
                                                      Map<Long, Integer> expireMap, boolean isAggScheme) {
        List<DynamicObject> records = new LinkedList<>();
        // A null result, or a result with a null list, gives an empty list.
        if (entryRes == null || entryRes.getStdInvResultList() == null) {
            return records;
        }
        // The aggregate path passes no supply rows, so its s_ fields come only from each result's
        // inventory info.
        if (isAggScheme) {
            createAggregateReserveRecord(entryRes, context, records, entryRes.getStdInvResultList(), expireMap);
        } else {
            createDetailReserveRecord(entryRes, context, records, entryRes.getStdInvResultList(), supInfoMap, expireMap);
        }
        return records;
    }

    /**
     * 总量预留记录：供方信息取汇总维度（预留结果中的汇总值）
     */
    public static void createAggregateReserveRecord(EntryReserveResult entryRes, ReserveContext context,
                                                    List<DynamicObject> out, List<StdInvResult> stdInvList,
                                                    Map<Long, Integer> expireMap) {
        createRecords(entryRes, context, out, stdInvList, Collections.emptyMap(), expireMap);
    }

    /**
     * 明细预留记录：供方信息取供应单据（余额）行
     */
    public static void createDetailReserveRecord(EntryReserveResult entryRes, ReserveContext context,
                                                 List<DynamicObject> out, List<StdInvResult> stdInvList,
                                                 Map<Object, DynamicObject> supInfoMap, Map<Long, Integer> expireMap) {
        // A null supply map is treated as empty, and this path then fills s_ fields the same way
        // the aggregate path does.
        createRecords(entryRes, context, out, stdInvList, supInfoMap == null ? Collections.emptyMap() : supInfoMap,
                expireMap);
    }

    private static void createRecords(EntryReserveResult entryRes, ReserveContext context, List<DynamicObject> out,
                                      List<StdInvResult> stdInvList, Map<Object, DynamicObject> supInfoMap,
                                      Map<Long, Integer> expireMap) {
        ensureSelectInfo();
        List<StdInvResult> usable = new ArrayList<>(stdInvList.size());
        for (StdInvResult stdInv : stdInvList) {
            // A result with a null or non-positive base quantity makes no record; for example,
            // results of 5, 0 and -1 yield one record.
            if (stdInv != null && stdInv.getBaseQty() != null && stdInv.getBaseQty().compareTo(BigDecimal.ZERO) > 0) {
                usable.add(stdInv);
            }
        }
        if (usable.isEmpty()) {
            return;
        }
        // Ids are reserved in one batch sized to the usable results, and the counter i hands them
        // out in order, one per record.
        long[] ids = DB.genLongIds("msmod_reserve_record", usable.size());
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject requestBill = context.getRequestBill();
        DynamicObject requestEntry = findRequestEntry(context, entryRes.getEntryId());
        // The request entry, the demand values, the time and the user are fetched once and shared
        // by every record of this entry.
        Map<String, Object> billValues = getBillValues(context, requestBill, requestEntry);
        DynamicObject scheme = context.getScheme();
        int i = 0;
        for (StdInvResult stdInv : usable) {
            Map<String, Object> invInfo = stdInv.getInvInfo() == null ? Collections.emptyMap() : stdInv.getInvInfo();
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
            record.set("id", ids[i++]);
            record.set("bill_obj", context.getRequestFormId());
            record.set("bill_no", context.getBillNo());
            record.set("bill_id", context.getRequestBillId());
            record.set("billentry_id", entryRes.getEntryId());
            record.set("billentry_seq", entryRes.getSeq());
            record.set("entry_name", context.getEntryName());
            record.set("bal_obj", invInfo.get("source_bal_obj"));
            // Ids that are missing or cannot be parsed are stored as 0 through nvlLong.
            record.set("bal_id", nvlLong(invInfo.get("id")));
            record.set("bal_entryid", nvlLong(invInfo.get("entryid")));
            record.set("aggregateid", nvlLong(invInfo.get("aggid")));
            record.set("base_qty", stdInv.getBaseQty());
            record.set("qty", stdInv.getQty() == null ? BigDecimal.ZERO : stdInv.getQty());
            record.set("qty2nd", stdInv.getQty2nd() == null ? BigDecimal.ZERO : stdInv.getQty2nd());
            record.set("reserve_scheme", scheme == null ? 0L : scheme.getPkValue());
            record.set("ispredict", stdInv.isPredict());
            record.set("isweak", Boolean.FALSE);
            record.set("reserveprctype", context.getReserveType());
            // Reserve object fields are set only when the result has an object type; otherwise the
            // new object keeps its defaults.
            if (entryRes.getReserveObjTypeId() != null) {
                record.set("reserveobjtype", entryRes.getReserveObjTypeId());
                record.set("reserveobj", entryRes.getReserveObj());
            }
            record.set("creater", userId);
            record.set("create_date", now);
            Long materialId = toLong(invInfo.get("materiel"));
            // Expiry is the creation time plus the material's period; for example, a 7-day period
            // expires 7 days after now. Materials with no period get no expiry date.
            Integer days = materialId == null || expireMap == null ? null : expireMap.get(materialId);
            if (days != null && days > 0) {
                record.set("expiredate", DateUtils.addDay(now, days));
            }
            // Demand values are copied onto every record under their r_ keys, so they cannot
            // overwrite the fields set above.
            for (Map.Entry<String, Object> value : billValues.entrySet()) {
                record.set(value.getKey(), value.getValue());
            }
            DynamicObject supInfo = supInfoMap.get(invInfo.get("entryid"));
            for (String balField : balModelFields) {
                String field = balField.substring(2);
                Object value = null;
                // A queried supply row wins whenever it has the field, even when its value is
                // null. In that case the inventory info is not tried, and nothing is written.
                if (supInfo != null && supInfo.getDataEntityType().getProperties().containsKey(field)) {
                    value = supInfo.get(field);
                } else if (invInfo.containsKey(field)) {
                    value = invInfo.get(field);
                }
                if (value != null) {
                    record.set(balField, value);
                }
            }
            out.add(record);
        }
    }

    /**
     * 需方信息 r_*：按需求单据映射（msmod_std_request_bill）取单据头/分录的值
     */
    private static Map<String, Object> getBillValues(ReserveContext context, DynamicObject requestBill,
                                                     DynamicObject requestEntry) {
        Map<String, Object> values = new HashMap<>(16);
        if (requestBill == null) {
            return values;
        }
        Map<String, String> colMap = null;
        // A request bill of the standard request form itself needs no mapping. Any other form must
        // have a mapping to that form, or no demand values are set.
        if (!STD_REQUEST.equals(context.getRequestFormId())) {
            ColsMap colsMap = ColsMapHelper.findBillColMap(context.getRequestFormId(), STD_REQUEST);
            if (colsMap == null) {
                return values;
            }
            colMap = colsMap.getBalColMap();
        }
        for (String billField : billModelFields) {
            String field = billField.substring(2);
            String path;
            if (colMap == null) {
                // Without a mapping, a name found on the header is read from the header, and any
                // other name is assumed to sit under bill_entry.
                path = requestBill.getDataEntityType().getProperties().containsKey(field) ? field : "bill_entry." + field;
            } else {
                path = colMap.get(field);
                if (path == null || path.isEmpty()) {
                    // A mapping may key an entry field as bill_entry. followed by its name, so
                    // that key is tried when the plain name has no path.
                    path = colMap.get("bill_entry." + field);
                }
            }
            // Expression paths containing + are skipped, and null values are not stored.
            if (path == null || path.isEmpty() || path.contains("+")) {
                continue;
            }
            try {
                Object value = ReserveHelper.getProValue(path, requestBill, requestEntry);
                if (value != null) {
                    values.put(billField, value);
                }
            } catch (RuntimeException e) {
                // 映射字段不在单据上时不取值
            }
        }
        return values;
    }

    private static DynamicObject findRequestEntry(ReserveContext context, Object entryId) {
        // Returns null when there is no entry id, when reading the entry list throws, or when no
        // entry matches.
        if (entryId == null) {
            return null;
        }
        DynamicObjectCollection entries;
        try {
            entries = context.getRequestEntryList();
        } catch (RuntimeException e) {
            return null;
        }
        if (entries == null) {
            return null;
        }
        for (DynamicObject entry : entries) {
            Object id = context.getEntryId(entry);
            // Ids are compared as strings, so a Long 42 matches the string "42" and their types
            // need not agree.
            if (id != null && String.valueOf(id).equals(String.valueOf(entryId))) {
                return entry;
            }
        }
        return null;
    }

    private static boolean isZero(Object value) {
        Long id = toLong(value);
        // Null, unparseable and zero ids all count as zero.
        return id == null || id == 0L;
    }

    private static Long nvlLong(Object value) {
        Long id = toLong(value);
        // Uses the same conversion as toLong, with 0 in place of null.
        return id == null ? 0L : id;
    }

    private static Long toLong(Object value) {
        // A base-data object is first reduced to its primary key. After that, numbers are
        // truncated (12.7 gives 12), non-empty strings are parsed, and anything else, such as
        // "abc", gives null.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).isEmpty()) {
            try {
                return Long.valueOf((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
