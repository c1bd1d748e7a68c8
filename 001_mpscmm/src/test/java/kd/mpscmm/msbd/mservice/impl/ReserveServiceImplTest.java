/*
 * Drives the reserve service end to end through DispatchServiceHelper, and every test starts from
 * the base data that ReserveTestData.load() puts in place. Most tests first reserve sales orders
 * with reserve(billId) and then release, remove or undo through call(method, args). Each one
 * checks two views of the same state: ReserveTestData.records() for the reserve records and
 * ReserveTestData.lockedQty() for the locked base quantity on each balance row. Some tests add
 * JSON rows or run direct SQL on top of the base data before calling, so the order of load, update
 * and call inside a test matters.
 */
package kd.mpscmm.msbd.mservice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msbd.reserve.ReserveTestData;
import kd.mpscmm.msbd.reserve.mservice.InventorySearchResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;

/**
 * 预留微服务 ReserveService（经 DispatchServiceHelper）：按方案预留销售订单、释放、解除，即时库存锁定数与预留记录一致。
 */
class ReserveServiceImplTest {

    @BeforeEach
    void saveData() {
        // Runs before every test so each one begins from the same base rows; tests that need more
        // call load again with a JSON text afterwards.
        ReserveTestData.load();
    }

    /**
     * Invokes the named method on the mpscmm/msbd ReserveService with the given arguments. The
     * result comes back untyped, so each caller casts it to what that method returns: a JSON
     * String, InventorySearchResult, BillReserveResult, OperationResult or Set.
     */
    private static Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "ReserveService", method, args);
    }

    private static BillReserveResult reserve(long billId) {
        // Loads the sm_salorder bill with this id and reserves it by its scheme; the tests compare
        // the result type as a string (FullSuccess, PartSuccess, Failed).
        return (BillReserveResult) call("reserveByBill", BusinessDataServiceHelper.loadSingle(billId, "sm_salorder"));
    }

    @Test
    void reserveByBillLocksBalancesInOrder() {
        // 预留按物料（主数据）的库存信息检查是否允许预留
        ReserveTestData.load("""
            {"sbs_scmcapplevelparam": [{"id": 761, "number": "RESERVE001", "enable": true}],
             "bd_materialinventoryinfo": [{"id": 211, "number": "M1", "masterid": 1, "isreserve": true},
               {"id": 212, "number": "M2", "masterid": 2, "isreserve": true}]}
            """);
        // Bills 7, 8 and 9 are reserved in sequence against the same balances, so each later bill
        // only sees what the earlier ones left: 7 is fully covered, 8 only partly, and 9 gets
        // nothing.
        assertEquals("FullSuccess", reserve(7L).getReserveResultType().toString());
        assertEquals("PartSuccess", reserve(8L).getReserveResultType().toString());
        assertEquals("Failed", reserve(9L).getReserveResultType().toString());
        // Expected records as bill number/balance/quantity: SO-1 took 6 on 501 and 2 on 502, then
        // SO-2 got the remaining 2 on 502, and bill 9 left no record.
        assertEquals(List.of("SO-1/501/6", "SO-1/502/2", "SO-2/502/2"), ReserveTestData.records());
        // Each balance's lock equals the sum of its records: 501 = 6, and 502 = 2 + 2 = 4.
        assertEquals(Map.of(501L, new BigDecimal("6"), 502L, new BigDecimal("4")), ReserveTestData.lockedQty());

        Map<Long, Set<Long>> bills = new HashMap<>();
        bills.put(7L, Set.of(71L));
        // getReserveRecord takes a field name and a map from bill id to entry ids; asking for bill
        // 7 entry 71 must return JSON that names SO-1.
        String json = (String) call("getReserveRecord", "bill_id", bills);
        assertTrue(json.contains("SO-1"), json);
        // Available-quantity query on the realtime balance filtered to material 1 returns two
        // rows. The first carries SO-1's lock of 6, compared after stripTrailingZeros because
        // BigDecimal.equals also compares scale, and a stored 6.0000 would not equal 6.
        InventorySearchResult avb = (InventorySearchResult) call("getInvAvbQty", "im_inv_realbalance", Map.of("material", 1L));
        assertEquals(2, avb.getCol().size());
        assertEquals(new BigDecimal("6"), avb.getCol().get(0).getBigDecimal("lockbaseqty").stripTrailingZeros());
    }

    @Test
    void ruleWithInListOnAvailableQuantity() {
        // Adds a second entry to rule 701 that compares avbbaseqty using compare type D with 6.
        // With it, bill 7 reserves only 6 on 501 and nothing on 502, so the result drops to
        // PartSuccess.
        kd.bos.host.Database.update("insert into t_msmod_reserve_inv_rule_rule_entry (fentryid, fid, fseq, fstd_inv_col_no,"
            + " fcompare_type, frequire_bill_col_no) values (7012, 701, 2, 'avbbaseqty', 'D', '6')", new Object[0]);
        assertEquals("PartSuccess", reserve(7L).getReserveResultType().toString());
        assertEquals(List.of("SO-1/501/6"), ReserveTestData.records());
    }

    @Test
    void insufficientNotReserveCountsEarlierRuleOnce() {
        // Adds balance 503 (material 2, warehouse 31, qty 2), rule 705 matching material plus
        // warehouse 31, and order SO-4 with entries of material 1 qty 2, material 2 qty 1 and
        // material 1 qty 8.
        ReserveTestData.load("""
            {"im_inv_realbalance": [{"id": 503, "org": 100, "material": 2, "warehouse": 31, "baseunit": 10, "unit": 10,
               "baseqty": 2, "qty": 2, "qty2nd": 0, "lockbaseqty": 0, "lockqty": 0, "lockqty2nd": 0}],
             "msmod_reserve_inv_rule": [{"id": 705, "number": "R5", "status": "A", "enable": "1", "supsrcobj": "im_inv_realbalance",
               "demandsrcobj": "sm_salorder", "rule_entry": [{"std_inv_col_no": "materiel", "compare_type": "=",
               "require_bill_col_no": "billentry.material"}, {"std_inv_col_no": "warehouse", "compare_type": "A",
               "require_bill_col_no": "31"}]}],
             "sm_salorder": [{"id": 10, "billno": "SO-4", "org": 100, "billentry": [
               {"id": 101, "material": 1, "unit": 10, "baseunit": 10, "qty": 2, "baseqty": 2},
               {"id": 102, "material": 2, "unit": 10, "baseunit": 10, "qty": 1, "baseqty": 1},
               {"id": 103, "material": 1, "unit": 10, "baseunit": 10, "qty": 8, "baseqty": 8}]}]}
            """);
        // Moves every existing scheme rule entry to way 2 and sequence 2, then inserts rule 705
        // into scheme 711 at sequence 1, so 705 is tried before the others.
        kd.bos.host.Database.update("update t_scheme_ruleentry set frule_way = '2', frule_seq = 2", new Object[0]);
        kd.bos.host.Database.update("insert into t_scheme_ruleentry (fentryid, fid, fseq, frule_seq, frule_way, f_pick_inv_rule_id)"
            + " values (7112, 711, 2, 1, '2', 705)", new Object[0]);
        assertEquals("FullSuccess", reserve(10L).getReserveResultType().toString());
        // Expected trace: entry 101 takes 2 from 501, and entry 102 takes 1 from 503 through rule
        // 705. Entry 103 needs 8 and takes the 4 left on 501 plus 4 on 502, so 501 ends fully used
        // at 2 + 4 = 6.
        assertEquals(List.of("SO-4/501/2", "SO-4/503/1", "SO-4/501/4", "SO-4/502/4"), ReserveTestData.records());
    }

    @Test
    void releaseAndRemoveFreeLockedQuantity() {
        // Bill 7 locks 6 on 501 and 2 on 502, then bill 8 locks the remaining 2 on 502.
        reserve(7L);
        reserve(8L);
        // Only SO-1 holds a record on balance 501 at this point, so the filter picks that record.
        Object recordId = BusinessDataServiceHelper.loadSingle("msmod_reserve_record", "id",
            new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("bal_id", "=", 501L)}).getPkValue();
        // Release of one base unit from that record on behalf of outbound bill 9001 (OUT-1);
        // LinkedHashMap keeps the keys in insertion order.
        Map<String, Object> release = new LinkedHashMap<>();
        release.put("reserve_record", recordId);
        release.put("base_qty", BigDecimal.ONE);
        release.put("qty", BigDecimal.ONE);
        release.put("qty2nd", BigDecimal.ZERO);
        release.put("billid", 9001L);
        release.put("billno", "OUT-1");
        release.put("release_type", "release");
        call("reserveReleaseBatch", List.of(release));
        // Removes the whole reservation of bill 8 entry 81, freeing its 2 on 502.
        call("reserveRemove", 8L, 81L);
        // The release takes 501 from 6 to 5 and the removal takes 502 from 4 to 2, and the locks
        // follow the records exactly.
        assertEquals(List.of("SO-1/501/5", "SO-1/502/2"), ReserveTestData.records());
        assertEquals(Map.of(501L, new BigDecimal("5"), 502L, new BigDecimal("2")), ReserveTestData.lockedQty());
    }

    @Test
    void usageBillReleasesAndUnauditRestores() {
        // Adds outbound bill 2001 (OUT-1, material 1, qty 5) and an enabled mapping from
        // im_saloutbill onto msmod_releasebill that copies the bill number and the entry
        // quantities and units.
        ReserveTestData.load("""
            {"bos_entityobject": [{"id": "im_saloutbill", "number": "im_saloutbill"},
               {"id": "msmod_releasebill", "number": "msmod_releasebill"}],
             "sbs_billfieldmapping": [{"id": 805, "number": "OUT-REL", "sourcebill": "im_saloutbill", "targetobj": "msmod_releasebill",
               "isenable": true, "colsmap": [{"targetobjcol": "billno", "sourcebillcol": "billno"},
               {"targetobjcol": "entryentity", "sourcebillcol": "billentry"},
               {"targetobjcol": "entryentity.material", "sourcebillcol": "billentry.material"},
               {"targetobjcol": "entryentity.baseunit", "sourcebillcol": "billentry.baseunit"},
               {"targetobjcol": "entryentity.baseqty", "sourcebillcol": "billentry.baseqty"},
               {"targetobjcol": "entryentity.unit", "sourcebillcol": "billentry.unit"},
               {"targetobjcol": "entryentity.qty", "sourcebillcol": "billentry.qty"},
               {"targetobjcol": "entryentity.qty2nd", "sourcebillcol": "billentry.qty2nd"}]}],
             "im_saloutbill": [{"id": 2001, "billno": "OUT-1", "org": 100, "billentry": [{"id": 20011, "material": 1,
               "baseunit": 10, "unit": 10, "baseqty": 5, "qty": 5, "qty2nd": 0}]}]}
            """);
        reserve(7L);
        // Links SO-1 entry 71 as the source of outbound entry 20011; this link is how the audit
        // release reaches SO-1's reservation.
        kd.bos.servicehelper.botp.BFTrackerServiceHelper.addLink("sm_salorder", 7L, 71L, "im_saloutbill", 2001L, 20011L);
        // Audit release is called twice on purpose: the second call must not release again, so 501
        // drops once from 6 to 1 (6 - 5).
        call("doAuditReleaseReserve", "im_saloutbill", "[2001]");
        call("doAuditReleaseReserve", "im_saloutbill", "[2001]");
        assertEquals(List.of("SO-1/501/1", "SO-1/502/2"), ReserveTestData.records());
        assertEquals(Map.of(501L, new BigDecimal("1"), 502L, new BigDecimal("2")), ReserveTestData.lockedQty());
        // Unaudit gives back exactly the 5 that was released, which brings 501 back to 6.
        call("UnAuditUnReleaseReserve", "im_saloutbill", "[2001]");
        assertEquals(List.of("SO-1/501/6", "SO-1/502/2"), ReserveTestData.records());
        assertEquals(Map.of(501L, new BigDecimal("6"), 502L, new BigDecimal("2")), ReserveTestData.lockedQty());
    }

    @Test
    void autoReserveTerminalReleaseUndoAndRemoveAll() {
        // Auto-reserves by order id without loading the bill first, and yields the same records as
        // reserveByBill on bill 7.
        call("autoReserveByIds", "sm_salorder", List.of(7L));
        assertEquals(List.of("SO-1/501/6", "SO-1/502/2"), ReserveTestData.records());
        // Terminal release with a null operation sets both records to 0 but keeps them, and both
        // locks fall to 0.
        call("terminalReleaseReserve", "sm_salorder", List.of(7L), null);
        assertEquals(List.of("SO-1/501/0", "SO-1/502/0"), ReserveTestData.records());
        assertEquals(Map.of(501L, BigDecimal.ZERO, 502L, BigDecimal.ZERO), ReserveTestData.lockedQty());
        // Unaudit on the sales order itself undoes the terminal release and restores 6 and 2.
        call("UnAuditUnReleaseReserve", "sm_salorder", "[7]");
        assertEquals(List.of("SO-1/501/6", "SO-1/502/2"), ReserveTestData.records());
        assertEquals(Map.of(501L, new BigDecimal("6"), 502L, new BigDecimal("2")), ReserveTestData.lockedQty());
        // Removing all reservations of bill 7 clears both locks to 0.
        call("removeAllReserveByBill", "sm_salorder", Set.of(7L));
        assertEquals(Map.of(501L, BigDecimal.ZERO, 502L, BigDecimal.ZERO), ReserveTestData.lockedQty());
    }

    /** 无方案预留的一行请求（组织 100、物料 1）。 */
    private static Map<String, Object> noSchemeRow(long billId, long entryId, long invId, BigDecimal qty, boolean predict) {
        // invId is reused as invEntryId, the entry sequence is fixed at 1, and org 100 and
        // material 1 are hard-coded, so callers vary only bill, entry, balance, quantity and the
        // predict flag.
        Map<String, Object> row = new HashMap<>();
        row.put("billId", billId);
        row.put("billEntryId", entryId);
        row.put("billEntrySeq", 1);
        row.put("invId", invId);
        row.put("invEntryId", invId);
        row.put("baseQty", qty);
        row.put("qty", qty);
        row.put("qty2nd", BigDecimal.ZERO);
        row.put("org", 100L);
        row.put("material", 1L);
        row.put("isPredict", predict);
        return row;
    }

    @Test
    void reserveRowsWithoutScheme() {
        // An empty row list to reserveBatchFree comes back as JSON with success false rather than
        // as an exception.
        String json = (String) call("reserveBatchFree", "im_inv_realbalance", "sm_salorder", false, Collections.emptyList());
        assertTrue(json.contains("\"success\":false"), json);
        // Bill 8 entry 81 asks for 3 on balance 502 with no scheme; nothing is reserved yet in
        // this test, so it succeeds and locks 3.
        Map<String, Object> row = noSchemeRow(8L, 81L, 502L, new BigDecimal("3"), false);
        InventorySearchResult result = (InventorySearchResult) call("reserveBatchNoScheme", "im_inv_realbalance",
            "sm_salorder", false, List.of(row));
        assertTrue(result.isSuccess(), result.getErrMsg());
        assertEquals(List.of("SO-2/502/3"), ReserveTestData.records());
        assertEquals(new BigDecimal("3"), ReserveTestData.lockedQty().get(502L));

        // 超过可用量（502 只剩 1）：失败，不留预留记录
        result = (InventorySearchResult) call("reserveBatchNoScheme", "im_inv_realbalance", "sm_salorder", false, List.of(row));
        // Failure shows only through isSuccess() being false; no exception reaches the caller.
        assertFalse(result.isSuccess());
        assertEquals(List.of("SO-2/502/3"), ReserveTestData.records());
    }

    @Test
    void reserveRowsWithoutSchemeTakeAggregateOfEachRealRow() {
        // 总量预留按物料聚合：非预测行取其聚合行，预测行（批中最后一行）不取
        ReserveTestData.load("""
            {"bos_entityobject": [{"id": "msmod_reserveaggre", "number": "msmod_reserveaggre", "modeltype": "BalanceModel"}],
             "sbs_billfieldmapping": [{"id": 803, "number": "AGG-STD", "sourcebill": "msmod_reserveaggre",
               "targetobj": "msmod_std_inv_field", "isenable": true, "colsmap": [{"targetobjcol": "materiel", "sourcebillcol": "material"}]}],
             "msmod_reserveaggre": [{"id": 4001, "barobj": "im_inv_realbalance", "org": 100, "material": 1, "baseqty": 10, "qty": 10}]}
            """);
        // Enables total reservation on the scm route with materiel as its dimension, which ties
        // material 1 rows to aggregate 4001.
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("scm"), "update t_msmod_total_reserveset set fisenable = '1', fdim = ',materiel,'");
        InventorySearchResult result = (InventorySearchResult) call("reserveBatchNoScheme", "im_inv_realbalance",
            "sm_salorder", false, List.of(noSchemeRow(7L, 71L, 501L, BigDecimal.ONE, false),
                noSchemeRow(7L, 72L, 501L, BigDecimal.ONE, true)));
        assertTrue(result.isSuccess(), result.getErrMsg());
        // The aggregate id is a column of t_msmod_reserverecord, so it is read straight from the
        // table, ordered by entry id so row 71 comes before row 72.
        assertEquals(List.of(List.of(71L, 4001L), List.of(72L, 0L)), kd.bos.host.Database.rows(
            "select f_billentry_id, faggregateid from t_msmod_reserverecord order by f_billentry_id", new Object[0]).stream()
            .map(r -> List.of(((Number) r[0]).longValue(), ((Number) r[1]).longValue())).toList());
    }

    @Test
    void repeatableReleaseWithoutBaseQtyMappingKeepsReleaseRecords() {
        // This mapping copies only billno, so the release bill gets no base quantity, and release
        // record 982 already exists for entry 20011.
        ReserveTestData.load("""
            {"bos_entityobject": [{"id": "im_saloutbill", "number": "im_saloutbill"},
               {"id": "msmod_releasebill", "number": "msmod_releasebill"}],
             "sbs_billfieldmapping": [{"id": 805, "number": "OUT-REL", "sourcebill": "im_saloutbill", "targetobj": "msmod_releasebill",
               "isenable": true, "colsmap": [{"targetobjcol": "billno", "sourcebillcol": "billno"}]}],
             "im_saloutbill": [{"id": 2001, "billno": "OUT-1", "org": 100, "billentry": [{"id": 20011, "material": 1,
               "baseunit": 10, "unit": 10, "baseqty": 5, "qty": 5, "qty2nd": 0}]}],
             "msmod_release_record": [{"id": 982, "billid": 2001, "entryid": 20011, "billno": "OUT-1", "base_qty": 1,
               "qty": 1, "qty2nd": 0, "release_type": "release", "deletestatus": "0"}]}
            """);
        // The repeat release is refused with isSuccess false, and exactly one release record
        // remains, so the failed call neither adds nor deletes records.
        OperationResult result = (OperationResult) call("releaseReserve", "im_saloutbill", "[2001]", null);
        assertFalse(result.isSuccess());
        assertEquals(1, kd.bos.host.Database.rows("select fid from t_msmod_release_record", new Object[0]).size());
    }

    @Test
    void filterNoBOTPReserveBillKeepsBillsWhoseSourceIsReserved() {
        // SO-1 is reserved. Bill 9 is linked as the source of outbound 2002 but holds no
        // reservation in this test.
        reserve(7L);
        kd.bos.servicehelper.botp.BFTrackerServiceHelper.addLink("sm_salorder", 7L, 71L, "im_saloutbill", 2001L, 20011L);
        kd.bos.servicehelper.botp.BFTrackerServiceHelper.addLink("sm_salorder", 9L, 91L, "im_saloutbill", 2002L, 20021L);
        // Only outbound 2001, whose source order is reserved, stays in the result; the input set
        // is wrapped in a HashSet so it is mutable, unlike Set.of.
        assertEquals(Set.of(2001L), call("filterNoBOTPReserveBill", "im_saloutbill", new HashSet<>(Set.of(2001L, 2002L))));
    }

    @Test
    void terminalReleaseSkipsOperationNotConfigured() {
        // Configures the TmlReleaseReserve group for sm_salorder on the close operation only.
        ReserveTestData.load("""
            {"msmod_reservesergroup": [{"id": 902, "number": "TmlReleaseReserve", "name": "终止释放"}],
             "msmod_reserve_service_cfg": [{"id": 953, "number": "CFG3", "group": 902, "billobject": "sm_salorder",
               "billoperation": "close", "enable": "1"}]}
            """);
        reserve(7L);
        // The terminate operation has no config, so nothing is released; close matches and zeroes
        // both records.
        call("terminalReleaseReserve", "sm_salorder", List.of(7L), "terminate");
        assertEquals(List.of("SO-1/501/6", "SO-1/502/2"), ReserveTestData.records());
        call("terminalReleaseReserve", "sm_salorder", List.of(7L), "close");
        assertEquals(List.of("SO-1/501/0", "SO-1/502/0"), ReserveTestData.records());
    }

    @Test
    void predictRuleReadsSupplyRowsWithoutReserveRecord() {
        // Turns every reserve rule into a predict rule and deletes the field-mapping entries whose
        // target column starts with avb.
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("scm"), "update t_msmod_reserve_rule set fispredict = '1'");
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("scm"), "delete from t_sbs_billfieldmap_e where ftargetobjcol like 'avb%'");
        reserve(8L);
        assertEquals("PartSuccess", reserve(7L).getReserveResultType().toString());
        // Bill 8 goes first and takes 5 on 501. Bill 7 then gets only the remaining 1 on 501 and 4
        // on 502, which is why it ends as PartSuccess.
        assertEquals(List.of("SO-2/501/5", "SO-1/501/1", "SO-1/502/4"), ReserveTestData.records());
    }
}
