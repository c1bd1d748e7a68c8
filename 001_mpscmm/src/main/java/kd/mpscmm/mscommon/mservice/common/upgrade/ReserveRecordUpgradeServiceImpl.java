/*
 * Migrates the reserve quantities held on old reservation rows into the newer reserve-record
 * table, and moves those quantities onto the inventory balance lock and available columns. Before
 * the SQL scripts run, a dated backup of the three affected tables is made, and a map from
 * operator-group entry to user id is built. Then every old row with a nonzero quantity is streamed
 * into parallel batch lists. Each batch is flushed by updateTable inside one new transaction, so a
 * failure in any batch rolls back every batch.
 */
package kd.mpscmm.mscommon.mservice.common.upgrade;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.FieldInfo;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @desc 预留记录升级服务
 */
public class ReserveRecordUpgradeServiceImpl implements IUpgradeService {

    /**
     * 查询所有有预留数量的预留记录
     */
    private static final String OLD_RESERVE_RECORD = " SELECT fid, fdemandformid ,fdemandnumber ,fdemandid ,fdemandentryid ,fdemandseq ,freserveoperateid ,fsupplybillid ,freserveqty " +
            " ,freservebaseqty ,freserveunit2ndqty ,fbillentry ,freserveprctype,freservetime FROM T_SBS_RESERVATION " +
            " WHERE freserveqty <> 0 OR freservebaseqty <> 0 OR freserveunit2ndqty <> 0";

    /**
     * Loads only operator-group entries with a real operator and the group type shown, keyed later
     * by fentryid to resolve the creator of each new record.
     */
    private static final String OPERATOR_SQL = " SELECT  fentryid ,foperatorid  FROM t_bd_operatorgroupentry where  foperatorid <> 0 and fopergrptype = 'KCZ' ";

    /**
     * Parameters are base qty, qty, second-unit qty and balance fid, in the same order as each
     * invUpdateList entry; the quantities are added, so applying the same reservation twice would
     * double the lock.
     */
    private static final String UP_INV_REAL_BAL_LOCKQTY = "  update t_im_inv_realbalance_a set flockbaseqty = flockbaseqty + ? ,flockqty = flockqty + ? , flockqty2nd = flockqty2nd + ? where fid = ?";

    /**
     * Oracle form of the available-quantity recompute, written as an update over a join subquery;
     * the caller appends a parenthesised id list after the trailing "in".
     */
    private static final String UP_INV_REAL_BAL_AVBQTY_O =  " /*dialect*/update (select t.fid ,t.favbbaseqty, t.flockbaseqty, t.favbqty, t.flockqty, t.favbqty2nd,  t.flockqty2nd, t1.fbaseqty, t1.fqty, t1.fqty2nd" +
            " from t_im_inv_realbalance_a t inner join t_im_inv_realbalance t1 on t1.fid = t.fid) set favbbaseqty = fbaseqty - flockbaseqty, favbqty = fqty - flockqty, favbqty2nd  = fqty2nd - flockqty2nd where fid in ";

    /**
     * MySQL form of the same recompute, written as a multi-table join update; it also ends in "in"
     * and expects an appended id list.
     */
    private static final String UP_INV_REAL_BAL_AVBQTY_M =  " /*dialect*/update t_im_inv_realbalance_a t join t_im_inv_realbalance t1  on t.fid = t1.fid set t.favbbaseqty = t1.fbaseqty - t.flockbaseqty, t.favbqty = t1.fqty - t.flockqty, t.favbqty2nd = t1.fqty2nd - t.flockqty2nd" +
            " where  t.fid in ";

    /**
     * 新增预留记录
     */
    private static final String NEW_RESERVE_RECORD =   " INSERT INTO T_MSMOD_RESERVERECORD " +
            " (fid ,f_bill_obj_id ,f_bill_no ,f_bill_id ,f_billentry_id ,f_bill_souce ,freserveprctype,f_entry_name ,f_billentry_seq ,f_bal_obj_id , f_bal_id , f_base_qty ,f_qty ,f_qty2nd , f_bal_source ,f_creater_id ,f_create_date) VALUES " +
            " (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";


