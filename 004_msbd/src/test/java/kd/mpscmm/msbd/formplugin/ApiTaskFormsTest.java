/*
 * Drives the proxy-config, main-task and sub-task forms and lists through ScenarioRunner against a
 * fixture reloaded before each test. Each step takes a JSON command (a form or list, preset
 * values, an operation) and returns a map of control states, field values, messages and opened
 * forms; the helpers step and at read that map. The first test checks the required flag and
 * default of the bill status field per business scene, and the locking of a preset config. The
 * second checks that viewing sub-tasks needs a single selection, and how retry treats succeeded
 * and failed sub-tasks and rolls the outcome up to the main task.
 */
package kd.mpscmm.msbd.formplugin;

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
 * 代理接口配置、主任务、子任务的表单与列表插件：预置锁定、单据状态必录与默认值、查看子任务、重试。
 */
class ApiTaskFormsTest {

    /**
     * Request body of failed sub-task 601. It is written pre-escaped because formatted splices it
     * into a JSON string field of DATA. It pushes source bill PO-2, entry 2002, into target type
     * im_purinbill, so a retry has real work to run.
     */
    private static final String PARAM = "{\\\"srcbilltype\\\":\\\"pm_purorderbill\\\",\\\"tarbilltype\\\":\\\"im_purinbill\\\","
        + "\\\"botpid\\\":\\\"pm_purorderbill_im_purinbill\\\",\\\"billidmatchkey\\\":\\\"billno\\\","
        + "\\\"entryidmatchkey\\\":\\\"billentry.id\\\",\\\"entryidkey\\\":\\\"billentry\\\",\\\"data\\\":{\\\"srcsysbillid\\\":\\\"PO-2\\\","
        + "\\\"dirsrcbillid\\\":1002,\\\"billinfo\\\":{\\\"billno\\\":\\\"PI-R\\\",\\\"billentry\\\":[{\\\"qty\\\":1,"
        + "\\\"multitenant_extra\\\":{\\\"relationentryid\\\":2002}}]}}}";

    /**
     * Config 11 is a BOTP scene with a scene plugin, and config 13 is flagged preset. Main task
     * 501 failed with sub-task 601, main task 502 succeeded with sub-task 602, and both sub-tasks
     * start with count 1.
     */
    private static final String DATA = """
        {"context": {"userId": 1, "orgId": 100}, "data": {
          "msbd_apiproxycfg": [
            {"id": 11, "number": "PURIN_SYNC", "name": "sync", "bizscenes": "BOTP", "billstatus": "C",
             "scenesplugin": "kd.mpscmm.msbd.mservice.invbillscene.invbillapi.InvBillBotpApiServiceImpl"},
            {"id": 13, "number": "PRESET", "name": "preset", "bizscenes": "CUS", "ispreset": true}],
          "pm_purorderbill": [{"id": 1002, "billno": "PO-2", "billstatus": "C", "billentry": [{"id": 2002, "qty": 3, "price": 2}]}],
          "msbd_apimaintask": [
            {"id": 501, "apiproxy": 11, "uniquekey": "U-F1", "status": "FAIL"},
            {"id": 502, "apiproxy": 11, "uniquekey": "U-F2", "status": "SUC"}],
          "msbd_apisubtask": [
            {"id": 601, "ptask": 501, "apiproxy": 11, "batchid": "im_purinbill", "status": "FAIL", "count": 1, "param_tag": "%s"},
            {"id": 602, "ptask": 502, "apiproxy": 11, "batchid": "im_purinbill", "status": "SUC", "count": 1}]}}
        """.formatted(PARAM);

    @BeforeEach
    void saveData() {
        // Clearing first matters because retry rewrites task statuses and counts; without it, one
        // test's changes would reach the next.
        Database.clear();
        // Feature.OrderedField keeps the keys in written order when the fixture is handed to the
        // runner; the load must report 0.
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> step(String json) throws Exception {
        return (Map<String, Object>) ScenarioRunner.step(JSON.parseObject(json, Feature.OrderedField));
    }

    @SuppressWarnings("unchecked")
    static Object at(Map<String, Object> m, String... path) {
        // Walks nested maps, one key per path element. With no path it returns m itself. A missing
        // last key yields null, while a missing middle key makes the next cast and get fail with
        // NullPointerException.
        Object o = m;
        for (String p : path) {
            o = ((Map<String, Object>) o).get(p);
        }
        return o;
    }

    @Test
    void proxyCfgLocksPresetAndDefaultsBillStatus() throws Exception {
        // Saving with scene BOTP leaves billstatus required and fills it with "C", although the
        // set block gave it no value.
        Map<String, Object> saved = step("{\"form\": \"msbd_apiproxycfg\", \"set\": {\"number\": \"N1\", \"name\": \"n\","
            + " \"bizscenes\": \"BOTP\"}, \"op\": \"save\"}");
        assertEquals(true, at(saved, "controls", "billstatus", "mustInput"));
        assertEquals("C", at(saved, "values", "billstatus"));
        // Switching the scene to CUS in a separate step clears the required flag.
        Map<String, Object> cus = step("{\"form\": \"msbd_apiproxycfg\", \"set\": {\"bizscenes\": \"CUS\"}}");
        assertEquals(false, at(cus, "controls", "billstatus", "mustInput"));
        // Opening preset config 13 by primary key disables both the save button and the content
        // panel.
        Map<String, Object> preset = step("{\"form\": \"msbd_apiproxycfg\", \"pk\": 13}");
        assertEquals(false, at(preset, "controls", "bar_save", "enable"));
        assertEquals(false, at(preset, "controls", "conentpanel", "enable"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void taskListsShowSubTasksAndRetryFailedOnes() throws Exception {
        // With two rows selected, querysubtask only answers with a tip, so sub-tasks can be viewed
        // for one main task at a time.
        Map<String, Object> two = step("{\"list\": \"msbd_apimaintask\", \"select\": [501, 502], \"op\": \"querysubtask\"}");
        assertEquals(List.of("tip: 请选择一条数据执行。"), two.get("messages"));
        Map<String, Object> one = step("{\"form\": \"msbd_apimaintask\", \"pk\": 501, \"op\": \"querysubtask\"}");
        // From the main-task form of 501, the same operation opens the sub-task list form.
        assertTrue(String.valueOf(one.get("shownForms")).contains("billFormId=msbd_apisubtask"));

        // Retrying a selection made only of succeeded sub-task 602 is rejected with an error.
        Map<String, Object> suc = step("{\"list\": \"msbd_apisubtask\", \"select\": [602], \"op\": \"retry\"}");
        assertEquals(List.of("error: 执行状态为执行成功的子任务，不允许重试。"), suc.get("messages"));
        // With 601 and 602 selected together, the retry reports success as a whole.
        Map<String, Object> retried = step("{\"list\": \"msbd_apisubtask\", \"select\": [601, 602], \"op\": \"retry\"}");
        assertEquals(List.of("success: 重试完成。"), retried.get("messages"));
        // The tables confirm the effect of the one retry: 601 is now SUC, its count went from 1 to
        // 2, and its parent 501 moved from FAIL to SUC.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ScenarioRunner.step(JSON.parseObject(
            "{\"sql\": \"select s.fstatus, s.fcount, m.fstatus mstatus from t_msbd_apisubtask s"
                + " join t_msbd_apimaintask m on m.fid = s.fptask where s.fid = 601\"}"));
        assertEquals("SUC", rows.get(0).get("fstatus"));
        assertEquals(2, ((Number) rows.get(0).get("fcount")).intValue());
        assertEquals("SUC", rows.get(0).get("mstatus"));
    }
}
