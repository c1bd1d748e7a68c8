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
        assertEquals("FullSuccess", reserve(7L).getReserveResultType().toString());
        assertEquals("PartSuccess", reserve(8L).getReserveResultType().toString());
        assertEquals("Failed", reserve(9L).getReserveResultType().toString());
        assertEquals(List.of("SO-1/501/6", "SO-1/502/2", "SO-2/502/2"), ReserveTestData.records());
        assertEquals(Map.of(501L, new BigDecimal("6"), 502L, new BigDecimal("4")), ReserveTestData.lockedQty());

        Map<Long, Set<Long>> bills = new HashMap<>();
        bills.put(7L, Set.of(71L));
        String json = (String) call("getReserveRecord", "bill_id", bills);
        assertTrue(json.contains("SO-1"), json);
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
    void reserveWithoutRowsIsRefused() {
        String json = (String) call("reserveBatchFree", "im_inv_realbalance", "sm_salorder", false, Collections.emptyList());
        assertTrue(json.contains("\"success\":false"), json);
    }
}
