/*
 * Runs three scheduled maintenance jobs over reservation data, each using its own new transactions
 * so that one failure does not undo the others. autoReleaseReserveRecord releases reservation
 * records whose expiry date is before today, one record per transaction. dealHighHotTask drains
 * the msmod_reserve_bal_sp staging rows. getDataGroupMap claims those rows and groups them by
 * database route, then getTransIdMap and getValidateDataMap decide, per route, which rows are
 * merged into balance quantities and which reservation records are deleted, and dealOneBalData
 * writes the summed quantities back by batch update. autoCarryReserveOpLog collapses operation
 * logs older than six months into one carry row per balance.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReleaseHelper;
import kd.mpscmm.msbd.reserve.business.ReserveCommonHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.record.BalanceHelper;

public class AutoTaskHelper {
    private static final Log logger = LogFactory.getLog(AutoTaskHelper.class);
    /**
     * Order matters here: dealOneBalData walks this array both to build the balance column list
     * and to fill each parameter row, so the quantities in the SQL and in the parameters line up
     * only because both follow this order.
     */
    private static final String[] WRITE_BACK_QTY_PROS = {"reserve_base_qty", "reserve_qty", "reserve_qty2nd"};
    // balance write-back column -> quantity field of the sp entity
    private static final Map<String, String> SP_BAL_COL_MAP;

    public AutoTaskHelper() {
    }

    public static void autoReleaseReserveRecord() {
        // These thread-cache markers are set before the RESERVE002 check, so they remain set even
        // when the job returns early.
        ThreadCache.put("ReserveOpName", "autoTask");
        ThreadCache.put("ReserveOpType", "delete");
        boolean scmParam = ReserveCommonHelper.getScmParam("RESERVE002");
        if (!scmParam) {
            return;
        }
        // Calendar fields 11 to 14 are hour of day, minute, second and millisecond, so the cutoff
        // is today's midnight. With the strict "<" filter, a record expiring yesterday is
        // released, while one expiring at 09:00 today waits for a later run.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set(11, 0);
        cal.set(12, 0);
        cal.set(13, 0);
        cal.set(14, 0);
        logger.info(StringUtils.join(new Serializable[]{"ReserveService autoReleaseReserveRecord==cal.getTime()==", cal.getTime()}));
        QFilter qFilter = new QFilter("expiredate", "<", cal.getTime());
        DynamicObject[] records = BusinessDataServiceHelper.load("msmod_reserve_record", "id,base_qty,qty,qty2nd,expiredate,ispredict,bal_obj,reserve_scheme,bal_id,aggregateid,bill_obj,bill_id,bill_no,billentry_id,billentry_seq", qFilter.toArray());
        if (records == null || records.length < 1) {
            return;
        }
        logger.info(StringUtils.join(new Serializable[]{"ReserveService autoReleaseReserveRecord==col.length==", records.length}));
        StringBuilder logInfo = new StringBuilder();
        DynamicObject[] recordArray = records;
        int recordCount = records.length;

        // Each record gets its own requiresNew transaction, so a failure marks only that record's
        // work for rollback and the loop moves on to the next record.
        for (int index = 0; index < recordCount; ++index) {
            DynamicObject reserveRecord = recordArray[index];
            TXHandle tx = TX.requiresNew("autoReleaseReserveRecord");
            Throwable primaryError = null;

            try {
                try {
                    List<DynamicObject> recordList = new ArrayList(records.length);
                    // bal_obj and reserve_scheme are loaded as referenced objects and are replaced
                    // by the balance number and the scheme's primary key before the record goes to
                    // removeReserveByReserveRecord. A null bal_obj throws here and is caught like
                    // a release failure.
                    reserveRecord.set("bal_obj", reserveRecord.getDynamicObject("bal_obj").getString("number"));
                    if (reserveRecord.getDynamicObject("reserve_scheme") != null) {
                        reserveRecord.set("reserve_scheme", reserveRecord.getDynamicObject("reserve_scheme").getPkValue());
                    }

                    recordList.add(reserveRecord);
                    logInfo.append("ReserveService autoReleaseReserveRecord==ReserveRecord id:").append(reserveRecord.getString("id")).append(',');
                    logInfo.append("expiredate==").append(reserveRecord.get("expiredate"));
                    ReleaseHelper.removeReserveByReserveRecord(recordList);
                } catch (Throwable releaseError) {
                    logInfo.append(StringUtils.join(new String[]{"===", releaseError.getMessage()}));
                    tx.markRollback();
                }
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (tx != null) {
                    if (primaryError != null) {
                        try {
                            tx.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        tx.close();
                    }
                }

            }
        }

        // logInfo gets an id and expiry line for every processed record, not only for failed ones,
        // so this error-level entry is written whenever at least one record was processed.
        if (logInfo.length() > 0) {
            logger.error(logInfo.toString());
        }

    }

    public static void dealHighHotTask() {
        // INV0007 gates the whole merge job; when it is off, the staging rows are left untouched.
        boolean e = ReserveCommonHelper.getScmParam("INV0007");
        if (e) {
            String spEntityName = "msmod_reserve_bal_sp";
            List<Long> exitReserveList = new ArrayList(1024);
            // getDataGroupMap also fills exitReserveList with the ids of referenced reservation
            // records that still exist, and getValidateDataMap relies on that list to decide
            // deletions.
            Map<String, List<DynamicObject>> routeDataMap = getDataGroupMap(spEntityName, exitReserveList);
            Iterator routeIterator = routeDataMap.entrySet().iterator();

            while (routeIterator.hasNext()) {
                Entry<String, List<DynamicObject>> entry = (Entry) routeIterator.next();
                String routeKey = entry.getKey();
                List<DynamicObject> dataList = (List) entry.getValue();
                // A staging row whose transid appears in this map is merged into its balance. A
                // row whose non-zero transid is absent is not merged; only its reservation record
                // may be queued for deletion.
                Map<Long, Long> tranIdMap = getTransIdMap(routeKey);
                List<Object[]> delTranIdList = new ArrayList(dataList.size());
                List<Long> delReserveIdList = new ArrayList(8);
                List<Long> spIdList = new ArrayList(dataList.size());
                Map<String, Map<Long, DynamicObject>> balDataMap = getValidateDataMap(exitReserveList, dataList, tranIdMap, delTranIdList, delReserveIdList, spIdList);
                // The write-back of all balance groups and the deletion of this route's staging
                // rows and queued reservation records share one transaction. If anything throws,
                // that transaction is rolled back and continue skips the async info deletion
                // below, leaving those rows for a later run.
                TXHandle tx = TX.requiresNew("dealHighHotTask:writeBackQty");
                Throwable writeBackError = null;

                try {
                    try {
                        Iterator balIterator = balDataMap.entrySet().iterator();

                        while (balIterator.hasNext()) {
                            Entry<String, Map<Long, DynamicObject>> balDataEntry = (Entry) balIterator.next();
                            dealOneBalData(balDataEntry);
                        }

                        // spIdList holds every staging row of this route, merged or not, so all of
                        // them are removed once the write-back succeeds.
                        DeleteServiceHelper.delete(spEntityName, (new QFilter("id", "in", spIdList)).toArray());
                        DeleteServiceHelper.delete("msmod_reserve_record", (new QFilter("id", "in", delReserveIdList)).toArray());
                    } catch (Exception writeBackException) {
                        logger.error(writeBackException);
                        tx.markRollback();
                        continue;
                    }
                } catch (Throwable error) {
                    writeBackError = error;
                    throw error;
                } finally {
                    if (tx != null) {
                        if (writeBackError != null) {
                            try {
                                tx.close();
                            } catch (Throwable closeError) {
                                writeBackError.addSuppressed(closeError);
                            }
                        } else {
                            tx.close();
                        }
                    }

                }

                // Async info rows are deleted in a separate transaction after the write-back
                // transaction has closed. A failure here is logged and rolled back without undoing
                // the balance update.
                TXHandle txDelete = TX.requiresNew("dealHighHotTask:deleteTrans");
                Throwable deleteError = null;

                try {
                    try {
                        executeBatch(routeKey, "delete from t_reserve_async_info where fid = ? ", delTranIdList);
                    } catch (Exception deleteException) {
                        logger.error(deleteException);
                        txDelete.markRollback();
                    }
                } catch (Throwable error) {
                    deleteError = error;
                    throw error;
                } finally {
                    if (txDelete != null) {
                        if (deleteError != null) {
                            try {
                                txDelete.close();
                            } catch (Throwable closeError) {
                                deleteError.addSuppressed(closeError);
                            }
                        } else {
                            txDelete.close();
                        }
                    }

                }
            }

        }
    }

    /**
     * Walks the staging rows of one route, fills the three output lists, and returns the rows to
     * merge grouped by balance entity number and then by invid. Rows with transid 0, or with a
     * transid present in tranIdMap, are merged. Rows with a non-zero transid missing from
     * tranIdMap add nothing to balances; their reservation record is queued for deletion only if
     * it appears in exitReserveList.
     */
    private static Map<String, Map<Long, DynamicObject>> getValidateDataMap(List<Long> exitReserveList, List<DynamicObject> dataList, Map<Long, Long> tranIdMap, List<Object[]> delTranIdList, List<Long> delReserveIdList, List<Long> spIdList) {
        Map<String, Map<Long, DynamicObject>> balGroupDataMap = new HashMap(8);
        Iterator dataIterator = dataList.iterator();

        while (dataIterator.hasNext()) {
            DynamicObject data = (DynamicObject) dataIterator.next();
            spIdList.add(data.getLong("id"));
            long transId = data.getLong("transid");
            // The async info fid is queued whenever the transid is found, whichever branch below
            // the row then takes.
            if (tranIdMap.get(transId) != null) {
                delTranIdList.add(new Object[]{tranIdMap.get(transId)});
            }

            String balNumber = data.getString("balancename");
            if (transId != 0L && tranIdMap.get(transId) == null) {
                long reserveId = data.getLong("reserverecordid");
                if (exitReserveList.contains(reserveId)) {
                    delReserveIdList.add(reserveId);
                }
            } else {
                Map<Long, DynamicObject> dataMap = (Map) balGroupDataMap.get(balNumber);
                long invId = data.getLong("invid");
                if (dataMap == null) {
                    dataMap = new HashMap(1024);
                    ((Map) dataMap).put(invId, data);
                    balGroupDataMap.put(balNumber, dataMap);
                } else {
                    // Rows for the same balance and invid are folded into the first row seen,
                    // which is changed in place. For example, two rows for invid 5 with qty 3 and
                    // 4 leave one row with qty 7, and the second row does not enter the map.
                    DynamicObject exitData = (DynamicObject) ((Map) dataMap).get(invId);
                    if (exitData == null) {
                        ((Map) dataMap).put(invId, data);
                    } else {
                        exitData.set("baseqty", exitData.getBigDecimal("baseqty").add(data.getBigDecimal("baseqty")));
                        exitData.set("qty", exitData.getBigDecimal("qty").add(data.getBigDecimal("qty")));
                        exitData.set("qty2nd", exitData.getBigDecimal("qty2nd").add(data.getBigDecimal("qty2nd")));
                    }
                }
            }
        }

        return balGroupDataMap;
    }

    /**
     * Maps ftransid to fid for every row of t_reserve_async_info on the route. If two rows share
     * an ftransid, the one read later wins.
     */
    public static Map<Long, Long> getTransIdMap(String routeKey) {
        DataSet tranDataSet = DB.queryDataSet("AutoTaskHelper:dealHighHotTask", new DBRoute(routeKey), "select fid,ftransid from t_reserve_async_info");
        Map<Long, Long> tranIdMap = new HashMap(1024);

        while (tranDataSet.hasNext()) {
            Row row = tranDataSet.next();
            tranIdMap.put(row.getLong("ftransid"), row.getLong("fid"));
        }

        return tranIdMap;
    }

    /**
     * Resolves the physical columns of one balance entity and batch-updates its rows, with one
     * parameter row per invid. Each of the three write-back properties is mapped through the
     * msmod_std_inv_field column map to the balance's real field, and that field's alias becomes
     * an SQL column.
     */
    private static void dealOneBalData(Entry<String, Map<Long, DynamicObject>> balDataEntry) {
        String balNumber = balDataEntry.getKey();
        MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType(balNumber);
        ColsMap colMap = ColsMapHelper.findBillColMaps(balNumber, "msmod_std_inv_field");
        List<String> qtyCols = new ArrayList(8);
        List<String> realQtyCols = new ArrayList(8);
        String aTag = null;
        String[] qtyPros = WRITE_BACK_QTY_PROS;
        int proCount = qtyPros.length;

        for (int index = 0; index < proCount; ++index) {
            String proStr = qtyPros[index];
            String realBalCol = colMap.getByBalCol(proStr);
            IDataEntityProperty pro = balEntityType.findProperty(realBalCol);
            // The loop keeps only the table group of the last property, and that single value is
            // passed to getWriteBackSql. A null group is passed as the string "null".
            aTag = pro.getTableGroup();
            if (aTag == null) {
                aTag = "null";
            }

            qtyCols.add(proStr);
            realQtyCols.add(pro.getAlias());
        }

        String updateSql = BalanceHelper.getWriteBackSql(balEntityType.getAlias(), aTag, realQtyCols);
        List<Object[]> balParamList = new ArrayList(1024);
        Iterator dataIterator = ((Map) balDataEntry.getValue()).values().iterator();

        while (dataIterator.hasNext()) {
            DynamicObject data = (DynamicObject) dataIterator.next();
            // Each parameter row holds the three quantities in WRITE_BACK_QTY_PROS order, read as
            // baseqty, qty and qty2nd through SP_BAL_COL_MAP, followed by invid in the last slot.
            // With three properties the array has four slots.
            Object[] balParam = new Object[qtyCols.size() + 1];
            int i = 0;

            String qtyCol;
            // The quantity is read in the loop's update clause, after the body has assigned
            // qtyCol, so slot i receives the quantity for the i-th column.
            for (Iterator qtyColIterator = qtyCols.iterator(); qtyColIterator.hasNext(); balParam[i++] = data.getBigDecimal(SP_BAL_COL_MAP.get(qtyCol))) {
                qtyCol = (String) qtyColIterator.next();
            }

            balParam[i] = data.getLong("invid");
            balParamList.add(balParam);
        }

        executeBatch(balEntityType.getDBRouteKey(), updateSql, balParamList);
    }

    /**
     * Reads every staging row without a filter, groups those not skipped by checkDataIsOverTime
     * into lists keyed by dbroutekey, and returns that map. With no rows, it returns an empty map
     * and exitReserveList stays empty.
     */
    public static Map<String, List<DynamicObject>> getDataGroupMap(String spEntityName, List<Long> exitReserveList) {
        Map<String, List<DynamicObject>> routeDataMap = new HashMap(8);
        DynamicObjectCollection dataCols = QueryServiceHelper.query(spEntityName, "id,transid,dbroutekey,balancename,invid,reserverecordid,baseqty,qty,qty2nd,createdate,opstatus", (QFilter[]) null);
        if (dataCols.size() > 0) {
            List<Long> reserveRecordIdList = new ArrayList(dataCols.size());
            List<Object[]> spIdList = new ArrayList(dataCols.size());
            Iterator dataIterator = dataCols.iterator();

            while (dataIterator.hasNext()) {
                DynamicObject data = (DynamicObject) dataIterator.next();
                // Every row read, including the skipped ones, is queued for the ONMERGE status
                // update.
                spIdList.add(new Object[]{data.getLong("id")});
                if (!checkDataIsOverTime(data)) {
                    String routeKey = data.getString("dbroutekey");
                    List<DynamicObject> dataList = (List) routeDataMap.get(routeKey);
                    if (dataList == null) {
                        dataList = new ArrayList(1024);
                        routeDataMap.put(routeKey, dataList);
                    }

                    ((List) dataList).add(data);
                    reserveRecordIdList.add(data.getLong("reserverecordid"));
                }
            }

            // The status update runs in its own transaction on the "scm" route and closes before
            // any merging starts. A failure is rethrown, so dealHighHotTask stops before
            // processing any route.
            TXHandle tx = TX.requiresNew("getDataGroupMap:updateReserveHighHotDataStatus");
            Throwable primaryError = null;

            try {
                try {
                    executeBatch("scm", "update t_msmod_reserve_bal_sp set fopstatus='ONMERGE' where fid = ? ", spIdList);
                } catch (Exception updateException) {
                    logger.error(updateException);
                    tx.markRollback();
                    throw updateException;
                }
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (tx != null) {
                    if (primaryError != null) {
                        try {
                            tx.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        tx.close();
                    }
                }

            }

            // Only ids still present in msmod_reserve_record are added to exitReserveList.
            DynamicObjectCollection reserveCols = QueryServiceHelper.query("msmod_reserve_record", "id", new QFilter[]{new QFilter("id", "in", reserveRecordIdList)});
            Iterator recordIterator = reserveCols.iterator();

            while (recordIterator.hasNext()) {
                DynamicObject record = (DynamicObject) recordIterator.next();
                exitReserveList.add(record.getLong("id"));
            }
        }

        return routeDataMap;
    }

    // true when the row is already being merged and was created within the last two hours
    private static boolean checkDataIsOverTime(DynamicObject data) {
        String opStatus = data.getString("opstatus");
        if ("ONMERGE".equals(opStatus)) {
            Date createDate = data.getDate("createdate");
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // Calendar field 10 is the hour, so the window is the last two hours. With the time
            // now at 14:00, an ONMERGE row created at 12:30 is skipped, while one created at 11:00
            // is taken up again.
            cal.add(10, -2);
            return cal.getTime().before(createDate);
        } else {
            return false;
        }
    }

    /**
     * Runs one SQL statement as a batch on the given route, with one execution per parameter array
     * after BalanceHelper.sortSqlParamList has processed the list. Despite the parameter name, it
     * is used for updates as well as deletes.
     */
    private static void executeBatch(String routeKey, String sql, List<Object[]> delTranIdList) {
        DB.executeBatch(new DBRoute(routeKey), sql, BalanceHelper.sortSqlParamList(delTranIdList));
    }

    public static void autoCarryReserveOpLog() {
        // The whole carry runs in one transaction, so the delete and the save of carry rows
        // succeed or roll back together.
        TXHandle tx = TX.requiresNew("autoCarryReserveOpLog");
        Throwable primaryError = null;

        try {
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                // Calendar field 2 is the month, so the cutoff is midnight six months before
                // today.
                cal.add(2, -6);
                cal.set(11, 0);
                cal.set(12, 0);
                cal.set(13, 0);
                cal.set(14, 0);
                Date expireDate = cal.getTime();
                String logEntityName = "msmod_reserve_oplog";
                QFilter qFilter = new QFilter("createdate", "<", expireDate);
                // Rows with reserveid 0 are left out of the sums, but they still fall under the
                // delete below, which uses only the date filter.
                QFilter reserveFilter = new QFilter("reserveid", "!=", 0);
                DataSet logSet = QueryServiceHelper.queryDataSet("kd.mpscmm.msbd.reserve.business.helper.AutoTaskHelper.autoCarryReserveOpLog", logEntityName, "balobj,balid,baseqty,qty,qty2nd", new QFilter[]{qFilter, reserveFilter}, (String) null);
                // Sums quantities per balance object and id. For example, logs of +10 and -4 base
                // quantity for one balance yield one group with baseqty 6.
                logSet = logSet.groupBy(new String[]{"balobj", "balid"}).sum("baseqty").sum("qty").sum("qty2nd").finish();
                if (logSet == null) {
                    return;
                }

                List<DynamicObject> logList = new ArrayList(124);
                long userId = 0L;

                while (logSet.hasNext()) {
                    Row row = logSet.next();
                    BigDecimal baseQty = row.getBigDecimal("baseqty");
                    // A group whose base quantity sums to zero gets no carry row, even if its qty
                    // or qty2nd does not sum to zero.
                    if (baseQty.compareTo(BigDecimal.ZERO) != 0) {
                        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_oplog");
                        // With reserveid 1, the carry row passes the reserveid != 0 filter on a
                        // later run. With createdate equal to the cutoff, it is not matched by the
                        // strict "<" delete in this run, so a later run folds it into the next
                        // carry.
                        logObj.set("reserveid", 1L);
                        logObj.set("creater", userId);
                        logObj.set("createdate", expireDate);
                        logObj.set("balobj", row.getString("balobj"));
                        logObj.set("balid", row.getLong("balid"));
                        logObj.set("baseqty", row.getBigDecimal("baseqty"));
                        logObj.set("qty", row.getBigDecimal("qty"));
                        logObj.set("qty2nd", row.getBigDecimal("qty2nd"));
                        logObj.set("op", "carry");
                        logObj.set("optype", "carry");
                        logList.add(logObj);
                    }
                }

                DeleteServiceHelper.delete(logEntityName, new QFilter[]{qFilter});
                SaveServiceHelper.save(logList.toArray(new DynamicObject[logList.size()]));
            } catch (Exception carryException) {
                tx.markRollback();
                logger.error(carryException);
            }
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (tx != null) {
                if (primaryError != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }
            }

        }

    }

    static {
        // Builds the read-only mapping from write-back property to staging quantity field that
        // dealOneBalData uses.
        Map<String, String> tempMap = new HashMap(4);
        tempMap.put("reserve_base_qty", "baseqty");
        tempMap.put("reserve_qty", "qty");
        tempMap.put("reserve_qty2nd", "qty2nd");
        SP_BAL_COL_MAP = Collections.unmodifiableMap(tempMap);
    }
}
