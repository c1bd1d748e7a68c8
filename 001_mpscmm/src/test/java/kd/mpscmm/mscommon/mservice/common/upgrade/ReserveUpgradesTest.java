/*
 * Runs the reserve upgrade services through ScenarioRunner's upgrade step and checks the tables
 * they rewrite. Each test reloads reserve test data, then uses raw SQL on the scm route to create
 * legacy tables or blank out columns. It then invokes one or more upgrade classes, sometimes twice
 * to show that a second run changes nothing. Results are read back through the rows helper as
 * "/"-joined strings, so the expected values follow the column order of each select.
 */
package kd.mpscmm.mscommon.mservice.common.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Database;
import kd.bos.host.ScenarioRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msbd.reserve.ReserveTestData;

/**
 * 预留的升级服务（同启动器的 upgrade 步骤：before + after）：旧预留迁移、快照字段、操作日志初始化、方案/规则/映射、
 * B2B 订单映射、服务配置转换与转移方式、应用参数。
 */
class ReserveUpgradesTest {

    /**
     * Route for every raw statement here, since the legacy and reserve tables are reached through
     * the scm database.
     */
    private static final DBRoute SCM = DBRoute.of("scm");

    /**
     * Returns whatever the step returns. The service-config test casts this to a map that holds a
     * "before" entry with a "log" value.
     */
    private static Object upgrade(Class<?> service) throws Exception {
        return ScenarioRunner.step(JSON.parseObject("{\"upgrade\": \"" + service.getName() + "\"}"));
    }

    /**
     * Flattens each result row into one string with values joined by "/" in select order, so the
     * tests compare plain string lists.
     */
    private static List<String> rows(String sql) {
        List<String> out = new ArrayList<>();
        for (Object[] row : Database.rows(sql, new Object[0])) {
            StringBuilder sb = new StringBuilder();
            for (Object v : row) {
                // BigDecimal values have trailing zeros stripped and are printed in plain form.
                // For example, the decimal(23,10) row (501, 3.0000000000, 3.0000000000) becomes
                // "501/3/3". A null value prints as "null" through StringBuilder.append.
                sb.append(sb.length() == 0 ? "" : "/").append(v instanceof BigDecimal
                    ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
            }
            out.add(sb.toString());
        }
        return out;
    }

    @Test
    void oldReservationsMoveToRecordsAndLockBalances() throws Exception {
        ReserveTestData.load();
        // Builds the legacy reservation table only if it is absent. The insert below seeds SO-1
        // reserving 3 against supply 501 and SO-2 with zero quantity against 502.
        DB.execute(SCM, "create table if not exists t_sbs_reservation (fid bigint primary key, fdemandformid varchar(100),"
            + " fdemandnumber varchar(100), fdemandid varchar(40), fdemandentryid varchar(40), fdemandseq int,"
            + " freserveoperateid bigint, fsupplybillid varchar(40), freserveqty decimal(23,10), freservebaseqty decimal(23,10),"
            + " freserveunit2ndqty decimal(23,10), fbillentry varchar(50), freserveprctype varchar(10), freservetime timestamp)");
        DB.execute(SCM, "insert into t_sbs_reservation values (1, 'sm_salorder', 'SO-1', '7', '71', 1, 11, '501', 3, 3, 0,"
            + " 'billentry', '0', '2020-01-01 00:00:00'), (2, 'sm_salorder', 'SO-2', '8', '81', 1, 11, '502', 0, 0, 0,"
            + " 'billentry', '0', '2020-01-01 00:00:00')");
        // The operator group entry table is created with no rows.
        DB.execute(SCM, "create table if not exists t_bd_operatorgroupentry (fentryid bigint, foperatorid bigint, fopergrptype varchar(10))");
        upgrade(ReserveRecordUpgradeServiceImpl.class);
        // Two upgrade classes share the simple name ReserveRecordUpgradeServiceImpl. The one in
        // this package runs first, and the msbd one is written in full to tell them apart.
        upgrade(kd.mpscmm.msbd.reserve.mservice.upgrade.ReserveRecordUpgradeServiceImpl.class);
        // Only the nonzero reservation becomes a record; SO-2's zero-quantity row produces none.
        assertEquals(List.of("SO-1/501/3"), ReserveTestData.records());
        // Balance 501 now has flockbaseqty 3 and favbbaseqty 3, while 502 has flockbaseqty 0 and
        // favbbaseqty 4.
        assertEquals(List.of("501/3/3", "502/0/4"), rows("select fid, flockbaseqty, favbbaseqty from t_im_inv_realbalance_a order by fid"));
        // Both legacy rows end with freservebaseqty 0, including the one that was migrated.
        assertEquals(List.of("0", "0"), rows("select freservebaseqty from t_sbs_reservation order by fid"));
    }

    @Test
    void recordSnapshotsAndLogsAreFilledOnce() throws Exception {
        ReserveTestData.load();
        DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "ReserveService", "reserveByBill",
            BusinessDataServiceHelper.loadSingle(7L, "sm_salorder"));
        // Zeroing the warehouse and sale-org snapshot columns, and deleting every op log on the
        // next line, leaves both upgrades something to fill in.
        DB.execute(SCM, "update t_msmod_reserverecord set f_s_warehouse = 0, f_r_sale_org = 0");
        DB.execute(SCM, "delete from t_msmod_reserve_oplog");
        upgrade(ReserveRecordUpgradeNewServiceImpl.class);
        // The snapshots are refilled with warehouses 31 and 32 and sale org 100.
        assertEquals(List.of("501/31/100", "502/32/100"),
            rows("select f_bal_id, f_s_warehouse, f_r_sale_org from t_msmod_reserverecord order by fid"));
        upgrade(ReserveLogUpgradeServiceImpl.class);
        // The log upgrade runs twice, yet the check below still finds one init row per balance (6
        // on 501, 2 on 502), so the second run adds no duplicates.
        upgrade(ReserveLogUpgradeServiceImpl.class);
        assertEquals(List.of("im_inv_realbalance/501/6/init", "im_inv_realbalance/502/2/init"),
            rows("select fbal_obj_id, fbalid, fbaseqty, fop from t_msmod_reserve_oplog order by fbalid"));
    }

