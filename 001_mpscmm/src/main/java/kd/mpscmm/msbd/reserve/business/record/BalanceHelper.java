/*
 * Applies reserve-record quantities to inventory balance tables and to the reserve aggregate
 * table. Afterwards it checks that no balance row has more reserved than on hand, and it
 * compensates when that check fails. writeBackBalQty is the entry point and picks one of three
 * paths: an aggregate path, a high-concurrency path, or a plain detail path. The high-concurrency
 * path inserts rows into the msmod_reserve_bal_sp table instead of updating balances; the detail
 * path runs batched additive UPDATEs per balance table group. Each write runs in its own
 * TX.requiresNew transaction that is closed before the negative check, so a failed check is undone
 * by running the matching negated batches or deleting the inserted rows before the check's
 * KDBizException is rethrown. removeReservedBalance reuses the same path with negated record
 * quantities to release reservations.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bal.util.BalQuery;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.business.ReserveCommonHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.common.util.ResUtil;

/**
 * Static helper with no instance state. The shared state it reads is the ThreadCache key
 * reserveHighHotTransId, which both selects the high-concurrency path and supplies the transaction
 * id stamped on inserted sp rows.
 */
public class BalanceHelper {
    /**
     * Standard balance column names whose amounts are written back. Their array order fixes the
     * order of the SET columns and of the matching parameters built by getParam4WriteBack.
     */
    private static final String[] WRITE_BACK_QTY_PROS = new String[]{"reserve_base_qty", "reserve_qty", "reserve_qty2nd"};
    private static final String RESERVE_SP = "msmod_reserve_bal_sp";
    /**
     * Maps each standard balance column in WRITE_BACK_QTY_PROS to the reserve-record field that
     * supplies its amount; for example, reserve_qty is fed from the record's qty. It is filled in
     * the static block.
     */
    private static final Map<String, String> STD_BAL_COL_MAP;

    /**
     * Adds each record's base_qty, qty and qty2nd to the rows it points at. Aggregate mode is
     * tested first, then the high-concurrency mode flagged by a transaction id in ThreadCache,
     * else plain detail updates. colsMap is keyed by bal concatenated with the record's
     * reserve_scheme value, as provideColsMapNew builds it. With checkNegative true, any
     * over-reserved row undoes the writes and throws a KDBizException; with false, nothing is
     * checked.
     */
    public static void writeBackBalQty(String bal, Collection<DynamicObject> records, Map<String, ColsMap> colsMap, boolean checkNegative) {
        if (ReserveAggregateHelper.isAggregate()) {
            writeBackBalQtyForAggregate(bal, records, colsMap, checkNegative);
        } else if (ThreadCache.get("reserveHighHotTransId") != null) {
            writeBackQtyForDetailHighHot(bal, records, colsMap, checkNegative);
        } else {
            writeBackBalQtyForDetail(bal, records, colsMap, checkNegative);
        }

    }

    /**
     * Sends each group of records to its own tables. Records without a scheme or marked as
     * predicted touch only the balance table. Records with a bal_id touch both the balance table
     * and the aggregate table. Records without a bal_id touch only the aggregate table.
     */
    private static void writeBackBalQtyForAggregate(String bal, Collection<DynamicObject> records, Map<String, ColsMap> colsMap, boolean checkNegative) {
        List<DynamicObject> oldReserveList = new ArrayList(8);
        List<DynamicObject> detailRecordList = new ArrayList(8);
        List<DynamicObject> aggRecordList = new ArrayList(8);
        groupRecordForAgg(records, oldReserveList, detailRecordList, aggRecordList);
        // Safe to run on an empty old list, because the detail writer returns null without
        // touching the database for an empty collection.
        writeBackBalQtyForDetail(bal, oldReserveList, colsMap, checkNegative);
        if (detailRecordList.size() > 0 || aggRecordList.size() > 0) {
            List<String> aggregateField = ReserveAggregateHelper.getAggregateField();
            if (ThreadCache.get("reserveHighHotTransId") != null) {
                long[] ids = writeBackQtyForDetailHighHot(bal, detailRecordList, colsMap, checkNegative);
                // Detail records are appended only after their balance write, so the aggregate
                // step below also covers them. The returned sp ids let a failed aggregate check
                // delete the detail sp rows too.
                aggRecordList.addAll(detailRecordList);
                updateAggReserveQtyForHighHot(checkNegative, aggRecordList, ids);
            } else {
                // The negated balance batches returned here are handed on, so a failing aggregate
                // update or check can also reverse these balance writes.
                Map<String, List<Object[]>> unBatchSqlMap = writeBackBalQtyForDetail(bal, detailRecordList, colsMap, checkNegative);
                aggRecordList.addAll(detailRecordList);
                updateAggReserveQty(checkNegative, aggRecordList, aggregateField, unBatchSqlMap, bal);
            }
        }

    }

