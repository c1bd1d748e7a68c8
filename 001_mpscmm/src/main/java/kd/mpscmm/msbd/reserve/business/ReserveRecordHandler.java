/*
 * Saves reservation records and keeps balance tables in step with them, and applies, reverses or
 * removes release quantities against those records. Create paths save the records, log them, group
 * the records that are neither weak nor predict by their "bal_obj" value, fetch column mappings
 * per group from BalanceHelper and call BalanceHelper.writeBackBalQty with true for create and
 * false for release. Release paths sum release rows per reserve record, subtract the totals from
 * the record quantities with one batched SQL update, reject any record that drops below zero, then
 * send the negated totals to the balance write-back. Removal paths negate each record's
 * quantities, reuse the release write-back, log and then delete, all in a new transaction.
 */
package kd.mpscmm.msbd.reserve.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ReserveOpLogHelper;
import kd.mpscmm.msbd.reserve.business.record.BalanceHelper;
import kd.mpscmm.msbd.reserve.business.record.ReleaseData;
import kd.mpscmm.msbd.reserve.business.record.ReserveRecordHelper;
import kd.mpscmm.msbd.reserve.common.util.ResUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * All members are static and the class keeps no fields, so calls share state only through the
 * database, the open transaction and the ThreadCache keys set by some methods.
 */
public class ReserveRecordHandler {

    /**
     * 创建预留记录并写回余额
     *
     * @param balName 余额对象
     * @param records 预留/释放数据
     */
    @Deprecated
    public static void createReserveRecord(String balName,Collection<DynamicObject> records) {

        checkReserveRecord(balName, records);

        // Saving comes first: if it fails, a KDBizException is thrown before any log is written or
        // any balance is touched.
        saveReserveRecord(records);

        ReserveOpLogHelper.createNewLogByRecord(records, false);

        // Unlike createReserveRecordNew, every record goes to the single balance object named by
        // balName, without grouping and without skipping weak or predict records, and the column
        // mappings come from BalanceHelper.provideColsMap.
        writeBackBalQty(balName,records);

    }
    private static void checkReserveRecord(String balName,Collection<DynamicObject> records){
    }

    /**
     * 新事务中创建预留记录并写回余额，失败回滚
     * */
    public static void createReserveRecord(Collection<DynamicObject> records) {

        // Null or empty input returns before any transaction is opened.
        if (records == null || records.size() == 0) {
            return;
        }

        // The create runs in its own new transaction, apart from the caller's; any exception marks
        // it for rollback and is rethrown unchanged, and the finally block closes the handle on
        // both paths. saveReserveRecord uses TX.required, so it joins this transaction.
        TXHandle requiresNew = TX.requiresNew("createReserveRecord");

        try {
            createReserveRecordNew(records);
        } catch (Exception e) {
            requiresNew.markRollback();
            throw e;
        } finally {
            requiresNew.close();
        }
    }

    /**
     * 预留记录及余额写回
     *
     * @param records 待保存的预留记录
     */
    @Deprecated
    public static void saveReserveRecordNoTrans(Collection<DynamicObject> records) {
        //预留记录
        saveReserveRecord(records);

        //预留记录日志
        ReserveOpLogHelper.createNewLogByRecord(records, false);

        //余额写回
        //1.按余额对象分组
        Map<String, List<DynamicObject>> params = groupByBalanceTable(records);

        // One write-back per balance object, using the false flag of writeBackBalQty4Release,
        // while createReserveRecordNew uses the true flag.
        for (Map.Entry<String, List<DynamicObject>> param : params.entrySet()) {

            //2.获取余额各列映射
            Map<String, ColsMap> colsMap = BalanceHelper.provideColsMapNew(param.getValue(), param.getKey());

            //3.余额写回
            writeBackBalQty4Release(param.getKey(), param.getValue(), colsMap);

        }

    }

