/*
 * Builds a DataSet of reserve records widened with supply-side and demand-side columns.
 * getReserveRecordInfo first reads the record entity's metadata to sort its fields into plain
 * record columns, s_ prefixed supply columns and r_ prefixed demand columns. It then queries the
 * records, collects bill and balance ids grouped by object type from a copy of the result, and
 * left-joins a supply query on bal_entryid and a demand query on billentry_id. Per-type select
 * strings come from ColsMapHelper field mappings, with configured defaults where a field has no
 * mapping. The field sets and select string are instance fields that each call refills.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;

/**
 *
 * 预留记录dataset帮助类
 *
 */
public class ReserveRecordDataSetHelper {

    /**
     * Filled by buildRecordSelectSql; initSelectInfo must run first so it is set at query time.
     */
    private String recordSelectSql = null;

    /**
     * Alias of the supply entry sequence column; getSelectByCol skips it because getEntrySeqMap
     * supplies its expression.
     */
    private static final String SUP_SEQ = "s_entryseq";

    /**
     * Base record columns known before metadata is read; initSelectInfo adds the entity's other
     * plain fields to recordFieldSet.
     */
    private static final List<String> recordFieldList = Arrays.asList("bill_obj", "bal_obj", "bal_id", "bal_entryid", "bill_no", "bill_id",
            "billentry_id", "reserve_scheme", "create_date", "reserveprctype", "base_qty", "qty", "qty2nd", "billentry_seq");

    /**
     * Never cleared, only added to, so repeated calls on one instance keep earlier fields; as a
     * set it drops duplicates.
     */
    private Set<String> recordFieldSet = new HashSet<>(recordFieldList);

    /**
     * Demand columns; bill_entry is always present because it becomes the join key matched against
     * billentry_id.
     */
    private Set<String> billModelFieldSet = new HashSet<>(Collections.singletonList("bill_entry"));

    /**
     * Supply columns, the s_ prefixed fields of the record entity.
     */
    private Set<String> balModelFieldSet = new HashSet<>(16);

    private static Log logger = LogFactory.getLog(ReserveRecordDataSetHelper.class);

    /**
     * 获取预留记录基本信息（含供需方信息）
     *
     * @param recordFilter 筛选条件
     * @return 预留记录dataset
     */
    public DataSet getReserveRecordInfo(List<QFilter> recordFilter) {

        // Must run before the query: it builds recordSelectSql and the model field sets that the
        // later supply and demand selects use.
        initSelectInfo();

        // The same algo key tags the record, supply and demand queries.
        String algoKey = this.getClass().getName() + ":" + "upgradeReserveRecord";

        DataSet reserveRecord = null;

        logger.info("ReserveRecordNewFiledsUpServiceImpl:\u5f00\u59cb\u67e5\u8be2\u9884\u7559\u8bb0\u5f55\u57fa\u672c\u4fe1\u606f\u3002");
        reserveRecord = QueryServiceHelper.queryDataSet(algoKey,
                "msmod_reserve_record",
                recordSelectSql,
                recordFilter.toArray(new QFilter[recordFilter.size()]),
                null
        );
        logger.info("ReserveRecordNewFiledsUpServiceImpl:\u7ed3\u675f\u67e5\u8be2\u9884\u7559\u8bb0\u5f55\u57fa\u672c\u4fe1\u606f\u3002");
        Map<String, Set<Object>> billIdMap = new HashMap<>(16);
        Map<String, Set<Object>> balIdMap = new HashMap<>(16);

        // A copy is iterated so that reserveRecord itself stays unread for the joins and the
        // caller.
        collectBalIdAndBillId(reserveRecord.copy(), billIdMap, balIdMap);
        // Both maps fill from the same rows, so they are empty only when the query returned
        // nothing, and then the plain query result is returned.
        if (!billIdMap.isEmpty() && !balIdMap.isEmpty()) {
            reserveRecord = getBalAndBillData(algoKey, reserveRecord, billIdMap, balIdMap);
        }
        return reserveRecord;
    }

