/*
 * Back-fills the f_r_* and f_s_* columns of t_msmod_reserverecord from the reserve record data set
 * built by ReserveRecordDataSetHelper. Only records whose base quantity or quantity is non-zero
 * are read. Each row becomes one 26-value parameter array for a single UPDATE keyed by fid, and
 * the arrays are sent to the "scm" route in batches of up to 2000. Any exception is caught and its
 * message logged at info level, and the result is then returned without setSuccess(true) having
 * been called.
 */
package kd.mpscmm.mscommon.mservice.common.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.mpscmm.msbd.reserve.business.helper.ReserveRecordDataSetHelper;

public class ReserveRecordUpgradeNewServiceImpl implements IUpgradeService {
    private static int SNSET_LIMIT_CHECK = 2000;

    private static Log logger = LogFactory.getLog(ReserveRecordUpgradeNewServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            List<QFilter> getRecordFilter = getRecordFilter();
            ReserveRecordDataSetHelper helper = new ReserveRecordDataSetHelper();
            DataSet dataSet = helper.getReserveRecordInfo(getRecordFilter);
            upGradeReserveRecord(dataSet);
            result.setSuccess(true);
        } catch (Exception e) {
            logger.info(e.getMessage());
        }
        return result;
    }

    private List<QFilter> getRecordFilter() {
        List<QFilter> recordFilters = new ArrayList<>(16);
        recordFilters
                .add(new QFilter("base_qty", "<>", BigDecimal.ZERO).or(new QFilter("qty", "<>", BigDecimal.ZERO)));
        return recordFilters;
    }

    private void upGradeReserveRecord(DataSet reserveRecord) {
        List<Object[]> paramList = new ArrayList<>(SNSET_LIMIT_CHECK);
        // The placeholder order must match the array indexes filled below: indexes 0–24 follow the
        // SET columns in this order, and index 25 is the fid in the WHERE clause.
        String sql = "update t_msmod_reserverecord set " + "f_r_customer = ?, " + "f_r_biz_date = ?, "
                + "f_r_invorg = ?, " + "f_r_sale_dept = ?, " + "f_r_sale_operator = ?, " + "f_r_sale_org = ?, "
                + "f_s_unit2nd = ?, " + "f_s_entryseq = ?, " + "f_s_invstatus = ?, " + "f_s_configuredcode = ?, "
                + "f_s_keeper_type = ?, " + "f_s_project = ?, " + "f_s_owner_type = ?, " + "f_s_billnum = ?, "
                + "f_s_keeper = ?, " + "f_s_location = ?, " + "f_s_lotnum = ?, " + "f_s_baseunit = ?, "
                + "f_s_materiel = ?,  " +
                "f_s_invtype = ?, " + "f_s_org = ?, " + "f_s_auxpty = ?, " + "f_s_warehouse = ?, " + "f_s_owner = ?, "
                + "f_s_unit = ?" + " where fid = ?";
        while (reserveRecord.hasNext()) {
            Row row = reserveRecord.next();
            Object[] object = new Object[26];
            // Null id-type values are written as 0L and null text values (keeper type, owner type,
            // bill number, lot number) as "". The business date and fid are passed through as
            // read, so a null there stays null.
            object[0] = row.get("r_customer") == null ? 0L : row.get("r_customer");// f_r_customer
            object[1] = row.get("r_biz_date");// f_r_biz_date
            object[2] = row.get("r_invorg") == null ? 0L : row.get("r_invorg");// f_r_invorg
            object[3] = row.get("r_sale_dept") == null ? 0L : row.get("r_sale_dept");// f_r_sale_dept
            object[4] = row.get("r_sale_operator") == null ? 0L : row.get("r_sale_operator");// f_r_sale_operator
            object[5] = row.get("r_sale_org") == null ? 0L : row.get("r_sale_org");// f_r_sale_org
            object[6] = row.get("s_unit2nd") == null ? 0L : row.get("s_unit2nd");// f_s_unit2nd
            object[7] = row.get("s_entryseq") == null ? 0L : row.get("s_entryseq");// f_s_entryseq
            object[8] = row.get("s_invstatus") == null ? 0L : row.get("s_invstatus");// F_S_INVSTATUS
            object[9] = row.get("s_configuredcode") == null ? 0L : row.get("s_configuredcode");// f_s_configuredcode
            object[10] = row.get("s_keeper_type") == null ? "" : row.get("s_keeper_type");// f_s_keeper_type
            object[11] = row.get("s_project") == null ? 0L : row.get("s_project");// f_s_project
            object[12] = row.get("s_owner_type") == null ? "" : row.get("s_owner_type");// f_s_owner_type
            object[13] = row.get("s_billnum") == null ? "" : row.get("s_billnum");// f_s_billnum
            object[14] = row.get("s_keeper") == null ? 0L : row.get("s_keeper");// f_s_keeper
            object[15] = row.get("s_location") == null ? 0L : row.get("s_location");// f_s_location
            object[16] = row.get("s_lotnum") == null ? "" : row.get("s_lotnum");// f_s_lotnum
            object[17] = row.get("s_baseunit") == null ? 0L : row.get("s_baseunit");// f_s_baseunit
            object[18] = row.get("s_materiel") == null ? 0L : row.get("s_materiel");// f_s_materiel
            object[19] = row.get("s_invtype") == null ? 0L : row.get("s_invtype");// F_S_INVTYPE
            object[20] = row.get("s_org") == null ? 0L : row.get("s_org");// F_S_ORG
            object[21] = row.get("s_auxpty") == null ? 0L : row.get("s_auxpty");// F_S_AUXPTY
            object[22] = row.get("s_warehouse") == null ? 0L : row.get("s_warehouse");// F_S_WAREHOUSE
            object[23] = row.get("s_owner") == null ? 0L : row.get("s_owner");// F_S_OWNER
            object[24] = row.get("s_unit") == null ? 0L : row.get("s_unit");// F_S_UNIT
            object[25] = row.get("reserveid");// FID

            // Flushing before adding keeps each batch at no more than 2000 rows. With 4500 rows, a
            // batch of 2000 is sent when the 2001st and the 4001st rows arrive, and the last 500
            // are sent after the loop.
            if (paramList.size() >= SNSET_LIMIT_CHECK) {
                DBMathod(paramList, sql);
                paramList.clear();
            }
            paramList.add(object);
        }
        // Sends the tail batch; when no rows matched, nothing is executed.
        if (!paramList.isEmpty()) {
            DBMathod(paramList, sql);
        }

    }

    private void DBMathod(List<Object[]> paramList, String sql) {
        // A new route to the "scm" database is built for every batch call.
        DB.executeBatch(new DBRoute("scm"), sql, paramList);// 批量更新。加批次。
    }

}