    /**
     * 保存预留记录并更新余额
     *
     * @param records 待保存的预留记录
     */
    public static void saveNewReserveRecord(Collection<DynamicObject> records){

        //预留记录
        saveReserveRecord(records);

        //余额写回
        //1.按余额对象分组
        Map<String, List<DynamicObject>> params = groupByBalanceTable(records);

        // No operation log is written on this path; only save and a write-back per balance object
        // with the false flag.
        for (Map.Entry<String, List<DynamicObject>> param : params.entrySet()) {

            //2.获取余额各列映射
            Map<String, ColsMap> colsMap = BalanceHelper.provideColsMapNew(param.getValue(), param.getKey());

            //3.余额写回
            writeBackBalQty4Release(param.getKey(), param.getValue(), colsMap);

        }

    }

    /**
     * Runs inside whatever transaction the caller holds. Weak and predict records are saved and
     * logged but dropped by groupByBalanceTable, so they never reach a balance.
     */
    public static void createReserveRecordNew(Collection<DynamicObject> records) {

        //预留记录
        saveReserveRecord(records);

        //预留记录日志
        ReserveOpLogHelper.createNewLogByRecord(records, false);

        //余额写回
        //1.按余额对象分组
        Map<String, List<DynamicObject>> params = groupByBalanceTable(records);

        for (Map.Entry<String, List<DynamicObject>> param : params.entrySet()) {

            //2.获取余额各列映射
            Map<String, ColsMap> colsMap = BalanceHelper.provideColsMapNew(param.getValue(), param.getKey());

            //3.余额写回
            writeBackBalQty4Create(param.getKey(), param.getValue(), colsMap);

        }

    }

    /**
     * 释放需求/冲销预留等减去余额
     */
    public static void releaseReserveRecord(Collection<DynamicObject> records) {
        // 余额写回
        // 1.按余额对象分组
        Map<String, List<DynamicObject>> groupedRecordMap = groupByBalanceTable(records);

        // Records are neither saved nor logged here. Callers pass records whose quantities already
        // hold the negated delta, as writeBackBal and removeReserveBalance do, and each group is
        // written back with the false flag.
        for (Map.Entry<String, List<DynamicObject>> recordEntry : groupedRecordMap.entrySet()) {
            // 2.获取余额各列映射
            Map<String, ColsMap> colsMap = BalanceHelper.provideColsMapNew(recordEntry.getValue(),
                    recordEntry.getKey());

            // 3.余额写回
            writeBackBalQty4Release(recordEntry.getKey(), recordEntry.getValue(), colsMap);
        }
    }

    /**
     * 释放需求/冲销预留等加上余额
     */
    public static void unReleaseReserveRecord(Collection<DynamicObject> records) {
        // 余额写回
        // 1.按余额对象分组
        Map<String, List<DynamicObject>> groupedRecordMap = groupByBalanceTable(records);

        // Same grouping as releaseReserveRecord but the flag passed to BalanceHelper is true;
        // writeBackBal takes this path when checkNegative is true.
        for (Map.Entry<String, List<DynamicObject>> recordEntry : groupedRecordMap.entrySet()) {
            // 2.获取余额各列映射
            Map<String, ColsMap> colsMap = BalanceHelper.provideColsMapNew(recordEntry.getValue(), recordEntry.getKey());

            // 3.余额写回
            BalanceHelper.writeBackBalQty(recordEntry.getKey(), recordEntry.getValue(), colsMap, true);
        }
    }

