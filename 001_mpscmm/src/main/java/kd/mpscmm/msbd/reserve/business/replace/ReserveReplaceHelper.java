/*
 * Moves reservation quantities between reserve records, inventory balances and reserve aggregates
 * when supply changes. dealReserveReplace and reserveReplaceRollBack read the pending out/in rows
 * of the replace-op table for a bill, then either create new reserve records plus trans rows or
 * restore the earlier quantities, and delete those op rows. unReserveRecordReplace builds, without
 * running, the SQL that reverses or restores transfers stored in the trans table when a supply
 * bill is deleted. replacePredictRecord turns predicted reservations into real ones on the inbound
 * inventory. Quantity changes are collected per primary key in arrays {base qty, qty, qty2nd, id}
 * through addQty and run in chunks by executeBatchRecordSql; log calls are made after the data
 * changes.
 */
package kd.mpscmm.msbd.reserve.business.replace;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.business.ReserveServiceCfgFilterHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.helper.ReserveOpLogHelper;
import kd.mpscmm.msbd.reserve.business.record.BalanceHelper;

/**
 * 预留变更转换辅助：计划预留转实际预留、库存预留转移（替换操作表 msmod_reservereplace_op 的提交/回滚）、
 * 删除供应时预留转回（替换表 msmod_reservetrans）及相关的 SQL 参数组装。
 */
public class ReserveReplaceHelper {

    /**
     * Every reserve-record, aggregate and trans SQL in this class runs on this route; inventory
     * lock SQL uses the balance table's own route or a route passed in, and falls back to this
     * one.
     */
    private static final DBRoute SCM_ROUTE = new DBRoute("scm");

    private static final String RECORD = "msmod_reserve_record";

    private static final String REPLACE_OP = "msmod_reservereplace_op";

    private static final String RESERVE_TRANS = "msmod_reservetrans";

    private static final String AGGREGATE = "msmod_reserveaggre";

    /**
     * The parameter order is base qty, qty, qty2nd, fid, which is the layout of the arrays built
     * by addQty and buildQtyParam, so those arrays can be bound directly.
     */
    private static final String AGG_LOCK_ADD_SQL = "update t_msmod_reserveaggregate_a set flockbaseqty =flockbaseqty+?, flockqty =flockqty+?,flockqty2nd =flockqty2nd+? where fid=?";

    private static final String AGG_LOCK_SUB_SQL = "update t_msmod_reserveaggregate_a set flockbaseqty =flockbaseqty-?, flockqty =flockqty-?,flockqty2nd =flockqty2nd-? where fid=?";

    /**
     * Same parameter layout as the aggregate lock SQL, applied to the reserve record quantities
     * instead of the locked quantities.
     */
    private static final String RECORD_ADD_SQL = "update t_msmod_reserverecord set f_base_qty = f_base_qty + ?,f_qty = f_qty + ?,f_qty2nd = f_qty2nd + ? where fid = ?";

    private static final String RECORD_SUB_SQL = "update t_msmod_reserverecord set f_base_qty = f_base_qty - ?,f_qty = f_qty - ?,f_qty2nd = f_qty2nd - ? where fid = ?";

    /**
     * Parallel to STD_QTY_FIELDS: index i is the standard lock field for the standard quantity
     * field at the same index, and getUpdateLockQtySql walks both arrays together.
     */
    private static final String[] STD_LOCK_FIELDS = {"reserve_base_qty", "reserve_qty", "reserve_qty2nd"};

    private static final String[] STD_QTY_FIELDS = {"baseqty", "qty", "qty2nd"};

    private ReserveReplaceHelper() {
    }

