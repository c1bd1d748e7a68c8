/*
 * Covers reservation by an ordered warehouse list, replacement of reservations between demand
 * bills and its undo, replacement driven by an inbound bill's release records, and the polling
 * task that rolls back pending unreleases. Every test reaches the msbd ReserveService through
 * call() and reads results back through ReserveTestData.records(), lockedQty() and direct queries
 * on the reserve, release and trans tables. The class has no @BeforeEach, so each test calls
 * ReserveTestData.load itself. The tests that create t_im_inv_realbalance_tp drop it again,
 * because replaceFailureReachesCaller expects that table to be unreadable.
 */
package kd.mpscmm.msbd.mservice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msbd.reserve.ReserveTestData;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;

/**
 * 预留微服务：按仓库列表预留（决策树，结果处理方式为预占）、单据间替换及其反向、释放补偿日志的轮询回滚（无方案的预留记录）。
 */
class ReserveServiceReplaceTest {


    private static Object call(String method, Object... args) {
        // Same dispatch as the other reserve service tests: it targets the mpscmm/msbd
        // ReserveService, and callers cast the untyped result.
        return DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "ReserveService", method, args);
    }

    private static List<Long> releaseRecordIds() {
        // Ids of all release records in ascending order, read from the table so tests can see
        // which ones were deleted or kept.
        return kd.bos.host.Database.rows("select fid from t_msmod_release_record order by fid", new Object[0]).stream()
            .map(r -> ((Number) r[0]).longValue()).toList();
    }

    @Test
    void reserveWarehouseByWarehouse() {
        ReserveTestData.load(ReserveTestData.STD_REQUEST, ReserveTestData.STD_BILL);
        // Request bill 30 is reserved warehouse by warehouse in the order given, 32 and then 31,
        // with "warehouse" as the field to match on.
        BillReserveResult result = (BillReserveResult) call("reserveWithWarehouseList",
            BusinessDataServiceHelper.loadSingle(30L, "msmod_std_request_bill"), List.of(32L, 31L), "warehouse");
        assertEquals("FullSuccess", result.getReserveResultType().toString());
        assertEquals(List.of("REQ-1/501/3", "REQ-1/502/4"), ReserveTestData.records());
    }

    private static Map<String, Object> replace(Object recordId, int qty, long supId) {
        // One replacement row that moves qty from reserve record recordId onto balance supId, used
        // as both head and entry id, for sales order 8 entry 81. Base and plain quantity are
        // equal, and qty2nd is 0.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("recordId", recordId);
        m.put("base_qty", new BigDecimal(qty));
        m.put("qty", new BigDecimal(qty));
        m.put("qty2nd", BigDecimal.ZERO);
        m.put("supObj", "im_inv_realbalance");
        m.put("supId", supId);
        m.put("supEntryId", supId);
        m.put("transBill", "sm_salorder");
        m.put("transBillId", 8L);
        m.put("transBillEntryId", 81L);
        return m;
    }

    @Test
    void replaceBetweenDemandBillsAndBack() {
        ReserveTestData.load();
        call("reserveByBill", BusinessDataServiceHelper.loadSingle(7L, "sm_salorder"));
        // After bill 7 is reserved, the rows ordered by fid are taken as the 501 record (6)
        // followed by the 502 record (2).
        List<Object[]> ids = kd.bos.host.Database.rows("select fid from t_msmod_reserverecord order by fid", new Object[0]);
        Object first = ((Number) ids.get(0)[0]).longValue();
        Object second = ((Number) ids.get(1)[0]).longValue();
        // Moving 3 off a record that holds only 2 throws KDBizException. The next call still sees
        // 6 and 2, so the failed batch changed nothing.
        assertThrows(KDBizException.class, () -> call("reserveReplaceInter", List.of(replace(second, 3, 502L))));
        // Moves 5 of 6 from 501 and 1 of 2 from 502. The source records keep 1 and 1, and the new
        // records hold 5 and 1, so the locks stay 6 and 2.
        call("reserveReplaceInter", List.of(replace(first, 5, 501L), replace(second, 1, 502L)));
        assertEquals(List.of("SO-1/501/1", "SO-1/502/1", "SO-1/501/5", "SO-1/502/1"), ReserveTestData.records());
        assertEquals(Map.of(501L, new BigDecimal("6"), 502L, new BigDecimal("2")), ReserveTestData.lockedQty());
        Map<String, Object> back = new LinkedHashMap<>();
        back.put("transBill", "sm_salorder");
        back.put("transBillId", 8L);
        back.put("transBillEntryId", 81L);
        // The undo names only the target bill and entry, and the quantities go back into the
        // original records, 6 and 2.
        call("reserveUnReplaceInter", List.of(back));
        assertEquals(List.of("SO-1/501/6", "SO-1/502/2"), ReserveTestData.records());
    }

    @Test
    void unReplaceOfOneEntryKeepsTheOtherEntrysReplacement() {
        ReserveTestData.load();
        call("reserveByBill", BusinessDataServiceHelper.loadSingle(7L, "sm_salorder"));
        List<Object[]> ids = kd.bos.host.Database.rows("select fid from t_msmod_reserverecord order by fid", new Object[0]);
        // The 502 record is moved onto entry 82 instead of 81, so the two replacements belong to
        // different target entries.
        Map<String, Object> toEntry82 = replace(((Number) ids.get(1)[0]).longValue(), 1, 502L);
        toEntry82.put("transBillEntryId", 82L);
        call("reserveReplaceInter", List.of(replace(((Number) ids.get(0)[0]).longValue(), 5, 501L), toEntry82));
        // 只撤回分录 81 的替换：分录 82 的仍在
        call("reserveUnReplaceInter", List.of(Map.of("transBill", "sm_salorder", "transBillId", 8L, "transBillEntryId", 81L)));
        // Balance 501 is whole again at 6, while 502 stays split 1 + 1 because entry 82's
        // replacement is untouched.
        assertEquals(List.of("SO-1/501/6", "SO-1/502/1", "SO-1/502/1"), ReserveTestData.records());
    }

    @Test
    void replaceOfTwoRecordsOntoOneSupplyKeepsBoth() {
        // Adds balance 503 for material 1 with 10 free; it is the target of both replacements.
        ReserveTestData.load("""
            {"im_inv_realbalance": [{"id": 503, "org": 100, "material": 1, "warehouse": 31, "baseunit": 10, "unit": 10,
               "baseqty": 10, "qty": 10, "qty2nd": 0, "lockbaseqty": 0, "lockqty": 0, "lockqty2nd": 0}]}
            """);
        call("reserveByBill", BusinessDataServiceHelper.loadSingle(7L, "sm_salorder"));
        call("reserveByBill", BusinessDataServiceHelper.loadSingle(8L, "sm_salorder"));
        // With both bills reserved, index 1 is SO-1's record on 502 and index 2 is SO-2's, each
        // holding 2, while SO-2 also holds 3 on 503.
        List<Object[]> ids = kd.bos.host.Database.rows("select fid from t_msmod_reserverecord order by fid", new Object[0]);
        // SO-1 与 SO-2 在 502 上的各 2 都转到 503
        call("reserveReplaceInter", List.of(replace(((Number) ids.get(1)[0]).longValue(), 2, 503L),
            replace(((Number) ids.get(2)[0]).longValue(), 2, 503L)));
        // The emptied sources stay as records with 0, and each moved record gets its own row on
        // 503 rather than one merged row; 503 then holds 3 + 2 + 2 = 7 of its 10.
        assertEquals(List.of("SO-1/501/6", "SO-1/502/0", "SO-2/502/0", "SO-2/503/3", "SO-1/503/2", "SO-2/503/2"),
            ReserveTestData.records());
    }

    /** 销售订单 SO-1 在即时库存 501 上预留 4，入库单 IN-1 的分录 30011 以替换方式释放了其中 2。 */
    private static final String RELEASED_BY_INBOUND = """
        {"msmod_reserve_record": [{"id": 981, "bill_obj": "sm_salorder", "bill_no": "SO-1", "bill_id": 7,
           "billentry_id": 71, "bal_obj": "im_inv_realbalance", "bal_id": 501, "bal_entryid": 501, "base_qty": 4,
           "qty": 4, "qty2nd": 0, "reserve_scheme": 721}],
         "msmod_release_record": [{"id": 982, "reserve_record": 981, "billid": 3001, "entryid": 30011, "billno": "IN-1",
           "balobj": "im_inv_realbalance", "balid": 501, "base_qty": 2, "qty": 2, "qty2nd": 0, "release_type": "replace"}]}
        """;

    @Test
    void replaceMovesReleasedQuantityToNewSupply() {
        // Record 982 says inbound IN-1 entry 30011 released 2 of SO-1's 4 on 501 by replacement;
        // the staged pending row ties that entry to balance 502.
        ReserveTestData.load(RELEASED_BY_INBOUND);
        stagePendingInboundRow();
        // Replacement for purchase inbound 3001 re-reserves the 2 for SO-1 on 502 while 501 keeps
        // 4, and writes exactly one trans row for bill 3001.
        call("reserveReplace", "im_purinbill", List.of(3001L));
        assertEquals(List.of("SO-1/501/4", "SO-1/502/2"), ReserveTestData.records());
        assertEquals(Map.of(501L, new BigDecimal("4"), 502L, new BigDecimal("2")), ReserveTestData.lockedQty());
        assertEquals(1, kd.bos.host.Database.rows("select fid from t_msmod_reservetrans where fbillid = 3001", new Object[0]).size());
        // Dropped so later tests find no pending balance table.
        DB.execute(DBRoute.of("scm"), "drop table t_im_inv_realbalance_tp");
    }

    /** 入库单 IN-1 的分录 30011 在即时库存 502 上有一行待处理的余额变动（_tp），501 已锁 4。 */
    private static void stagePendingInboundRow() {
        // Sets 501's lock to 4 so the balance matches record 981.
        DB.execute(DBRoute.of("scm"), "update t_im_inv_realbalance_a set flockbaseqty = 4, flockqty = 4 where fid = 501");
        // Each balance's key becomes 'K' plus its id, so the pending row's 'K502' points at
        // balance 502.
        DB.execute(DBRoute.of("scm"), "update t_im_inv_realbalance set fkeycol = 'K' || fid");
        // Created only if absent, with one row per bill entry holding its pending base, plain and
        // second quantities against a balance key.
        DB.execute(DBRoute.of("scm"), "create table if not exists t_im_inv_realbalance_tp (fid bigint, fbillid bigint,"
            + " fentryid bigint, fbaseqty_sp decimal(23,10), fqty_sp decimal(23,10), fqty2nd_sp decimal(23,10),"
            + " fkeycol varchar(200), fstatus char(1), fupdatetype int)");
        // A single pending row for bill 3001 entry 30011 with 2 base units on K502; no row exists
        // for entry 30012.
        DB.execute(DBRoute.of("scm"), "insert into t_im_inv_realbalance_tp values (1, 3001, 30011, 2, 2, 0, 'K502', 'A', 1)");
    }

    @Test
    void replaceSkipsInboundLineWithoutPendingBalanceRow() {
        // Adds release record 983 on entry 30012, which has no pending row, so only 982 can be
        // replaced.
        ReserveTestData.load(RELEASED_BY_INBOUND, """
            {"msmod_release_record": [{"id": 983, "reserve_record": 981, "billid": 3001, "entryid": 30012, "billno": "IN-1",
               "balobj": "im_inv_realbalance", "balid": 501, "base_qty": 1, "qty": 1, "qty2nd": 0, "release_type": "replace"}]}
            """);
        stagePendingInboundRow();
        call("reserveReplace", "im_purinbill", List.of(3001L));
        // Dropped before the assertions so a failing assertion cannot leave the table behind.
        DB.execute(DBRoute.of("scm"), "drop table t_im_inv_realbalance_tp");
        assertEquals(List.of("SO-1/501/4", "SO-1/502/2"), ReserveTestData.records());
        // 已替换完的 982 删除，未替换的 983 保留
        assertEquals(List.of(983L), releaseRecordIds());
    }

    @Test
    void replaceFailureReachesCaller() {
        ReserveTestData.load(RELEASED_BY_INBOUND);
        // 余额变动表（_tp）读不到：替换失败须报给调用方，释放记录不动
        assertThrows(RuntimeException.class, () -> call("reserveReplace", "im_purinbill", List.of(3001L)));
        // Release record 982 is still there, so the failed replace deleted nothing.
        assertEquals(List.of(982L), releaseRecordIds());
    }

    @Test
    void pollingRollsBackUnreleaseOfRecordWithoutScheme() {
        // Record 981 has no scheme (0) and holds 2 on 501. All three of its release records are
        // marked deleted, and two UNRELEASE operations wait in INIT: 971 for bill 9001 with an old
        // create date, and 973 for 9005 without one.
        ReserveTestData.load("""
            {"msmod_reserve_record": [{"id": 981, "bill_obj": "sm_salorder", "bill_no": "SO-1", "bill_id": 7,
               "billentry_id": 71, "bal_obj": "im_inv_realbalance", "bal_id": 501, "bal_entryid": 501, "base_qty": 2,
               "qty": 2, "qty2nd": 0, "reserve_scheme": 0, "reserveprctype": "4"}],
             "msmod_release_record": [{"id": 982, "reserve_record": 981, "bill_obj": "sm_salorder", "billid": 9001,
               "billno": "OUT-1", "entryid": 9002, "balobj": "im_inv_realbalance", "balid": 501, "base_qty": 1, "qty": 1,
               "qty2nd": 0, "release_type": "release", "deletestatus": "1"},
              {"id": 984, "reserve_record": 981, "bill_obj": "sm_salorder", "billid": 9003, "billno": "OUT-2",
               "entryid": 9004, "balobj": "im_inv_realbalance", "balid": 501, "base_qty": 1, "qty": 1, "qty2nd": 0,
               "release_type": "release", "deletestatus": "1", "create_date": "2020-01-01 00:00:00"},
              {"id": 985, "reserve_record": 981, "bill_obj": "sm_salorder", "billid": 9005, "billno": "OUT-3",
               "entryid": 9006, "balobj": "im_inv_realbalance", "balid": 501, "base_qty": 1, "qty": 1, "qty2nd": 0,
               "release_type": "release", "deletestatus": "1", "create_date": "2020-01-01 00:00:00"}],
             "msmod_release_op": [{"id": 971, "billname": "sm_salorder", "optype": "UNRELEASE", "idlist_tag": "[9001]",
               "opstatus": "INIT", "createdate": "2020-01-01 00:00:00"},
              {"id": 973, "billname": "sm_salorder", "optype": "UNRELEASE", "idlist_tag": "[9005]", "opstatus": "INIT"}]}
            """);
        // Locks 501 at 2 to match record 981.
        DB.execute(DBRoute.of("scm"), "update t_im_inv_realbalance_a set flockbaseqty = 2, flockqty = 2 where fid = 501");
        // One polling pass rolls back operation 971, so 9001's unit stays released: record 981
        // goes from 2 to 1, the lock on 501 from 2 to 1, and 982's deletestatus returns to 0.
        call("reserveReplacePollingTask");
        assertEquals(List.of("SO-1/501/1"), ReserveTestData.records());
        assertEquals(new BigDecimal("1"), ReserveTestData.lockedQty().get(501L));
        assertEquals("0", kd.bos.host.Database.rows("select fdeletestatus from t_msmod_release_record", new Object[0]).get(0)[0]);
        // 已完成的反向释放（9003，无补偿记录）留下的标记删除的释放记录被清理；未到回滚时间的 9005 保留
        assertEquals(List.of(982L, 985L), releaseRecordIds());
    }
}
