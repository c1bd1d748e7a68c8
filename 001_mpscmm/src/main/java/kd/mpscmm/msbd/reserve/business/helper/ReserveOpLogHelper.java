/*
 * Turns reserve records, release records or regrouped records into msmod_reserve_oplog rows and
 * saves each batch with one save call. Each public method reads the request trace id and passes
 * every input record to its matching private builder. The first two methods also stamp every row
 * with the current user and a single timestamp taken once per call. When ReserveAggregateHelper
 * reports aggregation, one source record can yield two rows, one against the aggregate and one
 * against its balance. Operation name and type are copied from ThreadCache onto every row.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;

/**
 * 预留操作日志帮助
 */
public class ReserveOpLogHelper {
    private static final Log log = LogFactory.getLog(ReserveOpLogHelper.class);

    /**
     * 根据预留记录生成操作日志并保存
     *
     * @param reserveLogs 预留记录
     * @param isNegate    数量是否取反
     */
    public static void createNewLogByRecord(Collection<DynamicObject> reserveLogs, boolean isNegate) {
        //当前时间
        Date date = new Date();
        // 当前登录人
        long userId = RequestContext.get().getCurrUserId();
        // traceId
        String traceId = RequestContext.get().getTraceId();

        // 判断是否聚合
        if (ReserveAggregateHelper.isAggregate()) {
            // One record can add zero, one or two rows, so the list grows as needed instead of
            // being sized from the input.
            List<DynamicObject> logList = new ArrayList<>(8);
            for (DynamicObject e : reserveLogs) {
                // 聚合ID存在
                if (e.getLong("aggregateid") != 0L) {
                    // A record with both aggregateid and bal_id set gives two rows: this one
                    // points at the aggregate, the next at the record's own balance; a record with
                    // neither id gives no row.
                    logList.add(buildLogObjByReserveRecord(isNegate, date, userId, e, true, traceId));
                }
                // 结存ID存在
                if (e.getLong("bal_id") != 0L) {
                    logList.add(buildLogObjByReserveRecord(isNegate, date, userId, e, false, traceId));
                }
            }
            // Nothing is saved when no record had an id, so an empty input writes nothing.
            if (logList.size() > 0) {
                SaveServiceHelper.save(logList.toArray(new DynamicObject[logList.size()]));
            }
        } else {
            // Without aggregation every record maps to exactly one row, so the array is filled
            // completely and needs no trimming.
            DynamicObject[] logArr = new DynamicObject[reserveLogs.size()];
            int i = 0;
            for (DynamicObject e : reserveLogs) {
                logArr[i] = buildLogObjByReserveRecord(isNegate, date, userId, e, false, traceId);
                i++;
            }
            // i stays 0 only when the collection is empty.
            if (i > 0) {
                SaveServiceHelper.save(logArr);
            }
        }
    }