    /**
     * High-concurrency counterpart of updateAggReserveQty: instead of updating the aggregate
     * table, it inserts sp rows whose finvid is each record's aggregateid. If the check fails, the
     * aggregate sp rows and the detail sp rows in detailIds are deleted together in one new
     * transaction before the check error is rethrown. That way neither the detail side nor the
     * aggregate side keeps its inserted rows.
     */
    private static void updateAggReserveQtyForHighHot(boolean checkNegative, List<DynamicObject> aggRecordList, long[] detailIds) {
        long[] ids = insertSpData("msmod_reserveaggre", aggRecordList, "aggregateid");
        if (checkNegative) {
            try {
                checkNegativeInventoryForAgg(aggRecordList);
            } catch (KDBizException checkError) {
                TXHandle tx = TX.requiresNew("updateUnAggReserveQtyForHighHot");
                Throwable txError = null;

                try {
                    try {
                        if (detailIds != null && detailIds.length > 0) {
                            // detailIds is null when writeBackQtyForDetailHighHot received no
                            // records, hence the guard.
                            DeleteServiceHelper.delete("msmod_reserve_bal_sp", new QFilter[]{new QFilter("id", "in", detailIds)});
                        }

                        DeleteServiceHelper.delete("msmod_reserve_bal_sp", new QFilter[]{new QFilter("id", "in", ids)});
                    } catch (Exception deleteError) {
                        // Marking rollback before rethrowing discards a partial delete. The
                        // finally block below still closes the handle and attaches any close
                        // failure to the first error as suppressed; the same pattern wraps every
                        // transaction in this class.
                        tx.markRollback();
                        throw deleteError;
                    }
                } catch (Throwable error) {
                    txError = error;
                    throw error;
                } finally {
                    if (tx != null) {
                        if (txError != null) {
                            try {
                                tx.close();
                            } catch (Throwable closeError) {
                                txError.addSuppressed(closeError);
                            }
                        } else {
                            tx.close();
                        }
                    }

                }

                // Rethrown only after the sp rows are deleted, so callers see the original
                // negative-quantity error rather than a delete error.
                throw checkError;
            }
        }

    }

    /**
     * The order of the tests matters. A zero reserve_scheme wins over everything, then ispredict,
     * and only then does bal_id decide, so a scheme-0 record without a bal_id still goes to
     * oldReserveList. Each record lands in exactly one list.
     */
    private static void groupRecordForAgg(Collection<DynamicObject> records, List<DynamicObject> oldReserveList, List<DynamicObject> detailRecordList, List<DynamicObject> aggRecordList) {
        Iterator recordIterator = records.iterator();

        while (recordIterator.hasNext()) {
            DynamicObject record = (DynamicObject) recordIterator.next();
            long schemeId = record.getLong("reserve_scheme");
            if (0L == schemeId) {
                oldReserveList.add(record);
            } else if (record.getBoolean("ispredict")) {
                oldReserveList.add(record);
            } else if (record.get("bal_id") == null || record.getLong("bal_id") == 0L) {
                aggRecordList.add(record);
            } else {
                detailRecordList.add(record);
            }
        }
    }

    /**
     * Collects the distinct non-zero aggregateids, reads those aggregate rows, and throws if any
     * row has a base quantity below its reserved base quantity. Returns quietly when no record
     * carries an aggregate id.
     */
    private static void checkNegativeInventoryForAgg(List<DynamicObject> aggRecordList) {
        Set<Long> balIds = new HashSet(1024);
        Iterator recordIterator = aggRecordList.iterator();

        while (recordIterator.hasNext()) {
            DynamicObject record = (DynamicObject) recordIterator.next();
            // aggregateid is parsed from its string form, so any numeric value passes the test;
            // null and zero are skipped.
            if (record.get("aggregateid") != null && Long.parseLong(record.get("aggregateid").toString()) != 0L) {
                balIds.add(record.getLong("aggregateid"));
            }
        }

        if (balIds.size() < 1) {
            return;
        }

        String bal = "msmod_reserveaggre";
        ColsMap colsMap = ColsMapHelper.findBillColMaps("msmod_reserveaggre", "msmod_std_inv_field");
        String baseQty = colsMap.getByBalCol("baseqty");
        String reserveBaseQty = colsMap.getByBalCol("reserve_base_qty");
        DataSet dataSet;
        // When scm parameter INV0007 is on, the inserted sp rows also count as reserved: their
        // baseqty is summed per finvid and added to the row's reserved base quantity. Example:
        // baseqty 10, reserved 8 and an sp sum of 3 give 10 < 11, so the row is kept and the check
        // fails.
        if (ReserveCommonHelper.getScmParam("INV0007")) {
            QFilter qFilter = new QFilter("id", "in", balIds);
            dataSet = BalQuery.getBalData4NegativeCheck(bal, qFilter, new String[]{baseQty, reserveBaseQty, "id", "keycol"});
            QFilter spQFilter = new QFilter("invid", "in", balIds);
            DataSet spDataSet = QueryServiceHelper.queryDataSet(BalanceHelper.class.getName() + ":checkAfterWriteBack", "msmod_reserve_bal_sp", "invid,baseqty as reservebaseqty", new QFilter[]{spQFilter}, null);
            spDataSet = spDataSet.groupBy(new String[]{"invid"}).sum("reservebaseqty").finish();
            // The left join keeps aggregate rows that have no sp rows; the filter then keeps only
            // rows whose base quantity is below reserved plus the sp sum.
            dataSet = dataSet.leftJoin(spDataSet).on("id", "invid").select(dataSet.getRowMeta().getFieldNames(), spDataSet.getRowMeta().getFieldNames()).finish();
            dataSet = dataSet.filter(StringUtils.join(new String[]{baseQty, "<", reserveBaseQty, "+reservebaseqty"}));
        } else {
            // Without INV0007, the comparison is pushed into the query filter as base quantity <
            // reserved base quantity on the mapped column names, so only offending rows come back.
            QFilter idFs = QFilter.of(getQtyStrFs(colsMap), new Object[0]);
            idFs = idFs.and("id", "in", balIds);
            dataSet = BalQuery.getBalData4NegativeCheck(bal, idFs, new String[]{baseQty, reserveBaseQty, "id", "keycol"});
        }

        // Any returned row means at least one aggregate row is over-reserved. The message joins
        // the generic negative-quantity text with the aggregate table name.
        if (dataSet.hasNext()) {
            String msg = ResUtil.formatMsg(ResManager.loadKDString("预留失败,可用数量或预留数量出现负数，请重新计算预留。", "ReserveRecordHandler_0", "mpscmm-mscommon-reserve", new Object[0]), "ReserveRecordHandler_0");
            String msg1 = ResUtil.formatMsg(ResManager.loadKDString("反写余额表【%1$s】失败，原因为", "ReserveRecordHandler_2", "mpscmm-mscommon-reserve", new Object[0]), "ReserveRecordHandler_2", "msmod_reserveaggre");
            throw new KDBizException(msg1 + msg);
        }
    }

