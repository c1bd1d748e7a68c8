/*
 * Runs partition tasks through PartitionTaskBuilder and CombinPartitionTaskBuilder, waits for the
 * scheduler, then inspects task logs, the mutex table and the ids the example executor recorded.
 * Each test clears the database and resets the executor first, because DONE collects ids across
 * runs.
 */
package kd.mpscmm.msbd.partitiontask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Database;
import kd.bos.host.ScenarioRunner;
import kd.bos.host.example.PartitionTaskExample;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.partitiontask.task.CombinPartitionTask;

/**
 * 分批任务：按方案拆分子任务并执行、互斥释放、失败自动重试、组合方案按执行顺序运行，方案编码写错时报错。
 * 执行器是调用方应用的示例 PartitionTaskExample（负数 id 第一次处理会失败）。
 */
class PartitionTaskBuilderTest {

    /**
     * PT1 splits ids into batches of 2, up to 2 in parallel. PT2 uses batches of 3, one at a time,
     * with one retry and no wait. CB1 lists 502 first, but execorder puts 501 first.
     */
    static final String DATA = """
        {"context": {"userId": 1, "orgId": 100}, "data": {
          "msbd_tasklogscheme": [
            {"id": 501, "number": "PT1", "name": "库存同步", "taskexec": "kd.bos.host.example.PartitionTaskExample",
             "subtaskexec": "kd.bos.host.example.PartitionTaskExample", "maxparallel": 2,
             "entryentity": [{"key": "batchsize", "param": "2"}]},
            {"id": 502, "number": "PT2", "name": "价格重算", "taskexec": "kd.bos.host.example.PartitionTaskExample",
             "subtaskexec": "kd.bos.host.example.PartitionTaskExample", "retrywhenfail": true, "retrytime": 1,
             "retryinterval": 0, "maxparallel": 1, "entryentity": [{"key": "batchsize", "param": "3"}]}],
          "msbd_combinscheme": [{"id": 601, "number": "CB1", "name": "月结", "stoponfail": true,
            "entryentity": [{"scheme": 502, "execorder": 2}, {"scheme": 501, "execorder": 1}]}]}}
        """;

    @BeforeEach
    void saveData() {
        Database.clear();
        PartitionTaskExample.reset();
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
    }

    /**
     * Waits first, then lists every log whose maintasklogid is the given id, ordered by number.
     */
    static List<String> statuses(Long mainId) {
        JobClient.awaitIdle(); // the scheduler runs the tasks after execute returns
        List<String> list = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query("msbd_tasklog", "taskstatus",
                new QFilter("maintasklogid", "=", mainId).toArray(), "number")) {
            list.add(o.getString("taskstatus"));
        }
        return list;
    }

    @Test
    void runSplitsAndReleasesMutex() throws Exception {
        Long mainId = new PartitionTaskBuilder().setSchemeNumber("PT1").setParam(Map.of("ids", List.of(1, 2, 3, 4, 5)))
            .setMutexKey("stock-100").build().execute();
        // Five ids at batch size 2 make three subtasks (2, 2, 1); the fourth expected row is the
        // main log.
        assertEquals(List.of("A", "A", "A", "A"), statuses(mainId));
        // Sorted because two batches may run in parallel and finish in either order.
        assertEquals(List.of(1, 2, 3, 4, 5), PartitionTaskExample.DONE.stream().sorted().toList());
        // An empty mutex table after the run shows the key stock-100 was released.
        assertEquals(List.of(), ScenarioRunner.step(JSON.parseObject("{\"sql\": \"select * from t_msbd_partitiontaskmutex\"}")));

        // The unknown number is rejected by setSchemeNumber itself, before build.
        KDBizException e = assertThrows(KDBizException.class, () -> new PartitionTaskBuilder().setSchemeNumber("PT9"));
        assertEquals("未找到编码为：PT9的任务，请检查方案是否存在。", e.getMessage());
    }

    @Test
    void failedBatchIsRetried() throws Exception {
        // Both ids fit one batch of 3. -7 fails the first attempt, and the single retry makes the
        // subtask's times 2.
        Long retried = new PartitionTaskBuilder().setSchemeId(502L).setParam(Map.of("ids", List.of(6, -7))).build().execute();
        assertEquals(List.of("A", "A"), statuses(retried));
        assertEquals(2, QueryServiceHelper.queryOne("msbd_tasklog", "times", new QFilter("maintasklogid", "=", retried)
            .and("ismaintask", "=", false).toArray()).getInt("times"));
        assertEquals(List.of(6, -7), PartitionTaskExample.DONE);
    }

    @Test
    void combinedRunFollowsExecOrder() {
        // INTERVAL is static, so this value is shared with later tests in the same JVM.
        CombinPartitionTask.INTERVAL = 100L;
        // Parameter keys follow entry row position, not execorder. Key 1 (10, 11, 12) goes to 501
        // on the second row, which runs first, and key 0 (20, 21) goes to 502.
        new CombinPartitionTaskBuilder().setCombinSchemeNumber("CB1")
            .setCustomerParam(Map.of(0, Map.of("ids", List.of(20, 21)), 1, Map.of("ids", List.of(10, 11, 12))))
            .setMutexKey("month-end").build().execute();
        JobClient.awaitIdle(); // the scheduler runs the tasks after execute returns
        // PT1's parallel batches may finish in any order, while PT2's single batch keeps 20, 21 in
        // order after them.
        assertEquals(List.of(10, 11, 12), PartitionTaskExample.DONE.subList(0, 3).stream().sorted().toList());
        assertEquals(List.of(20, 21), PartitionTaskExample.DONE.subList(3, 5));
        DynamicObject combin = QueryServiceHelper.queryOne("msbd_tasklog", "taskstatus",
            new QFilter("iscombin", "=", true).toArray());
        assertEquals("A", combin.getString("taskstatus"));
    }

    @Test
    void failedBatchStopsCombinedRun() {
        CombinPartitionTask.INTERVAL = 100L;
        assertEquals(0, ScenarioRunner.run(JSON.parseObject("""
            {"context": {"userId": 1, "orgId": 100}, "data": {"msbd_combinscheme": [{"id": 602, "number": "CB2",
              "name": "日结", "stoponfail": true,
              "entryentity": [{"scheme": 501, "execorder": 1}, {"scheme": 502, "execorder": 2}]}]}}
            """, Feature.OrderedField)));
        // CB2 runs 501 first with no ids. With stoponfail set, nothing is processed, 502 never
        // receives 31, and the combined log ends in status D.
        new CombinPartitionTaskBuilder().setCombinSchemeNumber("CB2")
            .setCustomerParam(Map.of(0, Map.of("ids", List.of()), 1, Map.of("ids", List.of(31)))).build().execute();
        JobClient.awaitIdle();
        assertEquals(List.of(), PartitionTaskExample.DONE);
        assertEquals("D", QueryServiceHelper.queryOne("msbd_tasklog", "taskstatus",
            new QFilter("iscombin", "=", true).toArray()).getString("taskstatus"));
    }
}