    private void initSelectInfo() {
        Map<String, IDataEntityProperty> allFieldMap =
                MetadataServiceHelper.getDataEntityType("msmod_reserve_record").getAllFields();
        // The model sets are recreated on each call, while recordFieldSet is not.
        billModelFieldSet = new HashSet<>(Collections.singletonList("bill_entry"));
        balModelFieldSet = new HashSet<>(16);
        for (String key : allFieldMap.keySet()) {
            // The prefix decides the destination: r_materiel goes to the demand set, s_materiel to
            // the supply set, and a field such as bill_no to the record columns.
            if (key.startsWith("r_")) {
                billModelFieldSet.add(key);
            } else if (key.startsWith("s_")) {
                balModelFieldSet.add(key);
            } else {
                // reserveid is left out because the select already adds id under that alias.
                if (!"reserveid".equals(key)) {
                    recordFieldSet.add(key);
                }
            }
        }
        buildRecordSelectSql();
    }

    private void buildRecordSelectSql() {
        StringBuilder sb = new StringBuilder();
        for (String field : recordFieldSet) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(field);
        }
        // Example: fields bill_no and qty give bill_no,qty,id as reserveid; the column order
        // follows HashSet iteration and is not fixed.
        recordSelectSql = sb.append(",id as reserveid").toString();
    }

    /**
     * Groups ids by object type: two rows with the same bill_obj and bill ids 1 and 2 put one key
     * with the set {1, 2} in billIdMap; sets drop repeated ids.
     */
    private void collectBalIdAndBillId(DataSet copy, Map<String, Set<Object>> billIdMap, Map<String, Set<Object>> balIdMap) {
        while (copy.hasNext()) {
            Row next = copy.next();
            String billNum = next.getString("bill_obj");
            String balNum = next.getString("bal_obj");

            Set<Object> billIds = billIdMap.get(billNum);
            Set<Object> balIds = balIdMap.get(balNum);
            if (billIds == null) {
                billIds = new HashSet<>(16);
                billIdMap.put(billNum, billIds);
            }
            if (balIds == null) {
                balIds = new HashSet<>(16);
                balIdMap.put(balNum, balIds);
            }
            billIds.add(next.get("bill_id"));
            balIds.add(next.get("bal_id"));
        }
    }

    /**
     * Joins supply data first and demand data second; if the demand query returns null, the result
     * carries only the supply columns.
     */
    private DataSet getBalAndBillData(String algoKey,
                                      DataSet reserveRecord,
                                      Map<String, Set<Object>> billIdMap,
                                      Map<String, Set<Object>> balIdMap) {
        // Supply selects are built against the msmod_std_inv_field model with the balance
        // defaults.
        Map<String, String> balSelectMap = getSupBillSelectSqlMap(balIdMap.keySet(), balModelFieldSet, ReserveHelper.getBalDefaultMap(),
                "msmod_std_inv_field");

        DataSet balData = ReserveHelper.queryObjData(algoKey, balIdMap, balSelectMap);
        logger.info("ReserveRecordNewFiledsUpServiceImpl:\u6784\u9020\u4f9b\u65b9\u4fe1\u606fdataset\u3002");
        // The LEFT join keeps every reserve record; records with no matching supply entryid get
        // null supply columns.
        reserveRecord = reserveRecord.join(balData, JoinType.LEFT)
                .on("bal_entryid", "entryid")
                .select(reserveRecord.getRowMeta().getFieldNames(), balData.getRowMeta().getFieldNames())
                .finish();
        logger.info("ReserveRecordNewFiledsUpServiceImpl:\u7ed3\u675f\u6784\u9020\u4f9b\u65b9\u4fe1\u606f\u3002");
        // 查询需方信息
        Map<String, String> billSelectMap = getBillSelectSqlMap(billIdMap.keySet(), billModelFieldSet, ReserveHelper.getBillDefaultMap(),
                "msmod_std_request_bill");

        DataSet billData = ReserveHelper.queryObjData(algoKey, billIdMap, billSelectMap);
        if (billData == null) {
            return reserveRecord;
        }
        logger.info("ReserveRecordNewFiledsUpServiceImpl:\u5f00\u59cb\u6784\u9020\u9700\u65b9\u4fe1\u606f\u3002");
        // Demand rows match on their bill_entry column, which getSelectByCol builds as the entry
        // path plus .id.
        reserveRecord = reserveRecord.join(billData, JoinType.LEFT)
                .on("billentry_id", "bill_entry")
                .select(reserveRecord.getRowMeta().getFieldNames(), billData.getRowMeta().getFieldNames())
                .finish();
        logger.info("ReserveRecordNewFiledsUpServiceImpl:\u7ed3\u675f\u6784\u9020\u9700\u65b9\u4fe1\u606f\u3002");
        return reserveRecord;
    }

    /**
     * 获取供方查询字段Map
     *
     * @param billObjs
     * @param modelFields
     * @param fieldDefaultMap
     * @param modelFormId
     * @return key:业务对象，value：selectSql
     */
    @SuppressWarnings("Duplicates")
    private Map<String, String> getSupBillSelectSqlMap(Set<String> billObjs,
                                                       Set<String> modelFields,
                                                       Map<String, Object> fieldDefaultMap,
                                                       String modelFormId) {
        // 供方查询字段 key：业务对象，value：colmaps
        Map<String, ColsMap> billColMaps 
                = ColsMapHelper.findBillColMaps(billObjs, modelFormId);
        // Entry sequence and entry id expressions per supply object type, appended to each select
        // below.
        Map<String, String> sqlKeyMap = getEntrySeqMap(billObjs, billColMaps);

        Map<String, String> billSelectSqlMap = getBillSelectSqlMap(billObjs, modelFields, fieldDefaultMap, modelFormId);
        // 剔除为空value的业务对象
        Iterator it = billSelectSqlMap.values().iterator();
        while (it.hasNext()) {
            if (it.next() == null) {
                it.remove();
            }
        }
        // 判断key是否存在，存在的话，取出并组装到selectSql上
        for (Map.Entry<String, String> entrySql : billSelectSqlMap.entrySet()) {
            if (entrySql.getValue() != null) {
                String key = entrySql.getKey();
                StringBuilder sqlSb = new StringBuilder(entrySql.getValue());
                if (sqlKeyMap != null) {
                    // Each select gains the entry columns; for a type not flagged in
                    // getIsPredictMap, x as s_materiel becomes x as s_materiel,0 AS s_entryseq,id
                    // AS entryid.
                    sqlSb.append(',').append(sqlKeyMap.get(key));
                    entrySql.setValue(sqlSb.toString());
                }
            }
        }
        return billSelectSqlMap;
    }

    /**
     * s_entryseq：满足条件时取配置物料字段所在分录的序号，否则为0
     *
     * @param billObjs     billobjs
     * @param billColMaps 供方字段
     * @return s_entryseq值，物料字段未配置时序号取0
     */
    private Map<String, String> getEntrySeqMap(Set<String> billObjs, Map<String, ColsMap> billColMaps) {
        Map<String, String> sqlKeyMap = new HashMap<>(billColMaps.size());
        Map<String, Boolean> isPredictMap = ReserveHelper.getIsPredictMap(billObjs);
        for (Map.Entry<String, ColsMap> entry : billColMaps.entrySet()) {
            String formId = entry.getKey();
            ColsMap colsMap = entry.getValue();
            Map<String, String> balColMap = colsMap.getBalColMap();
            String materiel = balColMap.get("materiel");
            if (materiel == null) {
                materiel = "";
            }
            // Split on a literal dot: entry.material gives two parts, meaning the material field
            // sits on an entry, while a header field or the empty default gives one part.
            String[] materielArray = materiel.split("\\.");
            Boolean isPredict = isPredictMap.get(formId);
            // isPredict is a Boolean, so the null check sends a type missing from the map to the
            // else branch instead of failing on unboxing.
            if (isPredict != null && isPredict) {
                String entryKey = balColMap.get("billentry");
                StringBuilder sb = new StringBuilder();
                // With billentry set to entry and materiel set to entry.material this yields
                // entry.seq AS s_entryseq,entry.id AS entryid.
                if (entryKey != null && materielArray.length > 1) {
                    sb.append(entryKey).append('.').append("seq")
                            .append(" AS ").append(SUP_SEQ).append(',').append(entryKey)
                            .append('.').append("id").append(" AS ")
                            .append("entryid");
                } else {
                    // Without an entry key or an entry-level material, both aliases are the
                    // constant 0.
                    sb.append(0).append(" AS ").append(SUP_SEQ).append(',')
                            .append(0).append(" AS ").append("entryid");
                }
                sqlKeyMap.put(formId, sb.toString());
            } else {
                // 序号取0，分录ID取单据ID
                StringBuilder sb = new StringBuilder();
                // The header id doubles as entryid here, so the supply join matches bal_entryid
                // against the bill id.
                sb.append(0).append(" AS ").append(SUP_SEQ);
                sb.append(',').append("id").append(" AS ").append("entryid");
                sqlKeyMap.put(formId, sb.toString());
            }
        }
        return sqlKeyMap;
    }

    /**
     * 获取查询字段Map
     *
     * @param billObjs
     * @param modelFields
     * @param fieldDefaultMap
     * @param modelFormId
     * @return key:业务对象，value：selectSql
     */
    private Map<String, String> getBillSelectSqlMap(Set<String> billObjs, Set<String> modelFields,
                                                    Map<String, Object> fieldDefaultMap, String modelFormId) {
        Map<String, String> billSelectSqlMap = new HashMap<>(16);
        // 查询字段映射
        Map<String, ColsMap> billColMaps = ColsMapHelper.findBillColMaps(billObjs, modelFormId);
        // Only types present in the returned mapping get a select string.
        for (Map.Entry<String, ColsMap> entry : billColMaps.entrySet()) {
            String formId = entry.getKey();
            ColsMap colsMap = entry.getValue();
            Map<String, String> balColMap = colsMap.getBalColMap();
            String select = getSelectByCol(balColMap, modelFields, fieldDefaultMap);
            billSelectSqlMap.put(formId, select);
        }
        return billSelectSqlMap;
    }

    /**
     * 根据字段关系组装select字符串
     *
     * @param colMap
     * @param modelFields
     * @param fieldDefaultMap
     * @return select字符串
     */
    private String getSelectByCol(Map<String, String> colMap, Set<String> modelFields,
                                  Map<String, Object> fieldDefaultMap) {
        StringBuilder sb = new StringBuilder();
        for (String modelField : modelFields) {
            // This column's expression comes from getEntrySeqMap, so it is not built here.
            if (SUP_SEQ.equals(modelField)) {
                continue;
            }
            String field = modelField;
            // Stripping the prefix maps both s_materiel and r_materiel to the mapping key
            // materiel; bill_entry has no prefix and is looked up as is.
            if (modelField.startsWith("r_")
                    || modelField.startsWith("s_")) {
                // field = s_materiel or r_materiel,find colmap key is materiel,so need substring
                field = modelField.substring(2);
            }
            String billField = colMap.get(field);
            // Blank covers both a missing key and an empty value; the fallback then tries the same
            // key under bill_entry, e.g. bill_entry.materiel.
            if (StringUtils.isBlank(billField)) {
                // 取不到时按分录字段查找
                billField = colMap.get("bill_entry." + field);
            }
            // The separator is written before each column after the first, so there is no leading
            // or trailing comma.
            if (sb.length() > 0) {
                sb.append(" , ");
            }
            // With no mapping, the configured default is selected under the model field's name; if
            // no default is configured either, StringBuilder writes the text null.
            if (StringUtils.isNotBlank(billField)) {
                // bill_entry maps to an entry, so its id is selected to serve as the demand join
                // key.
                if ("bill_entry".equals(modelField)) {
                    billField = billField + "." + "id";
                }
                sb.append(billField).append(" as ").append(modelField);
            } else {
                // 取映射中的指定默认值
                sb.append(fieldDefaultMap.get(field)).append(" as ").append(modelField);
            }
        }
        // Example: model fields bill_entry and r_qty with mappings bill_entry to entry and qty to
        // entry.qty give entry.id as bill_entry , entry.qty as r_qty, in set iteration order.
        return sb.toString();
    }
}