    /**
     * Copies bill and balance references and quantities from a reserve record into a new oplog
     * row; isAgg swaps the balance reference for the aggregate, and isNegate flips the sign of all
     * three quantities, so a base_qty of 5 is logged as -5.
     */
    private static DynamicObject buildLogObjByReserveRecord(boolean isNegate, Date date, long userId, DynamicObject e, boolean isAgg, String traceId) {
        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_oplog");
        // reserveid links the row to the reserve record's own id.
        logObj.set("reserveid", e.getLong("id"));
        logObj.set("creater", userId);
        logObj.set("createdate", date);
        logObj.set("traceid", traceId);
        // bill_obj may arrive as a loaded reference or as a plain string; for a reference its
        // number is stored, so both forms log the same text.
        if (e.get("bill_obj") instanceof DynamicObject) {
            logObj.set("billobj", e.getDynamicObject("bill_obj").getString("number"));
        } else {
            logObj.set("billobj", e.getString("bill_obj"));
        }
        logObj.set("billid", e.getLong("bill_id"));
        logObj.set("billno", e.getString("bill_no"));
        logObj.set("billentryid", e.getLong("billentry_id"));
        logObj.set("billentryseq", e.getLong("billentry_seq"));

        // 聚合时结存对象取聚合对象
        if (isAgg) {
            // Aggregated rows use the fixed balance object msmod_reserveaggre and the aggregate id
            // in place of the record's balance.
            logObj.set("balobj", "msmod_reserveaggre");
            logObj.set("balid", e.getLong("aggregateid"));
        } else {
            if (e.get("bal_obj") instanceof DynamicObject) {
                logObj.set("balobj", e.getDynamicObject("bal_obj").getString("number"));
            } else {
                logObj.set("balobj", e.getString("bal_obj"));
            }
            logObj.set("balid", e.getLong("bal_id"));
        }

        BigDecimal baseQty = e.getBigDecimal("base_qty");
        // All three quantities are flipped together, so base, unit and second-unit values keep the
        // same sign within one row.
        if (isNegate) {
            logObj.set("baseqty", baseQty.negate());
            logObj.set("qty", e.getBigDecimal("qty").negate());
            logObj.set("qty2nd", e.getBigDecimal("qty2nd").negate());
        } else {
            logObj.set("baseqty", baseQty);
            logObj.set("qty", e.getBigDecimal("qty"));
            logObj.set("qty2nd", e.getBigDecimal("qty2nd"));
        }
        // These values come from the current thread's cache, so they are filled only when
        // ReserveOpName and ReserveOpType were put there earlier on the same thread.
        logObj.set("op", ThreadCache.get("ReserveOpName"));
        logObj.set("optype", ThreadCache.get("ReserveOpType"));
        return logObj;
    }

    /**
     * 根据释放记录生成操作日志并保存
     *
     * @param reserveLogs 释放记录
     */
    public static void createNewLogByReleaseRecord(Collection<DynamicObject> reserveLogs) {
        //当前时间
        Date date = new Date();
        // 当前登录人
        long userId = RequestContext.get().getCurrUserId();
        // traceId
        String traceId = RequestContext.get().getTraceId();

        // 判断是否聚合
        if (ReserveAggregateHelper.isAggregate()) {
            List<DynamicObject> logList = new ArrayList<>(8);
            for (DynamicObject e : reserveLogs) {
                if (e.getLong("aggregateid") != 0L) {
                    DynamicObject obj = buildLogObjByReleaseRecord(date, userId, e, true, traceId);
                    if (obj != null) {
                        logList.add(obj);
                    }
                }

                // Release records name the balance id balid rather than bal_id, so this check
                // reads a different field than the one in createNewLogByRecord.
                if (e.getLong("balid") != 0L) {
                    DynamicObject obj = buildLogObjByReleaseRecord(date, userId, e, false, traceId);
                    if (obj != null) {
                        logList.add(obj);
                    }
                }
            }
            if (logList.size() > 0) {
                SaveServiceHelper.save(logList.toArray(new DynamicObject[logList.size()]));
            }
        } else {
            // The array is sized for the largest case of one row per release record.
            DynamicObject[] logArr = new DynamicObject[reserveLogs.size()];
            int i = 0;
            for (DynamicObject e : reserveLogs) {
                // A null result means the record's base_qty is zero; such records are left out and
                // i counts only the rows kept.
                DynamicObject obj = buildLogObjByReleaseRecord(date, userId, e, false, traceId);
                if (obj != null) {
                    logArr[i] = obj;
                    i++;
                }
            }
            if (i > 0) {
                // 只保存已生成的日志，跳过的记录不留空位
                SaveServiceHelper.save(Arrays.copyOf(logArr, i));
            }
        }
    }