    /**
     * Adds the records' quantities to the aggregate table's lock columns, matching fid to
     * aggregateid. qty and qty2nd are added only when the aggregate fields include unit and
     * unit2nd; otherwise zero is added and the column keeps its value. unBatchSqlMap holds the
     * negated balance updates of the detail records. It is replayed when the aggregate update or
     * the later check fails, so the balance and aggregate tables move together.
     */
    private static void updateAggReserveQty(boolean checkNegative, List<DynamicObject> records, List<String> aggregateField, Map<String, List<Object[]>> unBatchSqlMap, String bal) {
        if (records != null && records.size() != 0) {
            List<Object[]> paramList = new ArrayList(8);
            Iterator recordIterator = records.iterator();

            while (recordIterator.hasNext()) {
                DynamicObject record = (DynamicObject) recordIterator.next();
                Object[] param = new Object[4];
                param[0] = record.getBigDecimal("base_qty");
                param[1] = aggregateField.contains("unit") ? record.getBigDecimal("qty") : BigDecimal.ZERO;
                param[2] = aggregateField.contains("unit2nd") ? record.getBigDecimal("qty2nd") : BigDecimal.ZERO;
                // aggregateid goes last so that sortSqlParamList orders the batch by the row being
                // updated.
                param[3] = record.getLong("aggregateid");
                paramList.add(param);
            }

            if (paramList.size() > 0) {
                MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType("msmod_reserveaggre");
                DBRoute route = DBRoute.of(balEntityType.getDBRouteKey());
                // The undo batches target the balance table, whose route can differ from the
                // aggregate table's route.
                DBRoute balRoute = DBRoute.of(MetadataServiceHelper.getDataEntityType(bal).getDBRouteKey());
                String sql = "update t_msmod_reserveaggregate_a set flockbaseqty =flockbaseqty+?, flockqty =flockqty+?,flockqty2nd =flockqty2nd+? where fid=?";
                TXHandle tx = TX.requiresNew("updateAggReserveQty");
                Throwable txError = null;

                try {
                    try {
                        DB.executeBatch(route, sql, sortSqlParamList(paramList));
                    } catch (Exception updateError) {
                        // If the aggregate update itself fails, the already-closed balance writes
                        // are reversed first. Then this transaction is marked for rollback and the
                        // original error is rethrown.
                        if (unBatchSqlMap != null) {
                            TXHandle undoTx = TX.requiresNew("unWriteBackBalQty");
                            Throwable undoTxError = null;

                            try {
                                try {
                                    Iterator sqlIterator = unBatchSqlMap.entrySet().iterator();

                                    while (sqlIterator.hasNext()) {
                                        Map.Entry<String, List<Object[]>> sqlEntry = (Map.Entry) sqlIterator.next();
                                        executeBatch(balRoute, sqlEntry.getKey(), sortSqlParamList(sqlEntry.getValue()));
                                    }
                                } catch (Exception undoError) {
                                    undoTx.markRollback();
                                    throw undoError;
                                }
                            } catch (Throwable error) {
                                undoTxError = error;
                                throw error;
                            } finally {
                                if (undoTx != null) {
                                    if (undoTxError != null) {
                                        try {
                                            undoTx.close();
                                        } catch (Throwable closeError) {
                                            undoTxError.addSuppressed(closeError);
                                        }
                                    } else {
                                        undoTx.close();
                                    }
                                }

                            }
                        }

                        tx.markRollback();
                        throw updateError;
                    }
                } catch (Throwable error) {
                    txError = error;
                    throw error;
                } finally {
                    if (tx != null) {
                        if (txError != null) {
                            try {
                                tx.close();
                            } catch (Throwable closeError) {
                                txError.addSuppressed(closeError);
                            }
                        } else {
                            tx.close();
                        }
                    }

                }

                // The check runs after the aggregate transaction is closed. On failure both sides
                // are reversed: balance writes by replaying unBatchSqlMap, and aggregate writes by
                // updateUnAggReserveQty.
                if (checkNegative) {
                    try {
                        checkNegativeInventoryForAgg(records);
                    } catch (KDBizException checkError) {
                        if (unBatchSqlMap != null) {
                            TXHandle undoTx = TX.requiresNew("unWriteBackBalQty");
                            Throwable undoTxError = null;

                            try {
                                try {
                                    Iterator sqlIterator = unBatchSqlMap.entrySet().iterator();

                                    while (sqlIterator.hasNext()) {
                                        Map.Entry<String, List<Object[]>> sqlEntry = (Map.Entry) sqlIterator.next();
                                        executeBatch(balRoute, sqlEntry.getKey(), sortSqlParamList(sqlEntry.getValue()));
                                    }
                                } catch (Exception undoError) {
                                    undoTx.markRollback();
                                    throw undoError;
                                }
                            } catch (Throwable error) {
                                undoTxError = error;
                                throw error;
                            } finally {
                                if (undoTx != null) {
                                    if (undoTxError != null) {
                                        try {
                                            undoTx.close();
                                        } catch (Throwable closeError) {
                                            undoTxError.addSuppressed(closeError);
                                        }
                                    } else {
                                        undoTx.close();
                                    }
                                }

                            }
                        }

                        updateUnAggReserveQty(records, aggregateField);
                        throw checkError;
                    }
                }
            }
        }
    }

