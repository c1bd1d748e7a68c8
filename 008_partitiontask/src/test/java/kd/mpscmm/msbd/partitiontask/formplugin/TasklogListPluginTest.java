/*
 * Presses toolbar items of the task log list through the step runner on a cleared database. It
 * holds main task 9000, its failed subtasks 9001 and 9002, and combined task 9100. Retry and
 * cancel change subtask statuses and the ids the executor records. Link hands a subtask's stored
 * parameters to the scheme's link class, and each item shows a tip when the selection does not
 * fit.
 */
package kd.mpscmm.msbd.partitiontask.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Database;
import kd.bos.host.ScenarioRunner;
import kd.bos.host.example.PartitionTaskExample;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 任务记录列表：重试失败子任务、关闭失败子任务、联查子任务单据、停止组合任务；选错行时给出提示。
 */
class TasklogListPluginTest {

    /**
     * 9001's param_tag carries ids 7 and 8 plus a bill, and 9002's carries only id 9. The example
     * class also serves as the link implementation.
     */
    static final String DATA = """
        {"context": {"userId": 1, "orgId": 100}, "data": {
          "msbd_tasklogscheme": [{"id": 501, "number": "PT1", "name": "库存同步", "taskexec": "kd.bos.host.example.PartitionTaskExample",
            "subtaskexec": "kd.bos.host.example.PartitionTaskExample", "linkbillimpl": "kd.bos.host.example.PartitionTaskExample",
            "maxparallel": 1}],
          "msbd_combinscheme": [{"id": 601, "number": "CB1", "name": "月结", "entryentity": [{"scheme": 501, "execorder": 1}]}],
          "msbd_tasklog": [
            {"id": 9000, "number": "PT1-1", "ismaintask": true, "maintasklogid": 9000, "schemeid": 501, "taskstatus": "A"},
            {"id": 9001, "number": "PT1-1#1", "maintasklogid": 9000, "schemeid": 501, "taskstatus": "D", "times": 1,
             "param_tag": "{\\"ids\\":[7,8],\\"bill\\":\\"im_purinbill\\"}", "log": "connection timed out"},
            {"id": 9002, "number": "PT1-1#2", "maintasklogid": 9000, "schemeid": 501, "taskstatus": "D", "times": 1,
             "param_tag": "{\\"ids\\":[9]}", "log": "wrong data"},
            {"id": 9100, "number": "CB1-1", "iscombin": true, "combinscheme": 601, "taskstatus": "B", "param_tag": "{}"}]}}
        """;

    @BeforeEach
    void saveData() {
        Database.clear();
        PartitionTaskExample.reset();
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> step(String json) throws Exception {
        return (Map<String, Object>) ScenarioRunner.step(JSON.parseObject(json, Feature.OrderedField));
    }

    /**
     * Polls at most 600 times, 100 ms apart (about a minute), while any log under 9000 has status
     * B, C, F or G, then reads all statuses by raw SQL ordered by id.
     */
    static Object status() throws Exception {
        for (int i = 0; i < 600 && QueryServiceHelper.exists("msbd_tasklog",
                new QFilter("taskstatus", "in", List.of("B", "C", "F", "G")).and("maintasklogid", "=", 9000L).toArray()); i++) {
            Thread.sleep(100);
        }
        return ScenarioRunner.step(JSON.parseObject("{\"sql\": \"select fid, ftaskstatus from t_msbd_tasklog order by fid\"}"));
    }

    @Test
    void retryCancelLinkAndStop() throws Exception {
        Map<String, Object> wrong = step("{\"list\": \"msbd_tasklog\", \"select\": [9000], \"item\": \"tblretry\"}");
        assertEquals(List.of("tip: 没有选择状态为错误的子任务。"), wrong.get("messages"));
        step("{\"list\": \"msbd_tasklog\", \"select\": [9001], \"item\": \"tblretry\"}");
        step("{\"list\": \"msbd_tasklog\", \"select\": [9002], \"item\": \"tblcancel\"}");
        // Only 7 and 8 reach the executor because cancelled 9002 never runs its id 9, and 9100
        // keeps its status.
        assertEquals(List.of(Map.of("fid", 9000L, "ftaskstatus", "A"), Map.of("fid", 9001L, "ftaskstatus", "A"),
            Map.of("fid", 9002L, "ftaskstatus", "E"), Map.of("fid", 9100L, "ftaskstatus", "B")), status());
        assertEquals(List.of(7, 8), PartitionTaskExample.DONE);

        step("{\"list\": \"msbd_tasklog\", \"select\": [9001], \"item\": \"linkform\"}");
        // Link receives 9001's param_tag parsed back into a map of ids and bill.
        assertEquals(List.of(Map.of("ids", List.of(7, 8), "bill", "im_purinbill")), PartitionTaskExample.LINKED);

        Map<String, Object> notCombin = step("{\"list\": \"msbd_tasklog\", \"select\": [9000], \"item\": \"stopcombintask\"}");
        assertEquals(List.of("tip: 请先选中一条执行中的组合任务。"), notCombin.get("messages"));
        Map<String, Object> stop = step("{\"list\": \"msbd_tasklog\", \"select\": [9100], \"item\": \"stopcombintask\"}");
        // 9100 is accepted with no tip, unlike the main task selected above.
        assertEquals(null, stop.get("messages"));
    }
}