    @Test
    void mappingsSchemesAndRulesAreUpgraded() throws Exception {
        // Adds the ocbsoc_saleorder entity and an enabled mapping 804 to msmod_std_request_bill
        // that seeds a single column pair.
        ReserveTestData.load("""
            {"bos_entityobject": [{"id": "ocbsoc_saleorder", "number": "ocbsoc_saleorder"}],
             "sbs_billfieldmapping": [{"id": 804, "number": "OCB-REQ", "sourcebill": "ocbsoc_saleorder",
               "targetobj": "msmod_std_request_bill", "isenable": true, "colsmap": [{"targetobjcol": "bill_no", "sourcebillcol": "billno"}]}]}
            """);
        // Blanks the scheme and rule fields the upgrade is expected to fill.
        DB.execute(SCM, "update t_msmod_reserve_scheme set fautoreserve = '0', fsupdiff = ' '");
        DB.execute(SCM, "update t_msmod_reserve_rule set fsupsrcobj = ' ', fdemandsrcobj = ' '");
        // Creates the legacy field-mapping header, entry and name tables; the inserts below add
        // mapping OLD-PM (id 51) with one material column pair.
        DB.execute(SCM, "create table if not exists t_msmod_field_mapping (fid bigint primary key, fnumber varchar(50), f_source_bill varchar(100),"
            + " f_target_obj varchar(100), fcreatorid bigint, fcreatetime timestamp, fmodifierid bigint, fmodifytime timestamp, fenable char(1))");
        DB.execute(SCM, "create table if not exists t_msmod_fields (fentryid bigint primary key, fid bigint, fseq int, f_target_col_name varchar(100),"
            + " f_target_col varchar(100), f_source_col_name varchar(100), f_source_col varchar(100))");
        DB.execute(SCM, "create table if not exists t_msmod_field_mapping_l (fpkid varchar(40) primary key, fid bigint, flocaleid varchar(10), fname varchar(100))");
        DB.execute(SCM, "create table if not exists t_sbs_billfieldmap_l (fpkid varchar(40), fid bigint, flocaleid varchar(10), fname varchar(100))");
        DB.execute(SCM, "insert into t_msmod_field_mapping values (51, 'OLD-PM', 'pm_purorderbill', 'msmod_std_request_bill', 1,"
            + " '2020-01-01 00:00:00', 1, '2020-01-01 00:00:00', '1')");
        DB.execute(SCM, "insert into t_msmod_fields values (511, 51, 1, 'm', 'bill_entry.material', 'm', 'billentry.material')");
        upgrade(ReserveDataUpgradeServiceImpl.class);
        // The data upgrade runs before the ocbsoc upgrade.
        upgrade(OcbsocReserveDataUpgradeServiceImpl.class);
        // The scheme now reads fautoreserve 1, fsupdiff B and f_data_status A.
        assertEquals(List.of("1/B/A"), rows("select fautoreserve, fsupdiff, f_data_status from t_msmod_reserve_scheme"));
        assertEquals(List.of("sm_salorder/im_inv_realbalance"), rows("select fdemandsrcobj, fsupsrcobj from t_msmod_reserve_rule"));
        // OLD-PM is copied into t_sbs_billfieldmap together with its entry, keeping both column
        // paths.
        assertEquals(List.of("OLD-PM/bill_entry.material/billentry.material"), rows("select m.fnumber, e.ftargetobjcol, e.fsourcebillcol"
            + " from t_sbs_billfieldmap m join t_sbs_billfieldmap_e e on m.fid = e.fid where m.fnumber = 'OLD-PM'"));
        // No mapping targets msmod_std_inv_field after the upgrade.
        assertTrue(rows("select fid from t_sbs_billfieldmap where ftargetobj = 'msmod_std_inv_field'").isEmpty());
        // Mapping 804 ends with 8 entries, although only one pair was seeded.
        assertEquals(8, rows("select e.fentryid from t_sbs_billfieldmap_e e where e.fid = 804").size());
    }