    /**
     * 按预留服务配置（服务、单据、操作及过滤条件）取实际需要处理的单据ID
     */
    public static Set<Object> getReserveReplaceRealIdSet(String serviceName, String billName, Set<Object> billIdSet, String opName) {
        // The set is mutable and is returned empty on null or empty input without consulting the
        // service configuration.
        Set<Object> realIdSet = new HashSet<>(16);
        if (billIdSet == null || billIdSet.isEmpty()) {
            return realIdSet;
        }
        Long[] ids = new Long[billIdSet.size()];
        int i = 0;
        for (Object id : billIdSet) {
            // Numbers are narrowed with longValue and anything else is parsed from its text, so an
            // Integer 5 becomes 5L and the string "123" becomes 123L; non-numeric text throws
            // NumberFormatException.
            ids[i++] = id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString());
        }
        realIdSet.addAll(ReserveServiceCfgFilterHelper.canReserveBillIds(serviceName, ids, billName, opName));
        return realIdSet;
    }

    /**
     * 批量执行 SQL，参数按主键汇总在 paramsMap 中
     */
    public static void executeBatchRecordSql(Map<Long, Object[]> paramsMap, String sql, DBRoute route) {
        // Only the map values are bound; keying the map by primary key guarantees each row appears
        // in at most one parameter array.
        if (paramsMap == null || paramsMap.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(1024);
        for (Object[] param : paramsMap.values()) {
            // The size check runs before the add, so each batch holds at most 1000 rows: 2500
            // entries run as batches of 1000, 1000 and 500. The final call always has at least one
            // row because the map was non-empty.
            if (params.size() >= 1000) {
                DB.executeBatch(route, sql, BalanceHelper.sortSqlParamList(params));
                params = new ArrayList<>(1024);
            }
            params.add(param);
        }
        DB.executeBatch(route, sql, BalanceHelper.sortSqlParamList(params));
    }

    /**
     * 明细库存对应的预留汇总ID（按总量预留维度匹配）
     *
     * @param balName 库存（余额）实体
     * @param invIds 库存ID
     * @param aggFilters 预留汇总的附加过滤条件，可为空
     * @return 库存ID -> 汇总ID，未启用总量预留时为空
     */
    public static Map<Long, Long> getAggInvMap(String balName, List<Long> invIds, QFilter[] aggFilters) {
        Map<Long, Long> aggInvMap = new HashMap<>(16);
        // Nothing is matched when the balance is itself the aggregate entity or when aggregate
        // reservation is off, so callers then store aggregate id 0.
        if (invIds == null || invIds.isEmpty() || AGGREGATE.equals(balName) || !ReserveAggregateHelper.isAggregate()) {
            return aggInvMap;
        }
        List<String> aggFields = ReserveAggregateHelper.getAggregateField();
        ColsMap balColsMap = ColsMapHelper.findBillColMap(balName, "msmod_std_inv_field");
        ColsMap aggColsMap = ColsMapHelper.findBillColMap(AGGREGATE, "msmod_std_inv_field");
        if (balColsMap == null || aggColsMap == null || aggFields.isEmpty()) {
            return aggInvMap;
        }
        Map<String, String> balColMap = balColsMap.getBalColMap();
        Map<String, String> aggColMap = aggColsMap.getBalColMap();
        StringBuilder invSelect = new StringBuilder("id");
        StringBuilder aggSelect = new StringBuilder("id");
        List<String> fields = new ArrayList<>(aggFields.size());
        // Only dimensions mapped on both the balance and the aggregate are compared; each column
        // is aliased to the standard field name so dimKey reads the same names from both result
        // sets.
        for (String field : aggFields) {
            if (balColMap.get(field) == null || aggColMap.get(field) == null) {
                continue;
            }
            fields.add(field);
            invSelect.append(',').append(balColMap.get(field)).append(" as ").append(field);
            aggSelect.append(',').append(aggColMap.get(field)).append(" as ").append(field);
        }
        if (fields.isEmpty()) {
            return aggInvMap;
        }
        DynamicObjectCollection invRows = QueryServiceHelper.query(balName, invSelect.toString(),
                new QFilter[]{new QFilter("id", "in", invIds)});
        List<QFilter> filters = new ArrayList<>(4);
        // Aggregates are restricted to those built for this balance entity before the optional
        // extra filters are added.
        filters.add(new QFilter("barobj", "=", balName));
        if (aggFilters != null) {
            filters.addAll(Arrays.asList(aggFilters));
        }
        DynamicObjectCollection aggRows = QueryServiceHelper.query(AGGREGATE, aggSelect.toString(),
                filters.toArray(new QFilter[0]));
        Map<String, Long> aggKeyMap = new HashMap<>(aggRows.size());
        // If two aggregates produce the same key, the one read later overwrites the earlier one.
        for (DynamicObject agg : aggRows) {
            aggKeyMap.put(dimKey(agg, fields), agg.getLong("id"));
        }
        // Inventories whose dimension key has no aggregate are left out of the result rather than
        // mapped to 0.
        for (DynamicObject inv : invRows) {
            Long aggId = aggKeyMap.get(dimKey(inv, fields));
            if (aggId != null) {
                aggInvMap.put(inv.getLong("id"), aggId);
            }
        }
        return aggInvMap;
    }

    /**
     * Joins the field values with '|': references become their primary key, decimals drop trailing
     * zeros so 1.50 and 1.5 match, and null becomes empty, so material 100 with a null lot gives
     * "100||".
     */
    private static String dimKey(DynamicObject row, List<String> fields) {
        StringBuilder key = new StringBuilder();
        for (String field : fields) {
            Object value = row.get(field);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (value instanceof BigDecimal) {
                value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
            }
            key.append(value == null ? "" : value.toString()).append('|');
        }
        return key.toString();
    }

    /**
     * 锁定数量更新 SQL：库存表（含分表）按映射的锁定字段加减，参数顺序：基本数量[,数量][,辅助数量],fid
     *
     * @param balTable 库存表名
     * @param balName 库存实体
     * @param balColMap 标准库存字段映射
     * @param tbLockFieldList 输出：参与更新的锁定字段（库存列名）
     * @param op "+" 或 "-"
     */
    public static String getUpdateLockQtySql(String balTable, String balName, Map<String, String> balColMap,
                                             List<String> tbLockFieldList, String op) {
        // Collects one "col = col op ?" clause per lock field and appends each column alias to
        // tbLockFieldList, whose size callers then use to size the parameter array.
        MainEntityType balType = MetadataServiceHelper.getDataEntityType(balName);
        String tableGroup = null;
        StringBuilder sets = new StringBuilder();
        for (int i = 0; i < STD_LOCK_FIELDS.length; i++) {
            // Qty and qty2nd lock fields are skipped when the balance does not map the matching
            // quantity field; the base field is always attempted.
            if (i > 0 && balColMap.get(STD_QTY_FIELDS[i]) == null) {
                continue;
            }
            String lockField = balColMap.get(STD_LOCK_FIELDS[i]);
            IDataEntityProperty property = lockField == null ? null : balType.findProperty(lockField);
            // A base lock field with no mapped property falls back to the column flockbaseqty; a
            // missing qty or qty2nd lock property simply drops that clause.
            if (property == null) {
                if (i == 0) {
                    lockField = "flockbaseqty";
                } else {
                    continue;
                }
            } else {
                lockField = property.getAlias();
                // The table group of the first resolved lock property picks the physical
                // sub-table, e.g. balance table t_x with group "a" gives "update t_x_a ...". With
                // no resolved property the base table is used unsuffixed.
                if (tableGroup == null) {
                    tableGroup = property.getTableGroup();
                }
            }
            if (sets.length() > 0) {
                sets.append(',');
            }
            sets.append(lockField).append(" = ").append(lockField).append(' ').append(op).append(" ?");
            tbLockFieldList.add(lockField);
        }
        StringBuilder sql = new StringBuilder("update ").append(balTable);
        if (tableGroup != null && !tableGroup.isEmpty()) {
            sql.append('_').append(tableGroup);
        }
        sql.append(" set ").append(sets).append(" where fid = ?");
        return sql.toString();
    }

    /**
     * 预留记录/汇总数量更新参数：基本数量、数量、辅助数量、主键
     */
    public static Object[] buildQtyParam(BigDecimal baseQty, BigDecimal qty, BigDecimal qty2nd, long id) {
        // Null quantities become zero so the SQL arithmetic never sees null; the id goes last to
        // bind the where clause.
        return new Object[]{nvl(baseQty), nvl(qty), nvl(qty2nd), id};
    }

    /**
     * 库存锁定数量更新参数，与 getUpdateLockQtySql 的锁定字段对应
     */
    public static Object[] buildOutLockStockParam(Map<String, String> balColMap, int lockFieldSize, BigDecimal baseQty,
                                                  BigDecimal qty, BigDecimal qty2nd, long balId) {
        // One slot per lock clause plus the trailing fid. Base qty always fills the first slot,
        // qty and qty2nd only when mapped, and unfilled clause slots get zero. Example:
        // lockFieldSize 2 with qty mapped gives {base, qty, id}.
        Object[] param = new Object[lockFieldSize + 1];
        int j = 0;
        if (j < lockFieldSize) {
            param[j++] = nvl(baseQty);
        }
        if (j < lockFieldSize && balColMap.get("qty") != null) {
            param[j++] = nvl(qty);
        }
        if (j < lockFieldSize && balColMap.get("qty2nd") != null) {
            param[j++] = nvl(qty2nd);
        }
        while (j < lockFieldSize) {
            param[j++] = BigDecimal.ZERO;
        }
        param[j] = balId;
        return param;
    }

    /**
     * 构建用于记录预留日志的预留记录（不保存）
     *
     * @param entityNumber 引起转移的单据
     * @param row 预留记录行（id）
     * @param entryId 单据行ID
     * @param balName 结存对象，汇总时为 msmod_reserveaggre
     * @param balId 结存ID（汇总时为汇总ID）
     */
    public static DynamicObject buildRecord4Log(String entityNumber, Row row, long entryId,
                                                ReserveReplaceBalRecordModel model, BigDecimal baseQty, BigDecimal qty,
                                                BigDecimal qty2nd, String balName, long balId) {
        // The record is built in memory for logging only and is never saved here.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
        record.set("id", row.getLong("id"));
        record.set("bill_obj", entityNumber);
        record.set("bill_id", model.getBillId() == null ? 0L : model.getBillId());
        record.set("bill_no", model.getBillNo());
        record.set("billentry_id", entryId);
        record.set("billentry_seq", model.getBillEntrySeq() == null ? 0 : model.getBillEntrySeq().intValue());
        record.set("bal_obj", balName);
        // An aggregate-level reservation has no inventory id, so the balance id goes into
        // aggregateid and bal_id is 0; for inventory balances it is the reverse.
        if (AGGREGATE.equals(balName)) {
            record.set("bal_id", 0L);
            record.set("aggregateid", balId);
        } else {
            record.set("bal_id", balId);
            record.set("aggregateid", 0L);
        }
        record.set("base_qty", nvl(baseQty));
        record.set("qty", nvl(qty));
        record.set("qty2nd", nvl(qty2nd));
        return record;
    }

    /**
     * 替换操作表查询字段
     */
    public static String getOpSelectCols() {
        // Both dealReserveReplace and reserveReplaceRollBack query the replace-op table with this
        // column list, so any column they read must appear here.
        return "id,billobj,billid,entryid,billno,billentryseq,opstatus,balancename,baltablename,outorinflag,recordid,"
                + "invid,aggregateid,baseqty,qty,qty2nd,totalbaseqty,material,baseunit,unit,create_date";
    }

    /**
     * 转回回滚后记录预留日志
     *
     * @param bfObjMap 原预留记录ID -> 替换表行
     * @param reserveIdsMap 转换后预留记录ID -> 原预留记录ID
     * @param recordCol 预留记录（转换后或原记录）
     * @param opType backafter：转换后记录恢复数量；backbefore：原记录扣回转出数量
     */
    public static void createLogForAfterReplace(Map<Long, DynamicObject> bfObjMap, Map<Long, Long> reserveIdsMap,
                                                DynamicObjectCollection recordCol, String opType) {
        if (recordCol == null || recordCol.isEmpty()) {
            return;
        }
        // With backafter the record id is a converted record and is looked up through
        // reserveIdsMap to its original id before reading bfObjMap; with backbefore the record id
        // is itself the key.
        boolean isAfter = "backafter".equals(opType);
        List<DynamicObject> logRecords = new ArrayList<>(recordCol.size());
        for (DynamicObject record : recordCol) {
            long recordId = record.getLong("id");
            DynamicObject trans = isAfter ? bfObjMap.get(reserveIdsMap.get(recordId)) : bfObjMap.get(recordId);
            // Records with no matching trans row produce no log line.
            if (trans == null) {
                continue;
            }
            DynamicObject logRecord = copyRecord(record);
            if (isAfter) {
                // Converted records log the replaced quantity as a positive change.
                logRecord.set("base_qty", nvl(trans.getBigDecimal("replacebaseqty")));
                logRecord.set("qty", nvl(trans.getBigDecimal("replaceqty")));
                logRecord.set("qty2nd", nvl(trans.getBigDecimal("replaceqty2nd")));
            } else {
                // Original records log the transferred-out quantity negated, e.g. outbaseqty 5 is
                // logged as base_qty -5.
                logRecord.set("base_qty", nvl(trans.getBigDecimal("outbaseqty")).negate());
                logRecord.set("qty", nvl(trans.getBigDecimal("outqty")).negate());
                logRecord.set("qty2nd", nvl(trans.getBigDecimal("outqty2nd")).negate());
            }
            logRecords.add(logRecord);
        }
        if (!logRecords.isEmpty()) {
            // The op type is put into the thread cache before the log call, which runs only when
            // at least one log line was built.
            ThreadCache.put("ReserveOpType", opType);
            ReserveOpLogHelper.createNewLogByRecord(logRecords, false);
        }
    }

    /**
     * Copies only the identity fields that exist on the source row's type, reducing references to
     * primary keys; quantities are left for the caller to set.
     */
    private static DynamicObject copyRecord(DynamicObject row) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
        String[] keys = {"id", "bill_obj", "bill_id", "bill_no", "billentry_id", "billentry_seq", "bal_obj", "bal_id",
                "aggregateid"};
        for (String key : keys) {
            if (row.getDataEntityType().getProperties().containsKey(key)) {
                Object value = row.get(key);
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                }
                record.set(key, value);
            }
        }
        return record;
    }

    /**
     * 删除（反审核）供应单据时，把转移到该单据的预留转回原预留记录（计划状态，提交时删除转换后的记录）。
     *
     * @param billIds 单据ID
     * @param entityNumber 单据实体
     * @param dbRoute 库存表路由
     * @param isRollBack true：恢复计划状态的转回（与转回方向相反）
     * @return 待执行的 SQL：{路由, SQL, 主键 -> 参数}
     */
    public static List<Object[]> unReserveRecordReplace(Set<Object> billIds, String entityNumber, DBRoute dbRoute,
                                                        boolean isRollBack) {
        // Returns one entry per statement as {route, SQL, map of primary key to parameters}, in
        // this order: converted records, original records, inventory locks of converted then
        // original records per table, aggregate locks of converted then original records, trans
        // rows. Each map has the shape executeBatchRecordSql takes, and maps may be empty.
        List<Object[]> result = new ArrayList<>(8);
        if (billIds == null || billIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("billid", "in", billIds).and("transbill", "=", entityNumber);
        // A normal call only picks trans rows not yet marked deleted; a rollback only picks rows
        // marked "1", so repeating either direction does not count a row twice.
        filter = isRollBack ? filter.and("deletestatus", "=", "1") : filter.and("deletestatus", "!=", "1");
        DynamicObjectCollection transCol = QueryServiceHelper.query(RESERVE_TRANS,
                "id,bfrecordid,afrecordid,baltablename,replacebaseqty,replaceqty,replaceqty2nd,outbaseqty,outqty,outqty2nd",
                new QFilter[]{filter});
        if (transCol.isEmpty()) {
            return result;
        }
        // Converted and original record ids are loaded in one query and looked up from recordMap
        // below.
        Set<Long> recordIds = new HashSet<>(transCol.size() * 2);
        for (DynamicObject trans : transCol) {
            recordIds.add(trans.getLong("afrecordid"));
            recordIds.add(trans.getLong("bfrecordid"));
        }
        DynamicObjectCollection records = QueryServiceHelper.query(RECORD, "id,bal_obj,bal_id,aggregateid,ispredict",
                new QFilter[]{new QFilter("id", "in", recordIds)});
        Map<Long, DynamicObject> recordMap = new HashMap<>(records.size());
        for (DynamicObject record : records) {
            recordMap.put(record.getLong("id"), record);
        }
        // 转回：转换后记录扣减（计划删除），原记录恢复；回滚时方向相反
        String afSign = isRollBack ? "+" : "-";
        String bfSign = isRollBack ? "-" : "+";
        String afStatus = isRollBack ? "0" : "1";
        Map<Long, Object[]> afRecordParams = new LinkedHashMap<>(16);
        Map<Long, Object[]> bfRecordParams = new LinkedHashMap<>(16);
        Map<String, Map<Long, Object[]>> afInvParams = new LinkedHashMap<>(4);
        Map<String, Map<Long, Object[]>> bfInvParams = new LinkedHashMap<>(4);
        Map<Long, Object[]> afAggParams = new LinkedHashMap<>(16);
        Map<Long, Object[]> bfAggParams = new LinkedHashMap<>(16);
        Map<Long, Object[]> transParams = new LinkedHashMap<>(16);
        boolean aggInit = ReserveAggregateHelper.isAggregateInit();
        for (DynamicObject trans : transCol) {
            DynamicObject afRecord = recordMap.get(trans.getLong("afrecordid"));
            String tableName = trans.getString("baltablename");
            // Trans rows without a converted record or a table name are skipped entirely, so their
            // original record is not restored and the trans row is not marked either.
            if (afRecord == null || tableName == null || tableName.isEmpty()) {
                continue;
            }
            transParams.put(trans.getLong("id"), new Object[]{trans.getLong("id")});
            BigDecimal[] replaceQty = {nvl(trans.getBigDecimal("replacebaseqty")), nvl(trans.getBigDecimal("replaceqty")),
                    nvl(trans.getBigDecimal("replaceqty2nd"))};
            addQty(afRecordParams, afRecord.getLong("id"), replaceQty);
            addLock(afRecord, tableName, replaceQty, afInvParams, afAggParams, aggInit);
            DynamicObject bfRecord = recordMap.get(trans.getLong("bfrecordid"));
            if (bfRecord != null) {
                BigDecimal[] outQty = {nvl(trans.getBigDecimal("outbaseqty")), nvl(trans.getBigDecimal("outqty")),
                        nvl(trans.getBigDecimal("outqty2nd"))};
                addQty(bfRecordParams, bfRecord.getLong("id"), outQty);
                // Original records that are predictions hold no inventory lock, so only their
                // quantity is restored.
                if (!bfRecord.getBoolean("ispredict")) {
                    String bfBalObj = bfRecord.getString("bal_obj");
                    // The original record's lock table comes from the alias of its own balance
                    // entity; with no balance entity it falls back to the trans row's table.
                    String bfTableName = bfBalObj == null || bfBalObj.isEmpty() ? tableName
                            : MetadataServiceHelper.getDataEntityType(bfBalObj).getAlias();
                    addLock(bfRecord, bfTableName, outQty, bfInvParams, bfAggParams, aggInit);
                }
            }
        }
        // Only the sign and the constant status "0"/"1" are concatenated into the SQL; the
        // quantities and id are bound. Parameters come from addQty as {base, qty, qty2nd, id}.
        result.add(new Object[]{SCM_ROUTE, "update t_msmod_reserverecord set fdeletestatus = '" + afStatus
                + "',f_base_qty = f_base_qty " + afSign + " ?,f_qty = f_qty " + afSign + " ?,f_qty2nd = f_qty2nd "
                + afSign + " ? where fid = ?", afRecordParams});
        result.add(new Object[]{SCM_ROUTE, "-".equals(bfSign) ? RECORD_SUB_SQL : RECORD_ADD_SQL, bfRecordParams});
        for (Map.Entry<String, Map<Long, Object[]>> entry : afInvParams.entrySet()) {
            result.add(new Object[]{dbRoute, lockSql(entry.getKey(), afSign), entry.getValue()});
        }
        for (Map.Entry<String, Map<Long, Object[]>> entry : bfInvParams.entrySet()) {
            result.add(new Object[]{dbRoute, lockSql(entry.getKey(), bfSign), entry.getValue()});
        }
        result.add(new Object[]{SCM_ROUTE, "-".equals(afSign) ? AGG_LOCK_SUB_SQL : AGG_LOCK_ADD_SQL, afAggParams});
        result.add(new Object[]{SCM_ROUTE, "-".equals(bfSign) ? AGG_LOCK_SUB_SQL : AGG_LOCK_ADD_SQL, bfAggParams});
        result.add(new Object[]{SCM_ROUTE, "update t_msmod_reservetrans set fdeletestatus = '" + afStatus
                + "' where fid = ?", transParams});
        return result;
    }

    /**
     * Locks are updated on the table's "_a" sub-table with fixed lock columns, in the same
     * parameter order as the aggregate lock SQL.
     */
    private static String lockSql(String tableName, String sign) {
        return "update " + tableName + "_a set flockbaseqty = flockbaseqty " + sign + " ?, flockqty = flockqty " + sign
                + " ?,flockqty2nd = flockqty2nd " + sign + " ? where fid = ?";
    }

    /**
     * A record with bal_id 0 is an aggregate-level reservation and only changes the aggregate
     * lock. An inventory-level record changes the inventory lock unless its table is the aggregate
     * table, and also changes its aggregate lock when aggregates are initialised and the record
     * has one.
     */
    private static void addLock(DynamicObject record, String tableName, BigDecimal[] qty,
                                Map<String, Map<Long, Object[]>> invParams, Map<Long, Object[]> aggParams, boolean aggInit) {
        long balId = record.getLong("bal_id");
        long aggId = record.getLong("aggregateid");
        if (balId == 0L) {
            if (aggId != 0L) {
                addQty(aggParams, aggId, qty);
            }
            return;
        }
        if (!tableName.startsWith("t_msmod_reserveaggregate")) {
            addQty(invParams.computeIfAbsent(tableName, k -> new LinkedHashMap<>(16)), balId, qty);
        }
        if (aggInit && aggId != 0L) {
            addQty(aggParams, aggId, qty);
        }
    }

    /**
     * Sums quantities per id so each id yields a single SQL row: calls for id 9 with base 3 then 4
     * leave {7, ..., 9}. A new array is stored on first use, so the caller's array is never
     * modified later; index 3 holds the id for the where clause.
     */
    private static void addQty(Map<Long, Object[]> params, long id, BigDecimal[] qty) {
        Object[] param = params.get(id);
        if (param == null) {
            params.put(id, new Object[]{qty[0], qty[1], qty[2], id});
        } else {
            param[0] = ((BigDecimal) param[0]).add(qty[0]);
            param[1] = ((BigDecimal) param[1]).add(qty[1]);
            param[2] = ((BigDecimal) param[2]).add(qty[2]);
        }
    }

    /**
     * 提交库存预留转移：把出库释放的预留数量转为入库库存上的新预留记录，释放入库多锁定的数量，
     * 保存替换表并删除操作表数据
     *
     * @param billName 单据实体
     * @param realIdSet 单据ID
     */
    public static void dealReserveReplace(String billName, Set<Object> realIdSet) {
        // Nothing happens, including no op deletion, for empty input or when the bill has no op
        // rows.
        if (realIdSet == null || realIdSet.isEmpty()) {
            return;
        }
        QFilter opFilter = new QFilter("billobj", "=", billName).and("billid", "in", realIdSet);
        DynamicObjectCollection ops = QueryServiceHelper.query(REPLACE_OP, getOpSelectCols(), new QFilter[]{opFilter});
        if (ops.isEmpty()) {
            return;
        }
        List<DynamicObject> inOps = new ArrayList<>(16);
        List<DynamicObject> outOps = new ArrayList<>(16);
        for (DynamicObject op : ops) {
            // Only rows flagged exactly "in" or "out" take part; other flags are ignored but still
            // deleted at the end.
            if ("in".equals(op.getString("outorinflag"))) {
                inOps.add(op);
            } else if ("out".equals(op.getString("outorinflag"))) {
                outOps.add(op);
            }
        }
        // 入库剩余可转移数量
        Map<Long, BigDecimal[]> inRemainMap = new HashMap<>(inOps.size());
        for (DynamicObject inOp : inOps) {
            inRemainMap.put(inOp.getLong("id"), new BigDecimal[]{nvl(inOp.getBigDecimal("baseqty")),
                    nvl(inOp.getBigDecimal("qty")), nvl(inOp.getBigDecimal("qty2nd"))});
        }
        Set<Long> oldRecordIds = new HashSet<>(outOps.size());
        for (DynamicObject outOp : outOps) {
            oldRecordIds.add(outOp.getLong("recordid"));
        }
        Map<Long, DynamicObject> oldRecordMap = new HashMap<>(oldRecordIds.size());
        if (!oldRecordIds.isEmpty()) {
            MainEntityType recordType = MetadataServiceHelper.getDataEntityType(RECORD);
            // Full records are loaded, not just queried, because each transfer clones the original
            // record into the new one.
            for (DynamicObject oldRecord : BusinessDataServiceHelper.load(oldRecordIds.toArray(), recordType)) {
                oldRecordMap.put((Long) oldRecord.getPkValue(), oldRecord);
            }
        }
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        List<DynamicObject> newRecords = new ArrayList<>(outOps.size());
        List<DynamicObject> transList = new ArrayList<>(outOps.size());
        // An out row whose original record was not found moves nothing.
        for (DynamicObject outOp : outOps) {
            DynamicObject oldRecord = oldRecordMap.get(outOp.getLong("recordid"));
            BigDecimal[] outQty = {nvl(outOp.getBigDecimal("baseqty")), nvl(outOp.getBigDecimal("qty")),
                    nvl(outOp.getBigDecimal("qty2nd"))};
            // Each pass moves min(out base, in remaining base), which drives one of the two to
            // zero, and findInOp skips exhausted in rows, so the loop ends. Example: out base 10
            // and qty 20 against in remaining 4 moves {4, 8, ...}, leaving out 6 and in 0.
            while (oldRecord != null && outQty[0].compareTo(BigDecimal.ZERO) > 0) {
                DynamicObject inOp = findInOp(outOp, inOps, inRemainMap);
                if (inOp == null) {
                    break;
                }
                BigDecimal[] remain = inRemainMap.get(inOp.getLong("id"));
                BigDecimal[] moveQty = splitQty(outQty, remain[0]);
                for (int i = 0; i < 3; i++) {
                    // Clamping to zero absorbs rounding left by the proportional split of qty and
                    // qty2nd.
                    remain[i] = remain[i].subtract(moveQty[i]).max(BigDecimal.ZERO);
                    outQty[i] = outQty[i].subtract(moveQty[i]).max(BigDecimal.ZERO);
                }
                // The new record's id is generated now so the trans row below can refer to it
                // before either is saved. The original record's own quantities are not changed in
                // this method.
                DynamicObject newRecord = (DynamicObject) OrmUtils.clone(oldRecord, true, true);
                long newId = DB.genLongIds(RECORD, 1)[0];
                newRecord.set("id", newId);
                String balName = inOp.getString("balancename");
                long invId = inOp.getLong("invid");
                newRecord.set("bal_obj", balName);
                // For aggregate balances the op row's invid is the aggregate id; otherwise the
                // inventory's aggregate is looked up, one query per new record.
                if (AGGREGATE.equals(balName)) {
                    newRecord.set("bal_id", 0L);
                    newRecord.set("bal_entryid", 0L);
                    newRecord.set("aggregateid", invId);
                } else {
                    newRecord.set("bal_id", invId);
                    newRecord.set("bal_entryid", invId);
                    Long aggId = getAggInvMap(balName, Arrays.asList(invId), null).get(invId);
                    newRecord.set("aggregateid", aggId == null ? 0L : aggId);
                }
                newRecord.set("base_qty", moveQty[0]);
                newRecord.set("qty", moveQty[1]);
                newRecord.set("qty2nd", moveQty[2]);
                newRecord.set("ispredict", Boolean.FALSE);
                newRecord.set("reserveprctype", "3");
                newRecord.set("create_date", now);
                newRecords.add(newRecord);

                DynamicObject trans = BusinessDataServiceHelper.newDynamicObject(RESERVE_TRANS);
                trans.set("transbill", billName);
                trans.set("transtype", "replace");
                trans.set("bfrecordid", oldRecord.getPkValue());
                trans.set("afrecordid", newId);
                trans.set("billid", inOp.getLong("billid"));
                trans.set("billentryid", inOp.getLong("entryid"));
                trans.set("billno", inOp.getString("billno"));
                trans.set("billentryseq", inOp.getLong("billentryseq"));
                trans.set("invid", invId);
                trans.set("baltablename", inOp.getString("baltablename"));
                trans.set("intotalbaseqty", nvl(inOp.getBigDecimal("totalbaseqty")));
                trans.set("outtotalbaseqty", nvl(outOp.getBigDecimal("totalbaseqty")));
                trans.set("replacebaseqty", moveQty[0]);
                trans.set("replaceqty", moveQty[1]);
                trans.set("replaceqty2nd", moveQty[2]);
                // Out and replace quantities are equal here; unReserveRecordReplace later
                // subtracts the replace quantity from the new record and adds the out quantity
                // back to the original.
                trans.set("outbaseqty", moveQty[0]);
                trans.set("outqty", moveQty[1]);
                trans.set("outqty2nd", moveQty[2]);
                trans.set("deletestatus", "0");
                trans.set("creater", userId);
                trans.set("createdate", now);
                transList.add(trans);
            }
        }
        // Records are saved and logged before the trans rows that point to them are saved.
        if (!newRecords.isEmpty()) {
            SaveServiceHelper.save(newRecords.toArray(new DynamicObject[0]));
            ReserveOpLogHelper.createNewLogByRecord(newRecords, false);
            SaveServiceHelper.save(transList.toArray(new DynamicObject[0]));
        }
        // 入库锁定未被转移的数量释放
        unlockInRemain(inOps, inRemainMap);
        // The op rows are removed last, after all quantities they describe have been applied.
        DeleteServiceHelper.delete(REPLACE_OP, new QFilter[]{opFilter});
    }

    /**
     * Only in rows of the same bill with remaining base quantity qualify. A row on the same entry
     * wins at once; otherwise the first with the same material is used, and null is returned when
     * none match.
     */
    private static DynamicObject findInOp(DynamicObject outOp, List<DynamicObject> inOps, Map<Long, BigDecimal[]> inRemainMap) {
        DynamicObject sameMaterial = null;
        for (DynamicObject inOp : inOps) {
            if (inRemainMap.get(inOp.getLong("id"))[0].compareTo(BigDecimal.ZERO) <= 0
                    || inOp.getLong("billid") != outOp.getLong("billid")) {
                continue;
            }
            if (inOp.getLong("entryid") == outOp.getLong("entryid")) {
                return inOp;
            }
            if (sameMaterial == null && inOp.getLong("material") == outOp.getLong("material")) {
                sameMaterial = inOp;
            }
        }
        return sameMaterial;
    }

    /**
     * 按可转移基本数量拆分数量（数量、辅助数量按比例）
     */
    private static BigDecimal[] splitQty(BigDecimal[] qty, BigDecimal maxBaseQty) {
        // When the whole quantity fits, a copy is returned so callers can change it without
        // touching the source array.
        if (qty[0].compareTo(maxBaseQty) <= 0) {
            return new BigDecimal[]{qty[0], qty[1], qty[2]};
        }
        // This divide is reached only when qty[0] exceeds maxBaseQty, which callers keep positive,
        // so the divisor is nonzero. Example: base 10, qty 20, max 4 gives rate 0.4 and {4,
        // 8.0000000000, qty2nd x 0.4}, with qty and qty2nd at scale 10.
        BigDecimal rate = maxBaseQty.divide(qty[0], 10, RoundingMode.HALF_UP);
        return new BigDecimal[]{maxBaseQty, qty[1].multiply(rate).setScale(10, RoundingMode.HALF_UP),
                qty[2].multiply(rate).setScale(10, RoundingMode.HALF_UP)};
    }

    /**
     * Inventory locks are grouped by balance entity name, which executeLockParams turns into a
     * table, while aggregate locks go straight to the aggregate SQL by the op row's invid.
     */
    private static void unlockInRemain(List<DynamicObject> inOps, Map<Long, BigDecimal[]> inRemainMap) {
        Map<String, Map<Long, Object[]>> invParams = new LinkedHashMap<>(4);
        Map<Long, Object[]> aggParams = new LinkedHashMap<>(16);
        for (DynamicObject inOp : inOps) {
            BigDecimal[] remain = inRemainMap.get(inOp.getLong("id"));
            if (remain == null || remain[0].compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            if (AGGREGATE.equals(inOp.getString("balancename"))) {
                addQty(aggParams, inOp.getLong("invid"), remain);
            } else {
                addQty(invParams.computeIfAbsent(inOp.getString("balancename"), k -> new LinkedHashMap<>(16)),
                        inOp.getLong("invid"), remain);
            }
        }
        executeLockParams(invParams, "-");
        executeBatchRecordSql(aggParams, AGG_LOCK_SUB_SQL, SCM_ROUTE);
    }

    /**
     * 按库存实体执行锁定数量更新（库存实体 -> 库存ID -> {基本数量,数量,辅助数量,ID}）
     */
    private static void executeLockParams(Map<String, Map<Long, Object[]>> invParams, String op) {
        // Builds one lock SQL per balance entity from its table alias and re-binds each summed
        // array {base, qty, qty2nd, id} to that SQL's field count. With no field mapping only the
        // base clause on flockbaseqty is produced.
        for (Map.Entry<String, Map<Long, Object[]>> entry : invParams.entrySet()) {
            String balName = entry.getKey();
            MainEntityType balType = MetadataServiceHelper.getDataEntityType(balName);
            ColsMap colsMap = ColsMapHelper.findBillColMap(balName, "msmod_std_inv_field");
            Map<String, String> balColMap = colsMap == null ? new HashMap<>(0) : colsMap.getBalColMap();
            List<String> lockFields = new ArrayList<>(3);
            String sql = getUpdateLockQtySql(balType.getAlias(), balName, balColMap, lockFields, op);
            Map<Long, Object[]> params = new LinkedHashMap<>(entry.getValue().size());
            for (Object[] qty : entry.getValue().values()) {
                long id = (Long) qty[3];
                params.put(id, buildOutLockStockParam(balColMap, lockFields.size(), (BigDecimal) qty[0],
                        (BigDecimal) qty[1], (BigDecimal) qty[2], id));
            }
            BalanceTB balanceTB = BalanceTB.getBalanceTB(balName);
            // Inventory SQL runs on the balance table's own route, or on the scm route when no
            // balance table is registered.
            executeBatchRecordSql(params, sql, balanceTB == null ? SCM_ROUTE : balanceTB.getDbRoute());
        }
    }

    /**
     * 回滚库存预留转移：出库扣减的预留记录及锁定数量恢复，入库锁定的数量释放，删除操作表数据
     *
     * @param billName 单据实体
     * @param realIdSet 单据ID
     */
    public static void reserveReplaceRollBack(String billName, Set<Object> realIdSet) {
        // Undoes pending op rows before they are committed. Out rows get their quantity back on
        // the reserve record and its lock, in rows have their lock released, and the op rows are
        // deleted last.
        if (realIdSet == null || realIdSet.isEmpty()) {
            return;
        }
        QFilter opFilter = new QFilter("billobj", "=", billName).and("billid", "in", realIdSet);
        DynamicObjectCollection ops = QueryServiceHelper.query(REPLACE_OP, getOpSelectCols(), new QFilter[]{opFilter});
        if (ops.isEmpty()) {
            return;
        }
        Map<Long, Object[]> recordParams = new LinkedHashMap<>(16);
        Map<String, Map<Long, Object[]>> outInvParams = new LinkedHashMap<>(4);
        Map<String, Map<Long, Object[]>> inInvParams = new LinkedHashMap<>(4);
        Map<Long, Object[]> outAggParams = new LinkedHashMap<>(16);
        Map<Long, Object[]> inAggParams = new LinkedHashMap<>(16);
        List<DynamicObject> logRecords = new ArrayList<>(16);
        boolean aggInit = ReserveAggregateHelper.isAggregateInit();
        for (DynamicObject op : ops) {
            BigDecimal[] qty = {nvl(op.getBigDecimal("baseqty")), nvl(op.getBigDecimal("qty")), nvl(op.getBigDecimal("qty2nd"))};
            String balName = op.getString("balancename");
            long invId = op.getLong("invid");
            if ("out".equals(op.getString("outorinflag"))) {
                // Quantities are summed per original record id, so several out rows on one record
                // produce one update.
                addQty(recordParams, op.getLong("recordid"), qty);
                if (AGGREGATE.equals(balName)) {
                    addQty(outAggParams, invId, qty);
                } else {
                    addQty(outInvParams.computeIfAbsent(balName, k -> new LinkedHashMap<>(16)), invId, qty);
                    // The aggregate lock follows the inventory lock only when aggregates are
                    // initialised and the op row has an aggregate.
                    if (aggInit && op.getLong("aggregateid") != 0L) {
                        addQty(outAggParams, op.getLong("aggregateid"), qty);
                    }
                }
                // One positive log line is built per out row, with the record's identity and
                // balance fields filled from the op row.
                DynamicObject logRecord = BusinessDataServiceHelper.newDynamicObject(RECORD);
                logRecord.set("id", op.getLong("recordid"));
                logRecord.set("bill_obj", billName);
                logRecord.set("bill_id", op.getLong("billid"));
                logRecord.set("bill_no", op.getString("billno"));
                logRecord.set("billentry_id", op.getLong("entryid"));
                logRecord.set("bal_obj", balName);
                logRecord.set("bal_id", AGGREGATE.equals(balName) ? 0L : invId);
                logRecord.set("aggregateid", AGGREGATE.equals(balName) ? invId : op.getLong("aggregateid"));
                logRecord.set("base_qty", qty[0]);
                logRecord.set("qty", qty[1]);
                logRecord.set("qty2nd", qty[2]);
                logRecords.add(logRecord);
            } else if ("in".equals(op.getString("outorinflag"))) {
                if (AGGREGATE.equals(balName)) {
                    addQty(inAggParams, invId, qty);
                } else {
                    addQty(inInvParams.computeIfAbsent(balName, k -> new LinkedHashMap<>(16)), invId, qty);
                }
            }
        }
        // Record quantities are restored before the inventory and aggregate locks are put back and
        // the in locks released; the log is written after all SQL.
        executeBatchRecordSql(recordParams, RECORD_ADD_SQL, SCM_ROUTE);
        executeLockParams(outInvParams, "+");
        executeBatchRecordSql(outAggParams, AGG_LOCK_ADD_SQL, SCM_ROUTE);
        executeLockParams(inInvParams, "-");
        executeBatchRecordSql(inAggParams, AGG_LOCK_SUB_SQL, SCM_ROUTE);
        if (!logRecords.isEmpty()) {
            ReserveOpLogHelper.createNewLogByRecord(logRecords, false);
        }
        DeleteServiceHelper.delete(REPLACE_OP, new QFilter[]{opFilter});
    }

    /**
     * 计划预留转实际预留：入库时，把预计入供应（本单或其上游单据行）上的预测预留转为入库库存上的预留，
     * 并锁定库存数量；入库数量不足时拆分预测预留。
     *
     * @param args 余额更新参数
     * @param realBillIdSet 需处理的单据ID
     */
    public static void replacePredictRecord(BalanceUpdateArgs args, Set<Object> realBillIdSet) {
        if (realBillIdSet == null || realBillIdSet.isEmpty()) {
            return;
        }
        // The predict-to-real conversion works on the balance table of the update rule; a balance
        // without a standard field mapping is skipped.
        UpdateCtx ctx = args.getCtx();
        String entityNumber = ctx.getEntityNumber();
        BalanceTB balanceTB = args.getRule().getBalanceTB();
        String balName = balanceTB.getName();
        ColsMap balColsMap = ColsMapHelper.findBillColMap(balName, "msmod_std_inv_field");
        if (balColsMap == null) {
            return;
        }
        Map<String, String> balColMap = balColsMap.getBalColMap();
        String baseQtyCol = balColMap.get("baseqty");
        // Reads the balance rows this update touched, with inventory id, material, base unit and
        // units, so each inbound entry can be tied to its inventory.
        DataSet updateSet = args.getBalUpdatedInfo4ReserveTrans(Arrays.asList("id", balColMap.get("materiel"),
                balColMap.get("baseunit"), "unit", "unit2nd"));
        if (updateSet == null || !updateSet.hasNext()) {
            return;
        }
        // 入库行 -> {库存ID, 剩余基本数量}
        Map<Long, Object[]> entryBalMap = new LinkedHashMap<>(16);
        while (updateSet.hasNext()) {
            Row row = updateSet.next();
            if (!realBillIdSet.contains(row.getLong("billid"))) {
                continue;
            }
            BigDecimal baseQty = row.getBigDecimal(baseQtyCol);
            // Only rows of the selected bills with a positive base quantity can absorb
            // predictions; a later row for the same entry replaces an earlier one.
            if (baseQty == null || baseQty.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            entryBalMap.put(row.getLong("entryid"), new Object[]{row.getLong("id"), baseQty});
        }
        if (entryBalMap.isEmpty()) {
            return;
        }
        // 本单行及其上游单据行
        Map<Long, Long> srcEntryMap = new HashMap<>(16);
        // Each inbound entry first maps to itself, so putIfAbsent below never redirects it. An
        // upstream entry shared by several inbound entries stays with the first path read.
        for (Long entryId : entryBalMap.keySet()) {
            srcEntryMap.put(entryId, entryId);
        }
        Long[] billIds = realBillIdSet.stream().map(v -> Long.valueOf(v.toString())).toArray(Long[]::new);
        Map<Object, List<Object>> upPath = kd.mpscmm.msbd.reserve.business.ReserveHelper.getBotpUpPath4EntryId(
                entityNumber, args.getRule().getEntryName(), entryBalMap.keySet().toArray(new Long[0]), billIds);
        if (upPath != null) {
            for (Map.Entry<Object, List<Object>> path : upPath.entrySet()) {
                Long entryId = Long.valueOf(path.getKey().toString());
                for (Object srcEntryId : path.getValue()) {
                    srcEntryMap.putIfAbsent(Long.valueOf(srcEntryId.toString()), entryId);
                }
            }
        }
        // Only positive predicted reservations placed on the inbound entries or their upstream
        // entries are loaded, with all fields, so clones keep every value when saved.
        QFilter recordFilter = new QFilter("ispredict", "=", Boolean.TRUE)
                .and("bal_entryid", "in", srcEntryMap.keySet())
                .and("base_qty", ">", BigDecimal.ZERO);
        DynamicObject[] predictRecords = BusinessDataServiceHelper.load(RECORD,
                String.join(",", MetadataServiceHelper.getDataEntityType(RECORD).getAllFields().keySet()),
                new QFilter[]{recordFilter});
        if (predictRecords.length == 0) {
            return;
        }
        // 先预留先转
        Arrays.sort(predictRecords, (a, b) -> Long.compare(a.getLong("id"), b.getLong("id")));
        List<DynamicObject> changed = new ArrayList<>(predictRecords.length);
        List<DynamicObject> realRecords = new ArrayList<>(predictRecords.length);
        Map<Long, Object[]> lockQtyMap = new LinkedHashMap<>(16);
        for (DynamicObject predict : predictRecords) {
            Long entryId = srcEntryMap.get(predict.getLong("bal_entryid"));
            Object[] bal = entryId == null ? null : entryBalMap.get(entryId);
            // Predictions whose entry has no inbound row, or whose inbound quantity is used up,
            // stay unchanged.
            if (bal == null || ((BigDecimal) bal[1]).compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            long balId = (Long) bal[0];
            BigDecimal[] qty = {nvl(predict.getBigDecimal("base_qty")), nvl(predict.getBigDecimal("qty")),
                    nvl(predict.getBigDecimal("qty2nd"))};
            // The remaining inbound base quantity drops by the moved amount; example: inbound 4
            // against prediction 10 moves 4 and leaves 0, so later predictions on that entry are
            // skipped.
            BigDecimal[] move = splitQty(qty, (BigDecimal) bal[1]);
            bal[1] = ((BigDecimal) bal[1]).subtract(move[0]);
            DynamicObject real;
            // A fully covered prediction becomes the real record under its own id; otherwise it
            // keeps the remainder, 6 in the example, and a clone with a new id carries the 4
            // moved.
            if (move[0].compareTo(qty[0]) >= 0) {
                real = predict;
            } else {
                // 拆分：预测预留保留剩余数量，新记录为实际预留
                predict.set("base_qty", qty[0].subtract(move[0]));
                predict.set("qty", qty[1].subtract(move[1]).max(BigDecimal.ZERO));
                predict.set("qty2nd", qty[2].subtract(move[2]).max(BigDecimal.ZERO));
                changed.add(predict);
                // The clone is taken after the remainder is set, so its quantities are overwritten
                // next with the moved amounts.
                real = (DynamicObject) OrmUtils.clone(predict, true, true);
                real.set("id", DB.genLongIds(RECORD, 1)[0]);
                real.set("base_qty", move[0]);
                real.set("qty", move[1]);
                real.set("qty2nd", move[2]);
            }
            real.set("ispredict", Boolean.FALSE);
            real.set("bal_obj", balName);
            real.set("bal_id", balId);
            // bal_id and bal_entryid both hold the inventory id on real records.
            real.set("bal_entryid", balId);
            Long aggId = getAggInvMap(balName, Arrays.asList(balId), null).get(balId);
            real.set("aggregateid", aggId == null ? 0L : aggId);
            changed.add(real);
            realRecords.add(real);
            // Lock increases are summed per inventory id and applied after the save.
            addQty(lockQtyMap, balId, move);
        }
        if (changed.isEmpty()) {
            return;
        }
        // Shrunk predictions and real records are saved together before any lock changes.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        Map<String, Map<Long, Object[]>> invParams = new HashMap<>(1);
        invParams.put(balName, lockQtyMap);
        executeLockParams(invParams, "+");
        // Aggregate locks rise only when aggregates are initialised, by each real record's
        // quantities and only for records that have an aggregate.
        if (ReserveAggregateHelper.isAggregateInit()) {
            Map<Long, Object[]> aggParams = new LinkedHashMap<>(16);
            for (DynamicObject real : realRecords) {
                if (real.getLong("aggregateid") != 0L) {
                    addQty(aggParams, real.getLong("aggregateid"), new BigDecimal[]{real.getBigDecimal("base_qty"),
                            real.getBigDecimal("qty"), real.getBigDecimal("qty2nd")});
                }
            }
            executeBatchRecordSql(aggParams, AGG_LOCK_ADD_SQL, SCM_ROUTE);
        }
        // The op type goes into the thread cache before the real records are logged.
        ThreadCache.put("ReserveOpType", "predicttoreal");
        ReserveOpLogHelper.createNewLogByRecord(realRecords, false);
    }

    /**
     * Turns a null quantity into zero so sums, comparisons and SQL parameters never meet null.
     */
    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