    /**
     * Reverses updateAggReserveQty by adding the negated quantities with the same SQL and the same
     * unit and unit2nd rules, so a row that got +5 gets -5.
     */
    private static void updateUnAggReserveQty(List<DynamicObject> records, List<String> aggregateField) {
        List<Object[]> paramList = new ArrayList(8);
        Iterator recordIterator = records.iterator();

        while (recordIterator.hasNext()) {
            DynamicObject record = (DynamicObject) recordIterator.next();
            Object[] param = new Object[4];
            param[0] = record.getBigDecimal("base_qty").negate();
            param[1] = aggregateField.contains("unit") ? record.getBigDecimal("qty").negate() : BigDecimal.ZERO;
            param[2] = aggregateField.contains("unit2nd") ? record.getBigDecimal("qty2nd").negate() : BigDecimal.ZERO;
            param[3] = record.getLong("aggregateid");
            paramList.add(param);
        }

        if (paramList.size() > 0) {
            MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType("msmod_reserveaggre");
            DBRoute route = DBRoute.of(balEntityType.getDBRouteKey());
            String sql = "update t_msmod_reserveaggregate_a set flockbaseqty =flockbaseqty+?, flockqty =flockqty+?,flockqty2nd =flockqty2nd+? where fid=?";
            TXHandle tx = TX.requiresNew("updateAggReserveQty");
            Throwable txError = null;

            try {
                try {
                    DB.executeBatch(route, sql, sortSqlParamList(paramList));
                } catch (Exception updateError) {
                    tx.markRollback();
                    throw updateError;
                }
            } catch (Throwable error) {
                txError = error;
                throw error;
            } finally {
                if (tx != null) {
                    if (txError != null) {
                        try {
                            tx.close();
                        } catch (Throwable closeError) {
                            txError.addSuppressed(closeError);
                        }
                    } else {
                        tx.close();
                    }
                }

            }
        }

    }

    /**
     * Sorts in place, ascending by the last array element (the row id each statement targets), and
     * returns the same list. Arrays or ids that are null compare equal and keep their relative
     * order, since List.sort is stable. The last element is cast to Long; each call in this class
     * places a long id there.
     */
    public static List<Object[]> sortSqlParamList(List<Object[]> list) {
        list.sort(new Comparator<Object[]>() {
            public int compare(Object[] arg0, Object[] arg1) {
                if (arg0 != null && arg1 != null) {
                    int pos = arg0.length - 1;
                    return arg0[pos] != null && arg1[pos] != null ? Long.compare((Long) arg0[pos], (Long) arg1[pos]) : 0;
                } else {
                    return 0;
                }
            }
        });
        return list;
    }

    /**
     * Groups records by reserve scheme and resolves each scheme's column mapping, falling back to
     * the balance's default mapping. It then builds one UPDATE per table group of the balance
     * entity. Identical SQL text from different schemes shares one parameter list, so each
     * distinct statement runs as a single batch. A negated copy of every batch is kept in
     * unBatchSqlMap, used here to undo a failed check and returned so callers can undo later.
     * Returns null for null or empty input.
     */
    private static Map<String, List<Object[]>> writeBackBalQtyForDetail(String bal, Collection<DynamicObject> records, Map<String, ColsMap> colsMap, boolean checkNegative) {
        if (records != null && records.size() != 0) {
            Map<Object, Collection<DynamicObject>> recordGroup = groupRecordByScheme(records);
            MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType(bal);
            DBRoute route = DBRoute.of(balEntityType.getDBRouteKey());
            Map<String, List<Object[]>> batchSqlMap = new HashMap();
            Map<String, List<Object[]>> unBatchSqlMap = new HashMap();
            String balTb = balEntityType.getAlias();

            for (Iterator groupIterator = recordGroup.entrySet().iterator(); groupIterator.hasNext(); ) {
                Map.Entry<Object, Collection<DynamicObject>> entry = (Map.Entry) groupIterator.next();
                // This key matches provideColsMapNew, which concatenates bal_obj and
                // reserve_scheme the same way.
                String colsMapKey = bal + entry.getKey();
                ColsMap tempColsMap = colsMap.get(colsMapKey);
                if (tempColsMap == null) {
                    tempColsMap = ColsMap.getDefaultColsMap(bal);
                }

                Map<String, List<String>> tbGroup = getTbGroup(balEntityType, tempColsMap);
                Iterator tbIterator = tbGroup.entrySet().iterator();

                while (tbIterator.hasNext()) {
                    Map.Entry<String, List<String>> tbEntry = (Map.Entry) tbIterator.next();
                    // Standard column names are turned into physical column aliases for the SQL.
                    // The same standard names stay in qtyCols to pick the record fields for the
                    // parameters, so SET order and parameter order agree.
                    String sql = getWriteBackSql(balTb, tbEntry.getKey(), parse2BalBdCol(tbEntry.getValue(), balEntityType, tempColsMap));
                    List<Object[]> paramList = batchSqlMap.get(sql);
                    List<Object[]> unParamList = unBatchSqlMap.get(sql);
                    if (paramList == null) {
                        paramList = new ArrayList();
                        batchSqlMap.put(sql, paramList);
                    }

                    if (unParamList == null) {
                        unParamList = new ArrayList();
                        unBatchSqlMap.put(sql, unParamList);
                    }

                    List<String> qtyCols = tbEntry.getValue();
                    List<Object[]> params = getParams(entry.getValue(), qtyCols, true);
                    List<Object[]> unParams = getParams(entry.getValue(), qtyCols, false);
                    unParamList.addAll(unParams);
                    paramList.addAll(params);
                }
            }

            // All add batches run in this one transaction, which is closed before the check below.
            // A failed check therefore needs the explicit negated batches rather than a rollback.
            TXHandle tx = TX.requiresNew("writeBackBalQty");
            Throwable txError = null;

            try {
                try {
                    Iterator sqlIterator = batchSqlMap.entrySet().iterator();

                    while (sqlIterator.hasNext()) {
                        Map.Entry<String, List<Object[]>> sqlEntry = (Map.Entry) sqlIterator.next();
                        executeBatch(route, sqlEntry.getKey(), sortSqlParamList(sqlEntry.getValue()));
                    }
                } catch (Exception updateError) {
                    tx.markRollback();
                    throw updateError;
                }
            } catch (Throwable error) {
                txError = error;
                throw error;
            } finally {
                if (tx != null) {
                    if (txError != null) {
                        try {
                            tx.close();
                        } catch (Throwable closeError) {
                            txError.addSuppressed(closeError);
                        }
                    } else {
                        tx.close();
                    }
                }

            }

            if (checkNegative) {
                try {
                    batchCheckAfterWriteBack(bal, recordGroup, colsMap);
                } catch (KDBizException checkError) {
                    // The undo runs the negated batches in a transaction of its own. If the undo
                    // itself fails, that error propagates instead of checkError.
                    TXHandle undoTx = TX.requiresNew("unWriteBackBalQty");
                    Throwable undoTxError = null;

                    try {
                        try {
                            Iterator sqlIterator = unBatchSqlMap.entrySet().iterator();

                            while (sqlIterator.hasNext()) {
                                Map.Entry<String, List<Object[]>> sqlEntry = (Map.Entry) sqlIterator.next();
                                executeBatch(route, sqlEntry.getKey(), sortSqlParamList(sqlEntry.getValue()));
                            }
                        } catch (Exception undoError) {
                            undoTx.markRollback();
                            throw undoError;
                        }
                    } catch (Throwable error) {
                        undoTxError = error;
                        throw error;
                    } finally {
                        if (undoTx != null) {
                            if (undoTxError != null) {
                                try {
                                    undoTx.close();
                                } catch (Throwable closeError) {
                                    undoTxError.addSuppressed(closeError);
                                }
                            } else {
                                undoTx.close();
                            }
                        }

                    }

                    throw checkError;
                }
            }

            return unBatchSqlMap;
        } else {
            return null;
        }
    }