    /**
     * 清除旧预留记录上的预留数量
     */
    private static final String UP_OLD_RESERVE_RECORD = "  update T_SBS_RESERVATION set freservebaseqty = 0 ,freserveqty =0 , freserveunit2ndqty = 0 where fid in ";


    /**
     * The first %s takes the comma-joined column list and the second takes the yyyyMMdd suffix,
     * matching the argument order in getBakTableSql.
     */
    private static final String BAK_OLD_RESERVE_RECORD = "  SELECT %s INTO T_SBS_RESERVATION_bak%s  FROM T_SBS_RESERVATION ";

    private static final String BAK_NEW_RESERVE_RECORD = "  SELECT %s INTO  T_MSMOD_RESERVERECORD_bak%s   from T_MSMOD_RESERVERECORD ";

    private static final String BAK_INV_REAL_BAL_A = "  SELECT %s INTO  t_im_inv_realbalance_a_bak%s   from t_im_inv_realbalance_a ";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        // Operator groups are read from the sys database; everything else in this class uses the
        // scm route.
        DBRoute sysRoute = new DBRoute("sys");
        DBRoute scmRoute = new DBRoute("scm");

        //k：操作组主键，v：用户id
        Map<Long, Long> operatorMap = new HashMap<>(1024);

        //创建表一个时间版本的备份表
        createBackupTable(scmRoute);


        DataSet operators = DB.queryDataSet(ReserveRecordUpgradeServiceImpl.class.getName(), sysRoute, OPERATOR_SQL);
        while (operators.hasNext()) {
            Row row = operators.next();
            operatorMap.put(row.getLong("fentryid"),row.getLong("foperatorid"));
        }

        DataSet oldReserveRecord = DB.queryDataSet(ReserveRecordUpgradeServiceImpl.class.getName(), scmRoute, OLD_RESERVE_RECORD);

        String balObjId = "im_inv_realbalance";

        List<Object[]> reserveUpdateList = new ArrayList<>(1024);
        List<Object[]> invUpdateList = new ArrayList<>(1024);
        List<Long> oldReserveIds = new ArrayList<>(1024);
        List<Long> balIds = new ArrayList<>(1024);

        // All inserts and updates from every batch share this new transaction; any Throwable marks
        // it for rollback and is rethrown, so the upgrade fails as a whole rather than partially.
        try (TXHandle handle = TX.requiresNew()) {
            try {
            while (oldReserveRecord.hasNext()) {
                Row row = oldReserveRecord.next();
                String demandFormId = row.getString("fdemandformid");
                Long operateId = row.getLong("freserveoperateid");
                // Operators missing from the map, including a null freserveoperateid, fall back to
                // user id 0.
                Long userId = operatorMap.get(operateId);
                if (userId == null) {
                    userId = 0L;
                }

                // The flush happens before the current row is added, so each batch holds at most
                // 1000 rows. With 2500 rows, flushes occur when rows 1001 and 2001 arrive, and the
                // final 500 are written after the loop.
                if (reserveUpdateList.size() >= 1000) {
                    updateTable(reserveUpdateList, invUpdateList, oldReserveIds, balIds, scmRoute);
                    reserveUpdateList.clear();
                    balIds.clear();
                    oldReserveIds.clear();
                    invUpdateList.clear();
                }
                oldReserveIds.add(row.getLong("fid"));
                // fsupplybillid is read as a string and parsed; a null or non-numeric value throws
                // NumberFormatException and rolls the whole migration back.
                balIds.add(Long.valueOf(row.getString("fsupplybillid")));

                //库存数据
                invUpdateList.add(new Object[]{row.getBigDecimal("freservebaseqty"), row.getBigDecimal("freserveqty"),
                                row.getBigDecimal("freserveunit2ndqty"), Long.valueOf(row.getString("fsupplybillid"))});


                // Slot 0 is a placeholder that updateTable overwrites with a generated id. The
                // remaining 16 values must follow the column order of NEW_RESERVE_RECORD. The
                // supply bill id becomes the balance id, the reserve time becomes the create date,
                // and both source fields are fixed to "1".
                reserveUpdateList.add(new Object[]{0L, demandFormId, row.getString("fdemandnumber"),
                        Long.valueOf(row.getString("fdemandid")),
                        Long.valueOf(row.getString("fdemandentryid")), "1", row.getString("freserveprctype"),
                        row.getString("fbillentry"),row.getLong("fdemandseq"),
                        balObjId, Long.valueOf(row.getString("fsupplybillid")),
                        row.getBigDecimal("freservebaseqty"), row.getBigDecimal("freserveqty"),
                        row.getBigDecimal("freserveunit2ndqty"),
                        "1", userId, row.getDate("freservetime")});
            }

            if (!reserveUpdateList.isEmpty()) {
                updateTable(reserveUpdateList, invUpdateList, oldReserveIds, balIds, scmRoute);
            }
            } catch (Throwable e) {
                handle.markRollback();
                throw e;
            }
        }

