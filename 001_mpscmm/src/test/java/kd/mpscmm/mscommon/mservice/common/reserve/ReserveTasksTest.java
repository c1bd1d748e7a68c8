/*
 * Tests three scheduled reserve tasks by running each one through ScenarioRunner's task step.
 * Before a task runs, each test seeds data with ReserveTestData, sometimes reserves sales order 7
 * through the ReserveService dispatch, and then edits dates or states directly in the scm database
 * so the task has work to do. The assertions then check the reserve records, the locked balance
 * quantities and the rows left in the logs or staging tables.
 */
package kd.mpscmm.mscommon.mservice.common.reserve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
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
 * 预留的调度任务（经 JobClient.dispatch，同启动器的 task 步骤）：到期自动释放并结转操作日志、高热预留合并、替换操作轮询。
 */
class ReserveTasksTest {

    /**
     * Wraps the task's fully qualified class name into a {"task": name} step, so the runner picks
     * the class by name and runs it.
     */
    private static void runTask(Class<?> task) throws Exception {
        ScenarioRunner.step(JSON.parseObject("{\"task\": \"" + task.getName() + "\"}"));
    }

    /**
     * Loads the bill as an sm_salorder and calls the msbd ReserveService reserveByBill operation
     * through DispatchServiceHelper, which routes the call by app and service name instead of a
     * direct Java call.
     */
    private static void reserve(long billId) {
        DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "ReserveService", "reserveByBill",
            BusinessDataServiceHelper.loadSingle(billId, "sm_salorder"));
    }

    @Test
    void expiredRecordsAreReleasedAndOldLogsCarried() throws Exception {
        ReserveTestData.load("{\"sbs_scmcapplevelparam\": [{\"id\": 601, \"number\": \"RESERVE002\", \"enable\": true}]}");
        reserve(7L);
        // Back-dates the expiry of the record on balance 501 only, so that record is the only one
        // due; the record on 502 stays live and becomes the single survivor, SO-1/502/2.
        DB.execute(DBRoute.of("scm"), "update t_msmod_reserverecord set fexpiredate = '2020-01-01 00:00:00' where f_bal_id = 501");
        // Back-dates every op log, and the last assertion then expects exactly 2 rows with fop
        // 'carry'.
        DB.execute(DBRoute.of("scm"), "update t_msmod_reserve_oplog set fcreatedate = '2020-01-01 00:00:00'");
        runTask(ReserveAutoreleaseTask.class);
        assertEquals(List.of("SO-1/502/2"), ReserveTestData.records());
        // After the release, balance 501 locks zero while 502 still locks the 2 held by the
        // surviving record.
        assertEquals(Map.of(501L, BigDecimal.ZERO, 502L, new BigDecimal("2")), ReserveTestData.lockedQty());
        assertEquals(2, Database.rows("select fid from t_msmod_reserve_oplog where fop = 'carry'", new Object[0]).size());
    }

    @Test
    void highHotQuantitiesAreMergedIntoBalances() throws Exception {
        // This test enables the parameter INV0007 instead of RESERVE002.
        ReserveTestData.load("{\"sbs_scmcapplevelparam\": [{\"id\": 602, \"number\": \"INV0007\", \"enable\": true}]}");
        reserve(7L);
        // With this parameter on, reserving leaves both locked quantities at zero and writes two
        // rows into t_msmod_reserve_bal_sp.
        assertEquals(Map.of(501L, BigDecimal.ZERO, 502L, BigDecimal.ZERO), ReserveTestData.lockedQty());
        assertEquals(2, Database.rows("select fid from t_msmod_reserve_bal_sp", new Object[0]).size());
        runTask(ReserveHighHotTask.class);
        // The merge moves 6 onto 501 and 2 onto 502, the same quantities that SO-1 reserves
        // directly in other tests.
        assertEquals(Map.of(501L, new BigDecimal("6"), 502L, new BigDecimal("2")), ReserveTestData.lockedQty());
        assertTrue(Database.rows("select fid from t_msmod_reserve_bal_sp", new Object[0]).isEmpty());
        assertTrue(Database.rows("select fid from t_reserve_async_info", new Object[0]).isEmpty());
    }

    @Test
    void oldReplaceOperationsAreSettled() throws Exception {
        // Seeds three replace operations: 961 (ONCOMMIT) and 962 (ONROLLBACK) are dated 2020, and
        // 963 (ONCOMMIT) is dated 2099.
        ReserveTestData.load("{\"msmod_reservereplace_op\": ["
            + "{\"id\": 961, \"billobj\": \"sm_salorder\", \"billid\": 7, \"opstatus\": \"ONCOMMIT\", \"create_date\": \"2020-01-01 00:00:00\"},"
            + "{\"id\": 962, \"billobj\": \"sm_salorder\", \"billid\": 8, \"opstatus\": \"ONROLLBACK\", \"create_date\": \"2020-01-01 00:00:00\"},"
            + "{\"id\": 963, \"billobj\": \"sm_salorder\", \"billid\": 9, \"opstatus\": \"ONCOMMIT\", \"create_date\": \"2099-01-01 00:00:00\"}]}");
        runTask(ReserveReplacePollingTask.class);
        List<Object[]> left = Database.rows("select fid from t_msmod_reservereplace_op", new Object[0]);
        assertEquals(1, left.size());
        // Only 963, the row with the future date, is left; the id is read as a Number because the
        // driver's integer type is not fixed.
        assertEquals(963L, ((Number) left.get(0)[0]).longValue());
    }
}