    @Test
    void serviceConfigsAndParametersAreConverted() throws Exception {
        // Seeds group ReserveReplace, a service config OLD1 with a blank transfertype, op rule set
        // R-SO using MpsAutoReserve on audit and submit, the parameters RESERVE002 and RESERVE001
        // both disabled, and material inventory info for M1.
        ReserveTestData.load("""
            {"msmod_reservesergroup": [{"id": 1402856110217534464, "number": "ReserveReplace"}],
             "msmod_reserve_service_cfg": [{"id": 955, "number": "OLD1", "group": 1402856110217534464, "billobject": "sm_salorder",
               "billoperation": ",save,", "transfertype": " ", "enable": "1"}],
             "bos_opbizruleset": [{"id": 991, "number": "R-SO", "opbizrule": "MpsAutoReserve", "objecttype": "sm_salorder",
               "entryentity": [{"operationkey": "audit"}, {"operationkey": "submit"}]}],
             "sbs_scmcapplevelparam": [{"id": 601, "number": "RESERVE002", "enable": false}, {"id": 603, "number": "RESERVE001", "enable": false}],
             "bd_materialinventoryinfo": [{"id": 41, "number": "M1", "masterid": 1, "enable": "1", "reservationperiod": 30, "isreserve": true}]}
            """);
        DB.execute(SCM, "create table if not exists t_msmod_dbparam (fkey varchar(50), fvalue varchar(50))");
        // Stores BillTypeParam = '0' in the legacy dbparam table that this test creates.
        DB.execute(SCM, "insert into t_msmod_dbparam values ('BillTypeParam', '0')");
        upgrade(ReserveServiceUpgradeServiceImpl.class);
        Map<?, ?> second = (Map<?, ?>) upgrade(ReserveServiceUpgradeServiceImpl.class);
        // The second run's before phase logs "no need to update", which shows the first run left
        // nothing to convert.
        assertEquals("no need to update", ((Map<?, ?>) second.get("before")).get("log"));
        upgrade(ReserveServiceTranstypeUpgradeImpl.class);
        upgrade(ReserveScmParamUpgradeServiceImpl.class);
        // Two service rows remain. One, built from rule set R-SO, joins its operations into
        // ",audit,submit," with a null transfer type. The converted OLD1 keeps ",save," and gets
        // transfer type 2.
        assertEquals(List.of("1402037881861730304/sm_salorder/,audit,submit,/null", "1402856110217534464/sm_salorder/,save,/2"),
            rows("select fgroupid, fbillobject, fbilloperation, ftransfertype from t_msmod_reserveservice order by fgroupid"));
        // The entry table holds exactly two operation rows.
        assertEquals(2, rows("select foperation from t_msmod_resservicentry").size());
        // RESERVE002 ends enabled and RESERVE001 stays disabled.
        assertEquals(List.of("RESERVE002/1", "RESERVE001/0"), rows("select fnumber, fenable from t_sbs_scmcapplevelparam order by fid"));
    }
}