    /**
     * High-concurrency detail path. Instead of updating balance rows, it inserts one sp row per
     * record with finvid set to bal_id and leaves the balance table unchanged; the negative check
     * counts those rows only when INV0007 is on. Returns the generated id array, or null for empty
     * input. On a failed check the inserted rows are deleted and the error rethrown.
     */
    private static long[] writeBackQtyForDetailHighHot(String bal, Collection<DynamicObject> records, Map<String, ColsMap> colsMap, boolean checkNegative) {
        if (records != null && records.size() != 0) {
            long[] ids = insertSpData(bal, records, "bal_id");
            if (checkNegative) {
                try {
                    Map<Object, Collection<DynamicObject>> recordGroup = groupRecordByScheme(records);
                    batchCheckAfterWriteBack(bal, recordGroup, colsMap);
                } catch (KDBizException checkError) {
                    // Deletes by every id in the array, covering the inserted fids, inside a new
                    // transaction that is rolled back if the delete fails.
                    TXHandle tx = TX.requiresNew("unWriteSpQtyForDetailHighHot");
                    Throwable txError = null;

                    try {
                        try {
                            DeleteServiceHelper.delete("msmod_reserve_bal_sp", new QFilter[]{new QFilter("id", "in", ids)});
                        } catch (Exception deleteError) {
                            tx.markRollback();
                            throw deleteError;
                        }
                    } catch (Throwable error) {
                        txError = error;
                        throw error;
                    } finally {
                        if (tx != null) {
                            if (txError != null) {
                                try {
                                    tx.close();
                                } catch (Throwable closeError) {
                                    txError.addSuppressed(closeError);
                                }
                            } else {
                                tx.close();
                            }
                        }

                    }

                    throw checkError;
                }
            }

            return ids;
        } else {
            return null;
        }
    }

    /**
     * Inserts one row per record into t_msmod_reserve_bal_sp under the current high-concurrency
     * transaction id, with fopstatus INIT. Example with 3 records: the rows take fids ids[0] to
     * ids[2], and a record at index 1 whose id is 0 gets ids[4] as its freserverecordid. All rows
     * take their route key from one bill entity.
     */
    private static long[] insertSpData(String bal, Collection<DynamicObject> records, String invIdName) {
        // first half of the ids for the sp rows, second half for records without an id
        long[] ids = DB.genLongIds("t_msmod_reserve_bal_sp", records.size() * 2);
        // Both callers reach this only after finding this ThreadCache entry set.
        long transId = (Long) ThreadCache.get("reserveHighHotTransId");
        String insertSql = "insert into t_msmod_reserve_bal_sp(fid,ftransid,fdbroutekey,fbillid,fbalancename,finvid,fbaseqty,fqty,fqty2nd,fcreaterid,fcreatedate,freserverecordid,fopstatus) values(?,?,?,?,?,?,?,?,?,?,?,?,'INIT')";
        List<Object[]> insertParamList = new ArrayList(records.size());
        String billName = "";

        // Stops at the first record whose bill_obj is not null; that bill's entity supplies the
        // route key for every row.
        for (Iterator recordIterator = records.iterator(); recordIterator.hasNext(); ) {
            DynamicObject record = (DynamicObject) recordIterator.next();
            billName = record.getString("bill_obj");
            if (billName != null) {
                break;
            }
        }

        int i = 0;
        MainEntityType billEntityType = MetadataServiceHelper.getDataEntityType(billName);
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();

        for (Iterator recordIterator = records.iterator(); recordIterator.hasNext(); ++i) {
            DynamicObject record = (DynamicObject) recordIterator.next();
            Object[] param = buildSingleHighHotParam(bal, ids, transId, i, billEntityType, userId, date, record, invIdName);
            insertParamList.add(param);
        }

        TXHandle tx = TX.requiresNew("writeBackQtyForHighHot");
        Throwable txError = null;

        try {
            try {
                MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType(bal);
                DBRoute route = DBRoute.of(balEntityType.getDBRouteKey());
                // Rows are inserted in ascending freserverecordid order, because the sort key is
                // the last parameter.
                executeBatch(route, insertSql, sortSqlParamList(insertParamList));
            } catch (Exception insertError) {
                tx.markRollback();
                throw insertError;
            }
        } catch (Throwable error) {
            txError = error;
            throw error;
        } finally {
            if (tx != null) {
                if (txError != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        txError.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }
            }

        }

        return ids;
    }