    /**
     * Builds an oplog row from a release record, returning null when base_qty is zero so callers
     * can skip it; its field names differ from reserve records, and quantities are always negated,
     * so a release of 3 is logged as -3.
     */
    private static DynamicObject buildLogObjByReleaseRecord(Date date, long userId, DynamicObject e, boolean isAgg, String traceId) {
        BigDecimal baseQty = e.getBigDecimal("base_qty");
        // compareTo is used rather than equals, so both 0 and 0.00 count as zero.
        if (baseQty.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_oplog");
        // The reserve id comes from the release's reserve_record field, not from the release's own
        // id.
        logObj.set("reserveid", e.getLong("reserve_record"));
        logObj.set("creater", userId);
        logObj.set("createdate", date);
        logObj.set("traceid", traceId);
        if (e.get("bill_obj") instanceof DynamicObject) {
            logObj.set("billobj", e.getDynamicObject("bill_obj").getString("number"));
        } else {
            logObj.set("billobj", e.getString("bill_obj"));
        }

        logObj.set("billid", e.getLong("billid"));
        logObj.set("billno", e.getString("billno"));
        logObj.set("billentryid", e.getLong("entryid"));
        // No entry sequence is read from release records; the row stores 0.
        logObj.set("billentryseq", 0L);
        // 聚合时结存对象取聚合对象
        if (isAgg) {
            logObj.set("balobj", "msmod_reserveaggre");
            logObj.set("balid", e.getLong("aggregateid"));
        } else {
            if (e.get("balobj") instanceof DynamicObject) {
                logObj.set("balobj", e.getDynamicObject("balobj").getString("number"));
            } else {
                logObj.set("balobj", e.getString("balobj"));
            }
            logObj.set("balid", e.getLong("balid"));
        }

        logObj.set("baseqty", baseQty.negate());
        logObj.set("qty", e.getBigDecimal("qty").negate());
        logObj.set("qty2nd", e.getBigDecimal("qty2nd").negate());
        logObj.set("op", ThreadCache.get("ReserveOpName"));
        logObj.set("optype", ThreadCache.get("ReserveOpType"));
        return logObj;
    }

    /**
     * 根据重组后的记录生成操作日志并保存
     *
     * @param reGroupRecords 重组后的记录
     * @param isNegate       数量是否取反
     */
    public static void createNewLogByRePlaceRecord(Collection<DynamicObject> reGroupRecords, boolean isNegate) {
        // Sized for every regrouped record; those with zero baseqty are skipped, so only the first
        // i slots get filled.
        DynamicObject[] logArr = new DynamicObject[reGroupRecords.size()];
        int i = 0;
        String traceId = RequestContext.get().getTraceId();
        for (DynamicObject reGoupRecord : reGroupRecords) {
            BigDecimal baseQty = reGoupRecord.getBigDecimal("baseqty");
            if (baseQty.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            logArr[i] = buildLogObjByRePlaceRecord(reGoupRecord, isNegate, traceId, baseQty);
            i++;
        }
        if (i > 0) {
            // 只保存已生成的日志，跳过的记录不留空位
            SaveServiceHelper.save(Arrays.copyOf(logArr, i));
        }

    }

    /**
     * Unlike the other builders, creator and create date come from the regrouped record itself
     * rather than the current user and time, and the balance reference comes from balancename and
     * invid.
     */
    private static DynamicObject buildLogObjByRePlaceRecord(DynamicObject reGoupRecord, boolean isNegate, String traceId,
                                                            BigDecimal baseQty) {
        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_oplog");
        logObj.set("traceid", traceId);
        logObj.set("reserveid", reGoupRecord.getLong("recordid"));
        logObj.set("creater", reGoupRecord.getLong("creater"));
        logObj.set("createdate", reGoupRecord.get("create_date"));
        logObj.set("billobj", reGoupRecord.getString("billobj"));
        logObj.set("billid", reGoupRecord.getLong("billid"));
        logObj.set("billno", reGoupRecord.getString("billno"));
        logObj.set("billentryid", reGoupRecord.getLong("entryid"));
        logObj.set("billentryseq", reGoupRecord.getLong("billentryseq"));
        logObj.set("balobj", reGoupRecord.getString("balancename"));
        logObj.set("balid", reGoupRecord.getLong("invid"));
        if (isNegate) {
            logObj.set("baseqty", baseQty.negate());
            logObj.set("qty", reGoupRecord.getBigDecimal("qty").negate());
            logObj.set("qty2nd", reGoupRecord.getBigDecimal("qty2nd").negate());
        } else {
            logObj.set("baseqty", baseQty);
            logObj.set("qty", reGoupRecord.getBigDecimal("qty"));
            logObj.set("qty2nd", reGoupRecord.getBigDecimal("qty2nd"));
        }
        logObj.set("op", ThreadCache.get("ReserveOpName"));
        logObj.set("optype", ThreadCache.get("ReserveOpType"));
        return logObj;
    }

}
