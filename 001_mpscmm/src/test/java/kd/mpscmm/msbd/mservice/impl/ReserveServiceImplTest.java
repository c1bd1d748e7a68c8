package kd.mpscmm.msbd.mservice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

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
        ReserveTestData.load();
    }

    private static Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "ReserveService", method, args);
    }

    private static BillReserveResult reserve(long billId) {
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
        assertEquals("FullSuccess", reserve(7L).getReserveResultType().toString());
        assertEquals("PartSuccess", reserve(8L).getReserveResultType().toString());
        assertEquals("Failed", reserve(9L).getReserveResultType().toString());
        assertEquals(List.of("SO-1/501/6", "SO-1/502/2", "SO-2/502/2"), ReserveTestData.records());
        assertEquals(Map.of(501L, new BigDecimal("6"), 502L, new BigDecimal("4")), ReserveTestData.lockedQty());

        Map<Long, Set<Long>> bills = new HashMap<>();
        bills.put(7L, Set.of(71L));
        String json = (String) call("getReserveRecord", "bill_id", bills);
        assertTrue(json.contains("SO-1"), json);
        InventorySearchResult avb = (InventorySearchResult) call("getInvAvbQty", "im_inv_realbalance", Map.of("material", 1L));
        assertEquals(2, avb.getCol().size());
        assertEquals(new BigDecimal("6"), avb.getCol().get(0).getBigDecimal("lockbaseqty").stripTrailingZeros());
    }

    @Test
    void releaseAndRemoveFreeLockedQuantity() {
        reserve(7L);
        reserve(8L);
        Object recordId = BusinessDataServiceHelper.loadSingle("msmod_reserve_record", "id",
            new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("bal_id", "=", 501L)}).getPkValue();
        Map<String, Object> release = new LinkedHashMap<>();
        release.put("reserve_record", recordId);
        release.put("base_qty", BigDecimal.ONE);
        release.put("qty", BigDecimal.ONE);
        release.put("qty2nd", BigDecimal.ZERO);
        release.put("billid", 9001L);
        release.put("billno", "OUT-1");
        release.put("release_type", "release");
        call("reserveReleaseBatch", List.of(release));
        call("reserveRemove", 8L, 81L);
        assertEquals(List.of("SO-1/501/5", "SO-1/502/2"), ReserveTestData.records());
        assertEquals(Map.of(501L, new BigDecimal("5"), 502L, new BigDecimal("2")), ReserveTestData.lockedQty());
    }

    @Test
    void usageBillReleasesAndUnauditRestores() {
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
        kd.bos.servicehelper.botp.BFTrackerServiceHelper.addLink("sm_salorder", 7L, 71L, "im_saloutbill", 2001L, 20011L);
        call("doAuditReleaseReserve", "im_saloutbill", "[2001]");
        call("doAuditReleaseReserve", "im_saloutbill", "[2001]");
        assertEquals(List.of("SO-1/501/1", "SO-1/502/2"), ReserveTestData.records());
        assertEquals(Map.of(501L, new BigDecimal("1"), 502L, new BigDecimal("2")), ReserveTestData.lockedQty());
        call("UnAuditUnReleaseReserve", "im_saloutbill", "[2001]");
        assertEquals(List.of("SO-1/501/6", "SO-1/502/2"), ReserveTestData.records());
        assertEquals(Map.of(501L, new BigDecimal("6"), 502L, new BigDecimal("2")), ReserveTestData.lockedQty());
    }

    @Test
    void autoReserveTerminalReleaseUndoAndRemoveAll() {
        call("autoReserveByIds", "sm_salorder", List.of(7L));
        assertEquals(List.of("SO-1/501/6", "SO-1/502/2"), ReserveTestData.records());
        call("terminalReleaseReserve", "sm_salorder", List.of(7L), null);
        assertEquals(List.of("SO-1/501/0", "SO-1/502/0"), ReserveTestData.records());
        assertEquals(Map.of(501L, BigDecimal.ZERO, 502L, BigDecimal.ZERO), ReserveTestData.lockedQty());
        call("UnAuditUnReleaseReserve", "sm_salorder", "[7]");
        assertEquals(List.of("SO-1/501/6", "SO-1/502/2"), ReserveTestData.records());
        assertEquals(Map.of(501L, new BigDecimal("6"), 502L, new BigDecimal("2")), ReserveTestData.lockedQty());
        call("removeAllReserveByBill", "sm_salorder", Set.of(7L));
        assertEquals(Map.of(501L, BigDecimal.ZERO, 502L, BigDecimal.ZERO), ReserveTestData.lockedQty());
    }

    @Test
    void reserveRowsWithoutScheme() {
        String json = (String) call("reserveBatchFree", "im_inv_realbalance", "sm_salorder", false, Collections.emptyList());
        assertTrue(json.contains("\"success\":false"), json);
        Map<String, Object> row = new HashMap<>();
        row.put("billId", 8L);
        row.put("billEntryId", 81L);
        row.put("billEntrySeq", 1);
        row.put("invId", 502L);
        row.put("invEntryId", 502L);
        row.put("baseQty", new BigDecimal("3"));
        row.put("qty", new BigDecimal("3"));
        row.put("qty2nd", BigDecimal.ZERO);
        row.put("org", 100L);
        row.put("material", 1L);
        row.put("isPredict", Boolean.FALSE);
        InventorySearchResult result = (InventorySearchResult) call("reserveBatchNoScheme", "im_inv_realbalance",
            "sm_salorder", false, List.of(row));
        assertTrue(result.isSuccess(), result.getErrMsg());
        assertEquals(List.of("SO-2/502/3"), ReserveTestData.records());
        assertEquals(new BigDecimal("3"), ReserveTestData.lockedQty().get(502L));
    }
}