    /**
     * Builds the 12 bound values in the column order of insertSql; fopstatus is a literal there,
     * so it has no slot. invIdName picks which record field becomes finvid: bal_id for balance
     * rows, aggregateid for aggregate rows.
     */
    private static Object[] buildSingleHighHotParam(String bal, long[] ids, long transId, int i, MainEntityType billEntityType, long userId, Date date, DynamicObject record, String invIdName) {
        Object[] param = new Object[12];
        param[0] = ids[i];
        param[1] = transId;
        param[2] = billEntityType.getDBRouteKey();
        param[3] = record.getLong("bill_id");
        param[4] = bal;
        param[5] = record.getLong(invIdName);
        param[6] = record.getBigDecimal("base_qty");
        param[7] = record.getBigDecimal("qty");
        param[8] = record.getBigDecimal("qty2nd");
        param[9] = userId;
        param[10] = date;
        param[11] = record.getLong("id") == 0L ? ids[ids.length / 2 + i] : record.getLong("id");
        return param;
    }

    private static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        DB.executeBatch(route, sql, paramsList);
    }

    /**
     * Groups by the raw reserve_scheme value, kept as an Object so it concatenates with the
     * balance name the same way provideColsMapNew does. A null scheme forms its own group, since
     * HashMap accepts a null key.
     */
    private static Map<Object, Collection<DynamicObject>> groupRecordByScheme(Collection<DynamicObject> records) {
        Map<Object, Collection<DynamicObject>> group = new HashMap();
        Object schemeId = null;
        Collection<DynamicObject> tempList = null;
        Iterator recordIterator = records.iterator();

        while (recordIterator.hasNext()) {
            DynamicObject record = (DynamicObject) recordIterator.next();
            schemeId = record.get("reserve_scheme");
            tempList = group.get(schemeId);
            if (tempList == null) {
                tempList = new ArrayList();
                group.put(schemeId, tempList);
            }

            tempList.add(record);
        }

        return group;
    }

    /**
     * Builds a parameterised additive UPDATE; the string "null" as tbGroup means the main table.
     * Example: tb t_bal, group a and columns fa, fb give " UPDATE t_bal_a SET fa=fa + ? ,fb=fb + ?
     * WHERE FID = ?". Its parameters are the amounts in column order, then the id.
     */
    public static String getWriteBackSql(String tb, String tbGroup, List<String> qtyDbCols) {
        StringBuilder sql = new StringBuilder(" UPDATE ");
        sql.append(tb);
        if (!"null".equals(tbGroup)) {
            sql.append('_').append(tbGroup);
        }

        sql.append(" SET ");
        int i = 0;
        Iterator colIterator = qtyDbCols.iterator();

        while (colIterator.hasNext()) {
            String qtyCol = (String) colIterator.next();
            if (i++ > 0) {
                sql.append(',');
            }

            sql.append(qtyCol).append('=').append(qtyCol).append(" + ? ");
        }

        sql.append(" WHERE FID = ?");
        return sql.toString();
    }

    /**
     * Splits the three standard reserve columns by the table group of the balance property each
     * maps to. Groups are keyed by group name, or the string "null" for the main table. Every
     * column without a mapped property is collected before throwing, so the error names all of
     * them at once.
     */
    private static Map<String, List<String>> getTbGroup(MainEntityType type, ColsMap colsMap) {
        Map<String, List<String>> group = new HashMap();
        StringBuilder errSb = new StringBuilder();
        String[] pros = WRITE_BACK_QTY_PROS;
        int proCount = pros.length;

        for (int index = 0; index < proCount; ++index) {
            String proStr = pros[index];
            String realBalCol = colsMap.getByBalCol(proStr);
            IDataEntityProperty pro = type.findProperty(realBalCol);
            if (pro == null) {
                errSb.append(proStr).append(" ");
            } else {
                String tableGroup = pro.getTableGroup();
                if (tableGroup == null) {
                    tableGroup = "null";
                }

                List<String> cols = group.get(tableGroup);
                if (cols == null) {
                    cols = new ArrayList();
                    group.put(tableGroup, cols);
                }

                cols.add(proStr);
            }
        }

        if (errSb.length() > 0) {
            String msg1 = String.format(ResManager.loadKDString("预留映射配置中预留供应模型没有配置以下字段映射：%1$s字段。", "InItReserveAggHelper_2", "mpscmm-mscommon-reserve", new Object[0]), errSb.toString());
            throw new KDBizException(msg1);
        } else {
            return group;
        }
    }

    /**
     * Resolves each standard column through the mapping to a property and returns its DB alias,
     * keeping the input order. Columns reaching here were already found by getTbGroup.
     */
    private static List<String> parse2BalBdCol(List<String> stBalCols, MainEntityType balEntityType, ColsMap tempColsMap) {
        List<String> dbCols = new ArrayList(stBalCols.size());
        Iterator colIterator = stBalCols.iterator();

        while (colIterator.hasNext()) {
            String stBalCol = (String) colIterator.next();
            dbCols.add(balEntityType.findProperty(tempColsMap.getByBalCol(stBalCol)).getAlias());
        }

        return dbCols;
    }

    /**
     * Builds one parameter row per record, in record order, so row i of the add list and row i of
     * the undo list refer to the same record.
     */
    private static List<Object[]> getParams(Collection<DynamicObject> records, List<String> cols, boolean isAddQty) {
        List<Object[]> params = new ArrayList(records.size());
        Iterator recordIterator = records.iterator();

        while (recordIterator.hasNext()) {
            DynamicObject record = (DynamicObject) recordIterator.next();
            params.add(getParam4WriteBack(record, cols, isAddQty));
        }

        return params;
    }

    /**
     * Fills one slot per quantity column in list order, taking the record field named by
     * STD_BAL_COL_MAP and negating it for the undo batch; bal_id goes last as the WHERE FID value.
     * Example: columns [reserve_base_qty, reserve_qty] on a record with base_qty 4, qty 2 and
     * bal_id 99 give [4, 2, 99], or [-4, -2, 99] for the undo.
     */
    private static Object[] getParam4WriteBack(DynamicObject record, List<String> qtyCols, boolean isAddQty) {
        Object[] param = new Object[qtyCols.size() + 1];
        int i = 0;
        Iterator colIterator;
        String qtyCol;
        if (isAddQty) {
            for (colIterator = qtyCols.iterator(); colIterator.hasNext(); param[i++] = record.getBigDecimal(STD_BAL_COL_MAP.get(qtyCol))) {
                qtyCol = (String) colIterator.next();
            }
        } else {
            for (colIterator = qtyCols.iterator(); colIterator.hasNext(); param[i++] = record.getBigDecimal(STD_BAL_COL_MAP.get(qtyCol)).negate()) {
                qtyCol = (String) colIterator.next();
            }
        }

        param[i] = record.getLong("bal_id");
        return param;
    }

    /**
     * Checks each scheme group with its own mapping. A missing mapping is passed as null and
     * replaced by the balance default inside checkAfterWriteBack.
     */
    private static void batchCheckAfterWriteBack(String bal, Map<Object, Collection<DynamicObject>> records, Map<String, ColsMap> colsMap) {
        Iterator entryIterator = records.entrySet().iterator();

        while (entryIterator.hasNext()) {
            Map.Entry<Object, Collection<DynamicObject>> entry = (Map.Entry) entryIterator.next();
            String key = bal + entry.getKey();
            checkAfterWriteBack(bal, entry.getValue(), colsMap.get(key));
        }

    }

    /**
     * Reads the balance rows referenced by the records' bal_id values and throws a KDBizException
     * naming bal if any has a base quantity below its reserved quantity. When INV0007 is on,
     * inserted sp quantities are added to the reserved side. It is the same test as
     * checkNegativeInventoryForAgg, but run on the given balance table with its mapping.
     */
    private static void checkAfterWriteBack(String bal, Collection<DynamicObject> records, ColsMap colsMap) {
        Set<Object> balIds = new HashSet(records.size());
        Iterator recordIterator = records.iterator();

        while (recordIterator.hasNext()) {
            DynamicObject record = (DynamicObject) recordIterator.next();
            balIds.add(record.get("bal_id"));
        }

        if (colsMap == null) {
            colsMap = ColsMap.getDefaultColsMap(bal);
        }

        String baseQty = colsMap.getByBalCol("baseqty");
        String reserveBaseQty = colsMap.getByBalCol("reserve_base_qty");
        DataSet dataSet;
        if (ReserveCommonHelper.getScmParam("INV0007")) {
            QFilter qFilter = new QFilter("id", "in", balIds);
            dataSet = BalQuery.getBalData4NegativeCheck(bal, qFilter, new String[]{baseQty, reserveBaseQty, "id", "keycol"});
            QFilter spQFilter = new QFilter("invid", "in", balIds);
            DataSet spDataSet = QueryServiceHelper.queryDataSet(BalanceHelper.class.getName() + ":checkAfterWriteBack", "msmod_reserve_bal_sp", "invid,baseqty as reservebaseqty", new QFilter[]{spQFilter}, null);
            spDataSet = spDataSet.groupBy(new String[]{"invid"}).sum("reservebaseqty").finish();
            dataSet = dataSet.leftJoin(spDataSet).on("id", "invid").select(dataSet.getRowMeta().getFieldNames(), spDataSet.getRowMeta().getFieldNames()).finish();
            dataSet = dataSet.filter(StringUtils.join(new String[]{baseQty, "<", reserveBaseQty, "+reservebaseqty"}));
        } else {
            QFilter idFs = QFilter.of(getQtyStrFs(colsMap), new Object[0]);
            idFs = idFs.and("id", "in", balIds);
            dataSet = BalQuery.getBalData4NegativeCheck(bal, idFs, new String[]{baseQty, reserveBaseQty, "id", "keycol"});
        }

        if (dataSet.hasNext()) {
            String msg = ResUtil.formatMsg(ResManager.loadKDString("预留失败,可用数量或预留数量出现负数，请重新计算预留。", "ReserveRecordHandler_0", "mpscmm-mscommon-reserve", new Object[0]), "ReserveRecordHandler_0");
            String msg1 = ResUtil.formatMsg(ResManager.loadKDString("反写余额表【%1$s】失败，原因为", "ReserveRecordHandler_2", "mpscmm-mscommon-reserve", new Object[0]), "ReserveRecordHandler_2", bal);
            throw new KDBizException(msg1 + msg);
        }
    }

    /**
     * Builds the filter text comparing mapped base quantity with mapped reserved base quantity;
     * for example, "baseqty < reserve_base_qty" when both names map to themselves.
     */
    private static String getQtyStrFs(ColsMap colsMap) {
        StringBuilder fsStr = new StringBuilder();
        fsStr.append(colsMap.getByBalCol("baseqty"));
        fsStr.append(" < ");
        fsStr.append(colsMap.getByBalCol("reserve_base_qty"));
        return fsStr.toString();
    }

    /**
     * Same comparison built from a plain map of standard to actual column names. Here the operator
     * is written " <" with no trailing space.
     */
    public static String getQtyStrFs(Map<String, String> balColMap) {
        StringBuilder fsStr = new StringBuilder();
        fsStr.append(balColMap.get("baseqty"));
        fsStr.append(" <");
        fsStr.append(balColMap.get("reserve_base_qty"));
        return fsStr.toString();
    }

    @Deprecated
    public static UpdateRule getBalanceUpdateRule(String billName) {
        // Returns null on every call; it carries no rule.
        return null;
    }

    /**
     * Releases reservations. Quantities are negated in place, written back per balance table
     * without the negative check, then negated again so the caller gets its records back with the
     * original signs. The mapping for each balance table comes from provideColsMapNew, whose keys
     * match what writeBackBalQty looks up.
     */
    public static void removeReservedBalance(List<DynamicObject> records) {
        reverseRecordQty(records);
        Map<String, List<DynamicObject>> groupedRecordMap = groupByBalanceTable(records);
        Iterator entryIterator = groupedRecordMap.entrySet().iterator();

        while (entryIterator.hasNext()) {
            Map.Entry<String, List<DynamicObject>> recordEntry = (Map.Entry) entryIterator.next();
            Map<String, ColsMap> colsMap = provideColsMapNew(recordEntry.getValue(), recordEntry.getKey());
            writeBackBalQty(recordEntry.getKey(), recordEntry.getValue(), colsMap, false);
        }

        reverseRecordQty(records);
    }

    /**
     * Flips the sign of base_qty, qty and qty2nd on each record; calling it twice restores the
     * original values.
     */
    private static void reverseRecordQty(List<DynamicObject> records) {
        Iterator recordIterator = records.iterator();

        while (recordIterator.hasNext()) {
            DynamicObject reserveRecord = (DynamicObject) recordIterator.next();
            reserveRecord.set("base_qty", reserveRecord.getBigDecimal("base_qty").negate());
            reserveRecord.set("qty", reserveRecord.getBigDecimal("qty").negate());
            reserveRecord.set("qty2nd", reserveRecord.getBigDecimal("qty2nd").negate());
        }

    }

    @Deprecated
    public static Map<String, ColsMap> provideColsMap(Collection<DynamicObject> records) {
        int size = records.size();
        Map<String, ColsMap> resultMap = new HashMap(size);
        Iterator recordIterator = records.iterator();

        while (recordIterator.hasNext()) {
            DynamicObject record = (DynamicObject) recordIterator.next();
            resultMap.put(record.getString("bal_obj") + record.get("reserve_scheme"), ColsMapHelper.findBillColMaps(record.getString("bal_obj"), "msmod_std_inv_field"));
        }

        return resultMap;
    }

    /**
     * Looks up the mapping for bal once and stores that single instance under every record's
     * bal_obj plus reserve_scheme key, so records from all schemes share one mapping.
     */
    public static Map<String, ColsMap> provideColsMapNew(Collection<DynamicObject> records, String bal) {
        ColsMap colsMap = ColsMapHelper.findBillColMaps(bal, "msmod_std_inv_field");
        int size = records.size();
        Map<String, ColsMap> resultMap = new HashMap(size);
        Iterator recordIterator = records.iterator();

        while (recordIterator.hasNext()) {
            DynamicObject record = (DynamicObject) recordIterator.next();
            resultMap.put(record.getString("bal_obj") + record.get("reserve_scheme"), colsMap);
        }

        return resultMap;
    }

    /**
     * Groups by bal_obj so that each balance table gets its own write-back call; groups come back
     * in HashMap order, not record order.
     */
    private static Map<String, List<DynamicObject>> groupByBalanceTable(Collection<DynamicObject> records) {
        Map<String, List<DynamicObject>> paramGroup = new HashMap(8);
        Iterator recordIterator = records.iterator();

        while (recordIterator.hasNext()) {
            DynamicObject record = (DynamicObject) recordIterator.next();
            String balObjId = record.getString("bal_obj");
            List<DynamicObject> params = paramGroup.get(balObjId);
            if (params == null) {
                params = new ArrayList();
                paramGroup.put(balObjId, params);
            }

            params.add(record);
        }

        return paramGroup;
    }

    static {
        Map<String, String> tempMap = new HashMap(4);
        tempMap.put("reserve_base_qty", "base_qty");
        tempMap.put("reserve_qty", "qty");
        tempMap.put("reserve_qty2nd", "qty2nd");
        // Wrapped as unmodifiable so the shared lookup cannot be altered through this field.
        STD_BAL_COL_MAP = Collections.unmodifiableMap(tempMap);
    }
}