    private static void saveReserveRecord(Collection<DynamicObject> records) {

        // TX.required joins an open transaction, such as the one from createReserveRecord, or
        // opens one when none exists.
        TXHandle requiresNew = TX.required("saveReserveRecord");

        try {
            //保存
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));

        } catch (Exception e) {
            // Marking rollback here also marks any outer transaction this one joined. The original
            // exception is replaced by a KDBizException with a localized message, so its text is
            // not passed on.
            requiresNew.markRollback();
            // 提示保存失败
            String msg = ResUtil.formatMsg(ResManager
                    .loadKDString("保存余额记录失败。", "ReserveRecordHandler_1", "mpscmm-mscommon-reserve",
                            new Object[0]), "ReserveRecordHandler_1");
            throw new KDBizException(msg);
        } finally {
            requiresNew.close();
        }

    }

    /**
     * Gets the mappings from the records alone, not by balance object, and writes back with the
     * create flag.
     */
    private static void writeBackBalQty(String bal, Collection<DynamicObject> records) {

        //2.获取余额各列映射
        Map<String, ColsMap>  colsMap = BalanceHelper.provideColsMap(records);

        //3.余额写回
        writeBackBalQty4Create(bal,records, colsMap);

    }

    /**
     * writeBackBalQty4Create and writeBackBalQty4Release differ only in the boolean handed to
     * BalanceHelper.writeBackBalQty: true here, false in the release variant.
     */
    private static void writeBackBalQty4Create(String bal,Collection<DynamicObject> records, Map<String, ColsMap> colsMap) {

        boolean writeBack = true;

        BalanceHelper.writeBackBalQty(bal, records, colsMap, writeBack);

    }


    private static void writeBackBalQty4Release(String bal,Collection<DynamicObject> records, Map<String, ColsMap> colsMap) {

        boolean writeBack = false;

        BalanceHelper.writeBackBalQty(bal, records, colsMap, writeBack);

    }


    /**
     * 按余额对象分组
     */
    private static Map<String, List<DynamicObject>> groupByBalanceTable(Collection<DynamicObject> records) {
        // Key is the string value of "bal_obj", and each list keeps input order. Example: A (bal
        // X), B (weak, bal X), C (bal Y) give {X: [A], Y: [C]}.
        Map<String, List<DynamicObject>> paramGroup = new HashMap<>(8);
        for (DynamicObject record : records) {
            String balObjId = record.getString("bal_obj");
            boolean isWeak = record.getBoolean("isweak");
            boolean isPredict = record.getBoolean("ispredict");
            // 弱预留和预测预留不写回余额
            if (isWeak || isPredict) {
                continue;
            }
            List<DynamicObject> params = paramGroup.get(balObjId);
            if (params == null) {
                params = new ArrayList<>();
                paramGroup.put(balObjId, params);
            }
            params.add(record);
        }
        return paramGroup;
    }


    /**
     * 获取释放写回数据
     */
    private static List<Object[]> getParam4Reserve(Collection<ReleaseData> releaseDatas) {

        List<Object[]> params = new ArrayList<>(releaseDatas.size());

        for (ReleaseData data : releaseDatas) {
            // The four values line up with the four placeholders of the UPDATE built in
            // releaseQty: base_qty, qty, qty2nd, then the reserve id for the WHERE FID clause.
            Object[] param = new Object[4];
            param[0] = data.getBaseQty();
            param[1] = data.getQty();
            param[2] = data.getQty2nd();
            param[3] = data.getReserveId();
            params.add(param);
        }

        return params;
    }

    /**
     * 初始化释放记录
     */
    private static void initReleaseDatas(List<DynamicObject> releaseDatas) {
        // Every row gets the same timestamp and the current user, and ids come from one batch call
        // sized to the list and are handed out in list order.
        Date now = TimeServiceHelper.now();
        Long creator = RequestContext.get().getCurrUserId();
        long[] ids = DB.genGlobalLongIds(releaseDatas.size());
        int count = 0;
        for (DynamicObject releaseData : releaseDatas) {
            releaseData.set("creater", creator);
            releaseData.set("create_date", now);
            releaseData.set("id", ids[count++]);
        }
    }

    /**
     * 释放数量写回
     *
     * @param releaseDatas 释放数据
     * @param isUnDo 是否反向释放,此处为解除释放
     * @param checkNegative 释放解除时是否变为负数
     * @param needTransAction 是否走事务,true-走事务
     */
    private static void reserveReleaseQty(List<DynamicObject> releaseDatas, boolean isUnDo, boolean checkNegative,
                                          boolean needTransAction) {
        // Null or empty input returns before any sign change or transaction.
        if (releaseDatas == null || releaseDatas.isEmpty()) {
            return;
        }
        // Undo negates the caller's objects in place, so the later "column - ?" update adds the
        // amount back. Example: a release of 5 becomes -5 and the record grows by 5. The forward
        // path instead stamps new id, creator and date on the rows.
        if (isUnDo) {
            for (DynamicObject releaseData : releaseDatas) {
                releaseData.set("base_qty", releaseData.getBigDecimal("base_qty").negate());
                releaseData.set("qty", releaseData.getBigDecimal("qty").negate());
                releaseData.set("qty2nd", releaseData.getBigDecimal("qty2nd").negate());
            }
        } else {
            initReleaseDatas(releaseDatas);
        }

        // Summing happens after the sign change, so the per-record totals carry the same sign as
        // the rows.
        Map<Object, ReleaseData> releaseDataMap = groupReleaseData(releaseDatas);

        // With needTransAction true the quantity update, release log and balance write-back share
        // one new transaction that any failure rolls back; with false they run in the caller's
        // transaction, as releaseReserveRollBackQty does. realDelete is always true from this
        // method.
        if (needTransAction) {
            TXHandle requiresNew = TX.requiresNew("reserveReleaseQty");
            try {
                // 释放数量调整
                releaseQty(releaseDatas, releaseDataMap, isUnDo, true);
                // 增加释放日志的创建
                ReserveOpLogHelper.createNewLogByReleaseRecord(releaseDatas);
                // 余额写回
                writeBackBal(releaseDataMap, checkNegative);
            } catch (Exception e) {
                requiresNew.markRollback();
                throw e;
            } finally {
                requiresNew.close();
            }
        } else {
            // 释放数量调整
            releaseQty(releaseDatas, releaseDataMap, isUnDo, true);

            // 增加释放日志的创建
            ReserveOpLogHelper.createNewLogByReleaseRecord(releaseDatas);
            // 余额写回
            writeBackBal(releaseDataMap, checkNegative);
        }
    }

    /**
     * 释放数量解除
     *
     * @param releaseDataList 释放数据
     * @param checkNegative 释放解除时是否变为负数
     * @param realDelete 是否真实删除
     */
    public static void unReleaseReserveQty(List<DynamicObject> releaseDataList, boolean checkNegative,
                                           boolean realDelete) {
        // Opens no transaction of its own, so a caller's transaction decides whether a
        // negative-quantity failure is rolled back. Quantities are negated in place on the
        // caller's objects.
        if (releaseDataList == null || releaseDataList.isEmpty()) {
            return;
        }
        for (DynamicObject releaseData : releaseDataList) {
            releaseData.set("base_qty", releaseData.getBigDecimal("base_qty").negate());
            releaseData.set("qty", releaseData.getBigDecimal("qty").negate());
            releaseData.set("qty2nd", releaseData.getBigDecimal("qty2nd").negate());
        }

        Map<Object, ReleaseData> releaseDataMap = groupReleaseData(releaseDataList);
        // 释放数量调整
        releaseQty(releaseDataList, releaseDataMap, true, realDelete);

        // 增加释放日志的创建
        ReserveOpLogHelper.createNewLogByReleaseRecord(releaseDataList);

        // 余额写回
        writeBackBal(releaseDataMap, checkNegative);
    }

    /**
     * 释放数量写回
     *
     * @param releaseDatas 释放数据
     */
    public static void reserveReleaseQty(List<DynamicObject> releaseDatas) {
        // Forward release in a new transaction, written back with the false flag.
        reserveReleaseQty(releaseDatas, false, false, true);
    }

    /**
     * 释放数量回退
     *
     * @param releaseDatas 释放数据
     * @param checkNegative 释放解除时是否变为负数
     */
    public static void unDoReserveReleaseQty(List<DynamicObject> releaseDatas, boolean checkNegative) {
        // Undo in a new transaction; checkNegative picks the balance write-back flag in
        // writeBackBal.
        reserveReleaseQty(releaseDatas, true, checkNegative, true);
    }

    /**
     * 释放回退，不开启新事务
     *
     * @param releaseData 释放单数据
     */
    public static void releaseReserveRollBackQty(List<DynamicObject> releaseData) {
        // The "ReserveOpType" value is put before the undo and is not removed by this method.
        ThreadCache.put("ReserveOpType", "releaseback");
        reserveReleaseQty(releaseData, true, false, false);
    }

    /**
     * 释放数量回退
     *
     * @param releaseDatas，需要包含id、reserve_record、base_qty属性
     */
    public static void unDoReserveReleaseQty(List<DynamicObject> releaseDatas) {
        // Undo in a new transaction that always takes the true-flag balance path in writeBackBal.
        reserveReleaseQty(releaseDatas, true, true, true);
    }

    /**
     * 写回预留数量
     *
     * @param releaseDataMap
     * @param checkNegative  是否需要校验负数（反向写回），释放解除时，校验下是否会变为负数
     */
    private static void writeBackBal(Map<Object, ReleaseData> releaseDataMap, Boolean checkNegative) {

        // Only records that are neither predict nor weak are loaded, so releases against the other
        // records change the record quantities in releaseQty but no balance.
        QFilter idF = new QFilter("id", "in", releaseDataMap.keySet());
        QFilter predictF = new QFilter("ispredict", "=", false);
        QFilter weakF = new QFilter("isweak", "=", false);
        DynamicObjectCollection records = ReserveRecordHelper.queryReserveRecordList(idF.and(predictF).and(weakF));

        // 加释放数为负数
        for (DynamicObject record : records) {
            // Every loaded record has an entry, because the query is limited to the map's key set.
            ReleaseData releaseData = releaseDataMap.get(record.get("id"));
            // The record quantities are overwritten with the negated release totals, so the
            // balance write-back gets a delta, not the stored quantity. Example: a release total
            // of 3 sets base_qty to -3; an undo total of -3 sets it to 3.
            record.set("base_qty", releaseData.getBaseQty().negate());
            record.set("qty", releaseData.getQty().negate());
            record.set("qty2nd", releaseData.getQty2nd().negate());
        }
        // true routes to unReleaseReserveRecord (flag true), false to releaseReserveRecord (flag
        // false).
        if (checkNegative) {
            unReleaseReserveRecord(records);
        } else {
            releaseReserveRecord(records);
        }
    }

    /**
     * 释放数据汇总
     */
    private static Map<Object, ReleaseData> groupReleaseData(List<DynamicObject> releaseDatas) {

        // Keys are the reserve_record values boxed from getLong, one entry per reserve record.
        Map<Object, ReleaseData> releaseDataMap = new HashMap<>();

        for (DynamicObject releaseData : releaseDatas) {
            ReleaseData tempRecord = new ReleaseData();
            long reserveId = releaseData.getLong("reserve_record");
            tempRecord.setReserveId(reserveId);
            tempRecord.setBaseQty(releaseData.getBigDecimal("base_qty"));
            tempRecord.setQty(releaseData.getBigDecimal("qty"));
            tempRecord.setQty2nd(releaseData.getBigDecimal("qty2nd"));

            // Rows that point to the same record are summed: rows of 2 and 3 against record 100
            // give one entry for 100 with base_qty 5.
            ReleaseData release = releaseDataMap.get(reserveId);
            if (release != null) {
                mergeReleaseData(release, tempRecord);
            } else {
                releaseDataMap.put(tempRecord.getReserveId(), tempRecord);
            }
        }

        return releaseDataMap;

    }

    /**
     * 分录数量调整
     *
     * @param releaseDatas 释放单数据
     * @param releaseDataMap 汇总释放记录
     * @param isUnDo 是否解除释放
     * @param realDelete 是否真实删除
     */
    private static void releaseQty(List<DynamicObject> releaseDatas, Map<Object, ReleaseData> releaseDataMap,
                                   boolean isUnDo, boolean realDelete) {

        // Built from the summed totals, so the batch holds one UPDATE per reserve record whatever
        // the number of release rows.
        List<Object[]> params = getParam4Reserve(releaseDataMap.values());

        // Table name, column names and DB route come from the aliases in the msmod_reserve_record
        // metadata, not from hard-coded names.
        MainEntityType metaData = MetadataServiceHelper.getDataEntityType("msmod_reserve_record");
        String baseQtyCol = metaData.findProperty("base_qty").getAlias();
        String qtyCol = metaData.findProperty("qty").getAlias();
        String qty2ndCol = metaData.findProperty("qty2nd").getAlias();
        String routeKey = metaData.getDBRouteKey();
        String tb = metaData.getAlias();
        // The statement reads "UPDATE table SET col = col - ?, ... WHERE FID = ?", so a positive
        // total lowers the record and a negated undo total raises it.
        StringBuilder sql = new StringBuilder(" UPDATE ");
        sql.append(tb).append(" SET ");
        sql.append(baseQtyCol).append(" = ").append(baseQtyCol).append(" - ?,");
        sql.append(qtyCol).append(" = ").append(qtyCol).append(" - ?,");
        sql.append(qty2ndCol).append(" = ").append(qty2ndCol).append(" - ? WHERE FID = ?");

        // On undo the release rows are removed: realDelete deletes them through
        // DeleteServiceHelper with the entity type of the last row in the list, otherwise their
        // fdeletestatus is set to '1' in a batch whose parameters are first sorted by
        // BalanceHelper.sortSqlParamList.
        if (isUnDo) {
            List<Object> ids = new ArrayList<>(releaseDatas.size());
            IDataEntityType dataEntityType = null;
            for (DynamicObject releaseData : releaseDatas) {
                ids.add(releaseData.getPkValue());
                dataEntityType = releaseData.getDataEntityType();
            }
            if (realDelete) {
                DeleteServiceHelper.delete(dataEntityType, ids.toArray());
            } else {
                // 逻辑删除
                String updateSql = "update t_msmod_release_record set fdeletestatus ='1' where fid =?";
                List<Object[]> paramList = new ArrayList<>(ids.size());
                for (Object billId : ids) {
                    paramList.add(new Object[] {billId});
                }
                if (paramList.size() > 0 && dataEntityType != null) {
                    DB.executeBatch(new DBRoute(dataEntityType.getDBRouteKey()), updateSql,
                            BalanceHelper.sortSqlParamList(paramList));
                }
            }
        } else {
            // Forward releases are saved as new rows, carrying the ids set in initReleaseDatas.
            SaveServiceHelper.save(releaseDatas.toArray(new DynamicObject[0]));
        }

        // The quantity update runs after the release rows are saved or deleted and in the same
        // transaction when one is open.
        DB.executeBatch(DBRoute.of(routeKey), sql.toString(), params);

        // Re-reads the touched records and keeps those whose base_qty, qty or qty2nd is below zero
        // after the update.
        QFilter fs = new QFilter("id", "in", releaseDataMap.keySet());
        QFilter negativeFs = new QFilter("base_qty", "<", 0);
        negativeFs.or("qty", "<", 0);
        negativeFs.or("qty2nd", "<", 0);
        fs.and(negativeFs);

        String selectFields = "id,base_qty,qty,qty2nd";
        DataSet dataSet = QueryServiceHelper.queryDataSet("ReserveRecordHandler:releaseQty", "msmod_reserve_record",
                selectFields, fs.toArray(), null);
        StringBuilder msg = new StringBuilder();
        int i = 0;
        // Ids are joined with a full-width comma, for example "101，102".
        for (Row row : dataSet) {
            if (i++ > 0) {
                msg.append('，');
            }
            msg.append(row.get("id"));
        }
        if (msg.length() > 0) {
            // 预留释放数量不能大于预留数量，预留记录ID
            String msgHead = ResUtil.formatMsg(ResManager.loadKDString("预留释放数量不能大于预留数量，预留记录ID",
                    "ReserveRecordHandler_3", "mpscmm-mscommon-reserve", new Object[0]),
                    "ReserveRecordHandler_3");
            // Inside reserveReleaseQty's new transaction this exception marks it for rollback,
            // undoing the update and the release rows saved or deleted above.
            throw new KDBizException(msgHead + msg + " ");
        }

    }

    /**
     * 合并释放数据
     */
    private static void mergeReleaseData(ReleaseData targetRelease, ReleaseData release) {
        // Adds each quantity of release into targetRelease in place; release itself is not
        // changed.
        targetRelease.setBaseQty(targetRelease.getBaseQty().add(release.getBaseQty()));
        targetRelease.setQty(targetRelease.getQty().add(release.getQty()));
        targetRelease.setQty2nd(targetRelease.getQty2nd().add(release.getQty2nd()));
    }

    /**
     * A null billId returns null rather than an empty collection; billEntryId, when given, narrows
     * the filter.
     */
    public static DynamicObjectCollection getReserveData(Object billId, Object billEntryId) {
        if (billId == null) {
            return null;
        }
        QFilter fs = new QFilter("bill_id", "=", billId);

        if (billEntryId != null) {
            fs.and("billentry_id", "=", billEntryId);
        }

        DynamicObjectCollection recordList = ReserveRecordHelper.queryReserveRecordList(fs);

        return recordList;
    }

    /**
     * 根据单据ID&分录ID删除预留释放
     *
     * @param billId          单据ID
     * @param billEntryId     分录ID,允许为空
     * @param systemId        系统标识（未使用）
     * @param queryCheck      是否校验预留必须存在
     */
    public static void reserveRemoveByBillId(Object billId, Object billEntryId, String systemId, boolean queryCheck) {
        // Passes a null entry sequence, so only bill id and, if given, entry id filter the
        // records.
        reserveRemoveByBillId(billId, billEntryId, null, systemId, queryCheck);
    }


    /**
     * 根据单据ID&分录ID&分录序号删除预留释放；如果存在多条预留记录，则全部删除；
     *
     * @param billId          单据ID
     * @param billEntryId     分录ID,允许为空
     * @param billEntrySeq    分录序号,允许为空
     * @param systemId        系统标识（未使用）
     * @param queryCheck      是否校验预留必须存在
     */
    public static void reserveRemoveByBillId(Object billId, Object billEntryId, Object billEntrySeq, String systemId,
            boolean queryCheck) {

        // 1、获取预留记录
        QFilter fs = getQueryReserveRecordFilter(billId, billEntryId, billEntrySeq);

        // A null billId ends here silently, even when queryCheck is true.
        if (fs == null) {
            return;
        }

        DynamicObjectCollection recordList = ReserveRecordHelper.queryReserveRecordList(fs);

        // With queryCheck the message formats billId, billEntryId and billEntrySeq into it, and
        // String.format prints a null entry id or sequence as "null".
        if (recordList == null || recordList.isEmpty()) {

            // 单据“%1$s”分录“%2$s”的分录序号“%3$s”没有预留记录。
            if (queryCheck) {
                throw new KDBizException(String
                        .format(ResManager.loadKDString("单据“%1$s”分录“%2$s”的分录序号“%3$s”没有预留记录。",
                                "ReserveRecordHandler_10", "mpscmm-mscommon-reserve", new Object[0]),
                                billId, billEntryId, billEntrySeq));
            }
            return;
        }

        // 2、删除预留记录
        removeRecord(recordList);

    }

    /**
     *  根据单据ID批量删除预留记录
     */
    public static void batchReserveRemoveByBillId(Set<Object> billIds) {

        // 1、获取预留记录
        QFilter filter = new QFilter("bill_id", "in", billIds);
        // No emptiness check here; removeRecord returns on an empty list.
        DynamicObjectCollection recordList = ReserveRecordHelper.queryReserveRecordList(filter);

        // 2、删除预留记录
        removeRecord(recordList);
    }

    /**
     * 根据预留记录列表删除预留记录
     */
    public static void reserveRemoveByRecordList(List<DynamicObject> recordList) {

        // 设置本次预留操作为删除
        ThreadCache.put("ReserveOpName", "Extension");
        // Both ThreadCache keys are set before removal and are not cleared by this method.
        ThreadCache.put("ReserveOpType", "delete");

        // 删除预留记录
        removeRecord(recordList);
    }

    /**
     * 过滤条件：根据单据ID/分录ID/分录序号获取需要删除的预留
     */
    private static QFilter getQueryReserveRecordFilter(Object billId, Object billEntryId, Object billEntrySeq) {
        // Returning null tells the caller there is nothing to query.
        if (billId == null) {
            return null;
        }
        // 单据ID
        QFilter fs = new QFilter("bill_id", "=", billId);

        if (billEntryId != null) {
            fs.and("billentry_id", "=", billEntryId);// 分录ID
        }

        if (billEntrySeq != null) {
            fs.and("billentry_seq", "=", billEntrySeq);// 分录行号
        }

        return fs;
    }




    /**
     * 根据单据编号删除预留释放
     *
     * @param billNo     单据编号
     * @param sysId      系统标识（未使用）
     * @param queryCheck 是否校验预留必须存在
     */
    public static void reserveRemoveByBillNo(String billNo, String sysId, boolean queryCheck) {

        // A blank number returns before any query, whatever queryCheck is.
        if (StringUtils.isBlank(billNo)) {
            return;
        }
        QFilter fs = new QFilter("bill_no", "=", billNo);

        // 1、获取预留记录
        DynamicObjectCollection recordList = ReserveRecordHelper.queryReserveRecordList(fs);

        if (recordList.isEmpty()) {

            // 单据“%1$s”没有预留记录。
            if (queryCheck) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("单据“%1$s”没有预留记录。", "ReserveRecordHandler_11",
                                "mpscmm-mscommon-reserve", new Object[0]),
                        billNo));
            }
            return;
        }
        // 2、删除预留记录
        removeRecord(recordList);

    }

    /**
     * 删除记录
     */
    private static void removeRecord(List<DynamicObject> recordList) {

        // Null or empty input returns before a transaction is opened.
        if (recordList == null || recordList.size() == 0) {
            return;
        }

        // Ids are collected before removeReserveBalance negates the quantities on these same
        // objects, and the log written after it sees the negated values.
        Object[] recordIds = new Object[recordList.size()];

        // 收集预留记录ID
        for (int i = 0; i < recordList.size(); i++) {

            DynamicObject record = recordList.get(i);
            recordIds[i] = record.get("id");

        }

        // Balance write-back, log and delete share one new transaction, so a failure in any of
        // them undoes all three.
        TXHandle requiresNew = TX.requiresNew("DeleteReserveRecord");

        try {
            // 扣回余额
            removeReserveBalance(recordList);

            // 记录预留日志
            ReserveOpLogHelper.createNewLogByRecord(recordList, false);

            // 批量删除预留记录
            QFilter filter = new QFilter("id", "in", recordIds);
            DeleteServiceHelper.delete("msmod_reserve_record", filter.toArray());

        } catch (Exception e) {
            // The rethrown KDBizException joins the localized prefix and the cause's message with
            // no separator.
            requiresNew.markRollback();
            // 预留记录解除失败。
            String msg = StringUtils.join(new String[] {
                    ResManager.loadKDString("预留记录解除失败。", "ReserveRecordHandler_4", "mpscmm-mscommon-reserve",
                            new Object[0]),
                    e.getMessage()});
            throw new KDBizException(msg);
        } finally {
            requiresNew.close();
        }

    }

    private static void removeReserveBalance(List<DynamicObject> recordList) {
        // 加释放数为负数
        for (int i = 0; i < recordList.size(); i++) {
            DynamicObject record = recordList.get(i);
            // Negating in place turns each stored quantity into a subtraction for
            // releaseReserveRecord: a record of 10 is sent as -10 with the false flag. Weak and
            // predict records are dropped by the grouping and reach no balance.
            record.set("base_qty", record.getBigDecimal("base_qty").negate());
            record.set("qty", record.getBigDecimal("qty").negate());
            record.set("qty2nd", record.getBigDecimal("qty2nd").negate());
        }
        releaseReserveRecord(recordList);
    }

    public static void reserveRemoveById(Long reserveId, boolean queryCheck) {

    }

    public static void reserveRemoveByBalId(Long billId, boolean queryCheck) {

    }

}
