/*
 * Checks the expense service through DispatchServiceHelper. updateExpense builds msbd_expensebill
 * records from sales orders and returns a success flag for each source id. A repeat call replaces
 * a bill's record instead of adding another, and deleteExpense removes records by source bill id.
 * A failed rebuild leaves the earlier record in place. Each test reloads two sales orders: 11 with
 * two entries and 12 with one.
 */
package kd.mpscmm.msbd.mservice.expense;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Database;
import kd.bos.host.ScenarioRunner;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 主营业务成本结转服务：按业务单据生成、重算、删除费用单 msbd_expensebill，经 DispatchServiceHelper 调用。
 */
class ExpenseServiceImplTest {

    private static final String DATA = "{\"context\": {\"userId\": 1, \"orgId\": 100}, \"data\": {"
        + "\"bos_org\": [{\"id\": 100, \"number\": \"O1\", \"name\": \"org\"}],"
        + "\"bd_material\": [{\"id\": 1, \"number\": \"M1\", \"name\": \"Bolt\"}],"
        + "\"sm_salorder\": ["
        + "  {\"id\": 11, \"billno\": \"SO-1\", \"org\": {\"number\": \"O1\"}, \"billentry\": ["
        + "    {\"id\": 111, \"material\": {\"number\": \"M1\"}, \"qty\": 2, \"amount\": 100},"
        + "    {\"id\": 112, \"material\": {\"number\": \"M1\"}, \"qty\": 5, \"amount\": 50}]},"
        + "  {\"id\": 12, \"billno\": \"SO-2\", \"org\": {\"number\": \"O1\"}, \"billentry\": ["
        + "    {\"id\": 121, \"material\": {\"number\": \"M1\"}, \"qty\": 1, \"amount\": 30}]}]}}";

    @BeforeEach
    void saveData() {
        Database.clear();
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
    }

    private static DynamicObjectCollection expenses() {
        // Reads every expense bill sorted by billno, with no filter. The first row is checked as
        // bill 11's record, so the assertions depend on its billno sorting first.
        return QueryServiceHelper.query("msbd_expensebill", "id,billno,srcbillid,amount", null, "billno");
    }

    @Test
    @SuppressWarnings("unchecked")
    void updateAndDeleteExpense() {
        // Id 999 has no sales order. It still gets its own result entry with success false, and
        // ids 11 and 12 succeed in the same call.
        Map<Long, Map<String, Object>> result = (Map<Long, Map<String, Object>>) DispatchServiceHelper
            .invokeBizService("mpscmm", "msbd", "ExpenseService", "updateExpense", "sm_salorder",
                new HashSet<>(Arrays.asList(11L, 12L, 999L)), Collections.emptyMap());
        assertEquals(Boolean.TRUE, result.get(11L).get("success"));
        assertEquals(Boolean.TRUE, result.get(12L).get("success"));
        assertEquals(Boolean.FALSE, result.get(999L).get("success"));
        DynamicObjectCollection expenses = expenses();
        assertEquals(2, expenses.size());
        // Bill 11's record carries the sum of its entry amounts: 100 + 50 = 150.
        assertEquals(0, new BigDecimal("150").compareTo(expenses.get(0).getBigDecimal("amount")));

        // 重算：旧费用单先删除
        DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "ExpenseService", "updateExpense", "sm_salorder",
            Collections.singleton(11L), Collections.emptyMap());
        // Rebuilding bill 11 still leaves two records, so its old record is removed when the new
        // one is stored.
        assertEquals(2, expenses().size());

        DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "ExpenseService", "deleteExpense",
            Collections.singleton(12L));
        expenses = expenses();
        assertEquals(1, expenses.size());
        // After deleting by source id 12, only the record whose srcbillid is 11 remains.
        assertEquals(11L, expenses.get(0).getLong("srcbillid"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void failedRecalculationKeepsTheOldExpense() {
        DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "ExpenseService", "updateExpense", "sm_salorder",
            Collections.singleton(11L), Collections.emptyMap());
        // 分录标识写成了表头字段：生成新费用单失败，旧费用单仍在
        Map<Long, Map<String, Object>> result = (Map<Long, Map<String, Object>>) DispatchServiceHelper
            .invokeBizService("mpscmm", "msbd", "ExpenseService", "updateExpense", "sm_salorder",
                Collections.singleton(11L), Collections.singletonMap("entrykey", "billno"));
        // Setting entrykey to billno makes the rebuild fail. The count stays at one, so the old
        // record is not deleted when the new one cannot be built.
        assertEquals(Boolean.FALSE, result.get(11L).get("success"));
        assertEquals(1, expenses().size());
    }
}