        // Success is reported whenever no exception escapes, including when no old rows had
        // quantities.
        result.setSuccess(true);
        return result;
    }

    /**
     * The probe query on today's reservation backup table decides whether a backup is made. If it
     * succeeds, the backup already exists and nothing is copied, so a same-day rerun does not back
     * up again. Only the first of the three backup tables is probed; the other two are created
     * alongside it. Database types other than the two handled cases get no backup.
     */
    private void createBackupTable(DBRoute scmRoute) {
        String format = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String sql = "select fid from  T_SBS_RESERVATION_bak%s where fid = 0";

        StringBuilder errSb = new StringBuilder();
        try {
            DB.queryDataSet(this.getClass().getName(), scmRoute, String.format(sql, format));
        } catch (Exception e) {
            errSb.append(e.getMessage());
            DBType dbType = DB.getDBType(scmRoute);

            switch (dbType.getValue()) {
                // Oracle
                case 2:
                    bakOldTableByOracle(scmRoute, format);
                    break;
                // MySQL
                case 6:
                    bakOldTableByMySql(scmRoute, format);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 备份表数据
     */
    private void bakOldTableByOracle(DBRoute scmRoute, String format) {
        DB.execute(scmRoute, getBakTableSql(BAK_OLD_RESERVE_RECORD, "T_SBS_RESERVATION", scmRoute, format));
        DB.execute(scmRoute, getBakTableSql(BAK_NEW_RESERVE_RECORD, "T_MSMOD_RESERVERECORD", scmRoute, format));
        DB.execute(scmRoute, getBakTableSql(BAK_INV_REAL_BAL_A, "t_im_inv_realbalance_a", scmRoute, format));
    }

    /**
     * Creates each backup table with the source table's structure and then copies every row with
     * an explicit column list, one table at a time.
     */
    private void bakOldTableByMySql(DBRoute scmRoute, String format) {
        String createRecord = " /*dialect*/CREATE TABLE T_SBS_RESERVATION_bak%s  LIKE T_SBS_RESERVATION ";
        String careteNewRecord = " /*dialect*/CREATE TABLE T_MSMOD_RESERVERECORD_bak%s  LIKE T_MSMOD_RESERVERECORD ";
        String createInv = " /*dialect*/CREATE TABLE t_im_inv_realbalance_a_bak%s  LIKE t_im_inv_realbalance_a ";

        String insertRecord = "/*dialect*/insert into T_SBS_RESERVATION_bak%s select %s from T_SBS_RESERVATION";
        String insertNewRecord = "/*dialect*/insert into T_MSMOD_RESERVERECORD_bak%s select %s from T_MSMOD_RESERVERECORD";
        String insertInv = "/*dialect*/insert into t_im_inv_realbalance_a_bak%s select %s from t_im_inv_realbalance_a";


        DB.execute(scmRoute, String.format(createRecord, format));
        DB.execute(scmRoute, String.format(insertRecord, format, getSelectField("T_SBS_RESERVATION", scmRoute)));

        DB.execute(scmRoute, String.format(careteNewRecord, format));
        DB.execute(scmRoute, String.format(insertNewRecord, format, getSelectField("T_MSMOD_RESERVERECORD", scmRoute)));

        DB.execute(scmRoute, String.format(createInv, format));
        DB.execute(scmRoute, String.format(insertInv, format, getSelectField("t_im_inv_realbalance_a", scmRoute)));
    }

    /**
     * Writes one batch. It assigns new ids to the records, inserts them, adds the reserved
     * quantities to the balance locks, recomputes available quantity, and finally zeroes the old
     * rows. The lock update must run before the recompute, because available is computed as total
     * minus the just-updated lock columns. Callers pass only non-empty lists, so the built IN
     * lists are never empty.
     */
    private void updateTable(List<Object[]> reserveUpdateList, List<Object[]> invUpdateList,
                             List<Long> oldReserveIds, List<Long> balIds, DBRoute scmRoute) {
        long[] ids = DB.genLongIds("T_MSMOD_RESERVERECORD", reserveUpdateList.size());

        // Guards against the id generator returning fewer ids than rows, which would leave
        // placeholder zeros as primary keys.
        if (ids.length != reserveUpdateList.size()) {
            throw new KDBizException(String.format(ResManager.loadKDString("ids[{%1$s}]的大小和reserveUpdateList[{%2$s}]的大小不匹配", "ReserveRecordUpgradeServiceImpl_0", "mpscmm-mscommon-reserve", new Object[0]), ids.length, reserveUpdateList.size()));
        }
        for (int i = 0; i < reserveUpdateList.size(); i++) {
            reserveUpdateList.get(i)[0] = ids[i];
        }

        DB.executeBatch(scmRoute, NEW_RESERVE_RECORD, reserveUpdateList);
        DB.executeBatch(scmRoute, UP_INV_REAL_BAL_LOCKQTY, invUpdateList);

        DBType dbType = DB.getDBType(scmRoute);
        switch (dbType.getValue()) {
            // Oracle
            case 2:
                // The IN list is built from List.toString; for example, [5, 7] becomes (5, 7).
                // Duplicate balance ids just repeat in the list.
                DB.execute(scmRoute,  UP_INV_REAL_BAL_AVBQTY_O + balIds.toString().replace("[", "(").replace("]", ")"));
                break;
            // MySQL
            case 6:
                DB.execute(scmRoute,  UP_INV_REAL_BAL_AVBQTY_M + balIds.toString().replace("[", "(").replace("]", ")"));
                break;
            default:
                break;
        }

        // Old rows are zeroed last, so they no longer match OLD_RESERVE_RECORD and a rerun would
        // not migrate them again.
        DB.execute(scmRoute,  UP_OLD_RESERVE_RECORD + oldReserveIds.toString().replace("[", "(").replace("]", ")"));
    }

    private String getBakTableSql(String sql, String tableName, DBRoute route, String format) {
        StringBuilder sb = getSelectField(tableName, route);

        return String.format(sql, sb.toString(), format);
    }

    /**
     * Builds a comma-separated list of the table's column names in the order DB.getFieldInfo
     * returns them. For columns a, b, c it yields "a,b,c".
     */
    private StringBuilder getSelectField(String tableName, DBRoute route) {
        List<FieldInfo> fieldInfo = DB.getFieldInfo(route, tableName);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fieldInfo.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(fieldInfo.get(i).getFieldName());
        }
        return sb;
    }
}
