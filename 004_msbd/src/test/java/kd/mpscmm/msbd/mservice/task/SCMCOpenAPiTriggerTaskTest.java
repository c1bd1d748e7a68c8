/*
 * Checks the asynchronous path with a job limit of 2 and three data items. Submission runs the
 * first two sub-tasks and leaves the third waiting, with the main task still EXEC. Running the
 * trigger task then executes the waiting one, which fails on its missing bill info, and only then
 * does the main task get its final status, PARTSUC. Exactly two target bills exist at the end.
 */
package kd.mpscmm.msbd.mservice.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Database;
import kd.bos.host.ScenarioRunner;

/**
 * 代理接口调度任务：异步提交后按并发上限执行等待中的子任务，其余留待调度任务；主任务在全部子任务结束后才记最终状态。
 */
class SCMCOpenAPiTriggerTaskTest {

    /**
     * joblimit 2 caps how many sub-tasks run during the submission itself.
     */
    private static final String DATA = """
        {"context": {"userId": 1, "orgId": 100}, "data": {
          "msbd_apiproxycfg": [{"id": 12, "number": "PURIN_ASYNC", "name": "async", "bizscenes": "BOTP", "billstatus": "C",
            "async": true, "joblimit": 2,
            "scenesplugin": "kd.mpscmm.msbd.mservice.invbillscene.invbillapi.InvBillBotpApiServiceImpl"}],
          "pm_purorderbill": [
            {"id": 1001, "billno": "PO-1", "billstatus": "C", "billentry": [{"id": 2001, "qty": 10, "price": 5}]},
            {"id": 1002, "billno": "PO-2", "billstatus": "C", "billentry": [{"id": 2002, "qty": 3, "price": 2}]}]}}
        """;

    /**
     * The third item has no billinfo and reuses order 1002; the test expects its sub-task to fail
     * with a message about the execution input.
     */
    private static final String SUBMIT = """
        {"api": "kd.mpscmm.msbd.mservice.ScmcOpenApiService", "method": "invokeScmcOpenApi",
         "params": {"uniquekey": "U-ASYNC", "scenescode": "PURIN_ASYNC", "batchid": "im_purinbill",
           "params": {"srcbilltype": "pm_purorderbill", "tarbilltype": "im_purinbill", "botpid": "pm_purorderbill_im_purinbill",
             "billidmatchkey": "billno", "entryidmatchkey": "billentry.id", "entryidkey": "billentry",
             "data": [
               {"srcsysbillid": "PO-1", "dirsrcbillid": 1001,
                "billinfo": {"billno": "PI-1", "billentry": [{"qty": 4, "multitenant_extra": {"relationentryid": 2001}}]}},
               {"srcsysbillid": "PO-2", "dirsrcbillid": 1002,
                "billinfo": {"billno": "PI-2", "billentry": [{"qty": 3, "multitenant_extra": {"relationentryid": 2002}}]}},
               {"srcsysbillid": "PO-3", "dirsrcbillid": 1002}]}}}
        """;

    @BeforeEach
    void saveData() {
        Database.clear();
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
    }

    static Object step(String json) throws Exception {
        return ScenarioRunner.step(JSON.parseObject(json, Feature.OrderedField));
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> sql(String sql) throws Exception {
        // Wraps the statement in the runner's sql command. The statement is inserted as is, so it
        // must not contain double quotes.
        return (List<Map<String, Object>>) step("{\"sql\": \"" + sql + "\"}");
    }

    @Test
    void runsWaitingSubTasksWithinTheLimitAndClosesTheMainTaskLast() throws Exception {
        step(SUBMIT);
        String subs = "select fstatus, fresult from t_msbd_apisubtask order by fid";
        String main = "select fstatus from t_msbd_apimaintask";
        List<Map<String, Object>> rows = sql(subs);
        assertEquals("SUC", rows.get(0).get("fstatus"));
        assertEquals("SUC", rows.get(1).get("fstatus"));
        // With the limit at 2, the first two sub-tasks by fid ran and the third stayed WAIT.
        assertEquals("WAIT", rows.get(2).get("fstatus"));
        // 仍有子任务等待：主任务保持执行中
        assertEquals("EXEC", sql(main).get(0).get("fstatus"));

        // Runs the trigger task once by class name with empty params.
        step("{\"task\": \"" + SCMCOpenAPiTriggerTask.class.getName() + "\", \"params\": {}}");
        rows = sql(subs);
        assertEquals("FAIL", rows.get(2).get("fstatus"));
        assertTrue(String.valueOf(rows.get(2).get("fresult")).startsWith("执行入参"));
        // With two SUC and one FAIL, the main task is set to PARTSUC only after the last sub-task
        // has finished.
        assertEquals("PARTSUC", sql(main).get(0).get("fstatus"));
        // Still two bills, because the failed item added none.
        assertEquals(2, ((List<?>) step("{\"query\": \"im_purinbill\", \"fields\": \"billno\"}")).size());
    }
}
