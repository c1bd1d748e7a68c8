/*
 * Tests the supply chain OpenAPI submit entry through ScenarioRunner. Each test clears the
 * database and loads one proxy config, PURIN_SYNC (synchronous, joblimit 10), plus two purchase
 * orders. It then submits SUBMIT, a two-item request that pushes both orders into purchase inbound
 * bills. SUBMIT is a format string taking the idempotency key and the scene code, so tests vary
 * only those two. Results are checked through the returned status/data map, the rows in
 * t_msbd_apimaintask and t_msbd_apisubtask, and the inbound bills created.
 */
package kd.mpscmm.msbd.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Database;
import kd.bos.host.ScenarioRunner;

/**
 * 供应链OpenApi提交接口：按代理接口配置创建主任务与子任务并同步执行，重复的幂等因子返回首次结果，未知场景编码报错；限流拒绝的请求可以同一幂等因子重试。
 */
class ScmcOpenApiServiceTest {

    private static final String DATA = """
        {"context": {"userId": 1, "orgId": 100}, "data": {
          "msbd_apiproxycfg": [{"id": 11, "number": "PURIN_SYNC", "name": "sync", "bizscenes": "BOTP", "billstatus": "C",
            "async": false, "joblimit": 10,
            "scenesplugin": "kd.mpscmm.msbd.mservice.invbillscene.invbillapi.InvBillBotpApiServiceImpl"}],
          "pm_purorderbill": [
            {"id": 1001, "billno": "PO-1", "billstatus": "C", "istax": true,
             "billentry": [{"id": 2001, "qty": 10, "price": 5, "priceandtax": 5.65, "taxrate": 13}]},
            {"id": 1002, "billno": "PO-2", "billstatus": "C", "billentry": [{"id": 2002, "qty": 3, "price": 2}]}]}}
        """;

    /**
     * Each item names its source order by number and id, and maps one inbound entry back to an
     * order entry through relationentryid: PO-1 sends 4 of its 10, PO-2 all 3.
     */
    private static final String SUBMIT = """
        {"api": "kd.mpscmm.msbd.mservice.ScmcOpenApiService", "method": "invokeScmcOpenApi",
         "params": {"uniquekey": "%s", "scenescode": "%s", "batchid": "im_purinbill",
           "params": {"srcbilltype": "pm_purorderbill", "tarbilltype": "im_purinbill", "botpid": "pm_purorderbill_im_purinbill",
             "billidmatchkey": "billno", "entryidmatchkey": "billentry.id", "entryidkey": "billentry",
             "data": [
               {"srcsysbillid": "PO-1", "dirsrcbillid": 1001,
                "billinfo": {"billno": "PI-1", "billentry": [{"qty": 4, "multitenant_extra": {"relationentryid": 2001}}]}},
               {"srcsysbillid": "PO-2", "dirsrcbillid": 1002,
                "billinfo": {"billno": "PI-2", "billentry": [{"qty": 3, "multitenant_extra": {"relationentryid": 2002}}]}}]}}}
        """;

    @BeforeEach
    void saveData() {
        // Clearing first means task rows from an earlier test cannot count against the job limit,
        // and loading the fixture must return 0.
        Database.clear();
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
    }

    static Object step(String json) throws Exception {
        // OrderedField keeps the JSON keys in written order when the text is handed to the runner.
        return ScenarioRunner.step(JSON.parseObject(json, Feature.OrderedField));
    }

    @Test
    @SuppressWarnings("unchecked")
    void syncInvokeRunsEveryItemAndAnswersRepeatsFromTheFirst() throws Exception {
        // The first submit succeeds as a whole and creates one subtask per item, both SUC, and two
        // inbound bills.
        Map<String, Object> first = (Map<String, Object>) step(String.format(SUBMIT, "U-1", "PURIN_SYNC"));
        assertEquals(true, first.get("status"));
        assertEquals("SUC", JSON.parseObject((String) first.get("data")).getString("status"));
        List<Map<String, Object>> subs = (List<Map<String, Object>>) step(
            "{\"sql\": \"select fstatus from t_msbd_apisubtask\"}");
        assertEquals(2, subs.size());
        subs.forEach(s -> assertEquals("SUC", s.get("fstatus")));
        assertEquals(2, ((List<?>) step("{\"query\": \"im_purinbill\", \"fields\": \"billno\"}")).size());

        // 重复提交：不再建任务，返回首次的结果
        Map<String, Object> again = (Map<String, Object>) step(String.format(SUBMIT, "U-1", "PURIN_SYNC"));
        // The same key U-1 gets the stored data string back unchanged, and the main task count
        // stays at 1.
        assertEquals(first.get("data"), again.get("data"));
        assertEquals(1, ((List<?>) step("{\"sql\": \"select fid from t_msbd_apimaintask\"}")).size());

        // 场景编码不存在：失败，不建任务
        Map<String, Object> bad = (Map<String, Object>) step(String.format(SUBMIT, "U-2", "NO_SUCH"));
        // An unknown scene code fails with errorCode 999 before any task is written, so the count
        // is still U-1's single task.
        assertEquals(false, bad.get("status"));
        assertEquals("999", bad.get("errorCode"));
        assertTrue(((String) bad.get("message")).contains("代理接口配置不存在"));
        assertEquals(1, ((List<?>) step("{\"sql\": \"select fid from t_msbd_apimaintask\"}")).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void syncInvokeRefusedAtTheLimitCanBeSentAgain() throws Exception {
        // 另一请求占着 9 个执行槽（上限 10），本次 2 条：限流拒绝，不留主任务
        DB.execute(DBRoute.of("scm"), "insert into t_msbd_apimaintask (fid, fapiproxy, fstatus) values (900, 11, 'EXEC')");
        // Nine running subtasks plus the 2 items of this request make 9 + 2 = 11, which is over
        // the limit of 10.
        for (int i = 1; i <= 9; i++) {
            DB.execute(DBRoute.of("scm"), "insert into t_msbd_apisubtask (fid, fptask, fapiproxy, fstatus) values ("
                + (900 + i) + ", 900, 11, 'EXEC')");
        }
        Map<String, Object> first = (Map<String, Object>) step(String.format(SUBMIT, "U-1", "PURIN_SYNC"));
        assertEquals(false, first.get("status"));
        assertTrue(((String) first.get("message")).contains("限流"));

        // 槽位空出后以同一幂等因子重试：执行并建单
        DB.execute(DBRoute.of("scm"), "update t_msbd_apisubtask set fstatus = 'SUC' where fptask = 900");
        // Marking the other request's subtasks SUC frees the slots. The refused attempt left no
        // main task, so U-1 runs now instead of returning a stored answer.
        Map<String, Object> again = (Map<String, Object>) step(String.format(SUBMIT, "U-1", "PURIN_SYNC"));
        assertEquals("SUC", JSON.parseObject((String) again.get("data")).getString("status"));
        assertEquals(2, ((List<?>) step("{\"query\": \"im_purinbill\", \"fields\": \"billno\"}")).size());
    }
}
