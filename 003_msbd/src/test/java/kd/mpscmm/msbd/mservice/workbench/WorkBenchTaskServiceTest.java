/*
 * Checks the three workbench to-do services, each called by name through DispatchServiceHelper
 * against msbd_task_service_conf. addWbTask creates msbd_wb_task_manage records under task
 * classify 21 for bills that pass an enabled conf for their bill object and operation.
 * completeWbTask reports in num how many to-dos it completes, and completes none while the bill
 * still passes a conf. removeWbTask deletes the to-dos of bills that pass the un-create conf. The
 * MPSCMM_MSBD_WORKBENCH extension can supply the operator and group written on each to-do.
 */
package kd.mpscmm.msbd.mservice.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.host.Database;
import kd.bos.host.ScenarioRunner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.mpscmm.msbd.expoint.workbench.BizOperatorAndGroup;
import kd.sdk.mpscmm.msbd.expoint.workbench.IWorkBenchPlugin;

/**
 * 工作台待办服务：按任务服务配置生成、完成、删除 msbd_wb_task_manage 待办，经 DispatchServiceHelper 调用。
 */
class WorkBenchTaskServiceTest {

    /**
     * Filter-row JSON on billstatus, with %s standing for the status value. It is escaped twice
     * because it sits inside a JSON string value in DATA. The last test strips the backslashes so
     * it can store the filter directly on a conf.
     */
    private static final String FILTER_STATUS = "{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"billstatus\\\","
        + "\\\"compareType\\\":\\\"=\\\",\\\"value\\\":[{\\\"value\\\":\\\"%s\\\"}]}]}";

    /**
     * C1 reacts to submit for bills with billstatus B. Its subject config joins the constant SO
     * and billno with -, and bizorg points at the bill's org field. C2 is disabled and has no
     * filter. C3, in group TaskUnCreate, reacts to unsubmit with a billstatus A filter. SO-1 has
     * status B and SO-2 has status A, so only SO-1 passes C1.
     */
    private static final String DATA = "{\"context\": {\"userId\": 1, \"orgId\": 100}, \"data\": {"
        + "\"bos_org\": [{\"id\": 100, \"number\": \"O1\", \"name\": \"org\"}],"
        + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"admin\"}],"
        + "\"bd_operatorgroup\": [{\"id\": 61, \"number\": \"G01\", \"name\": \"sales group\"}],"
        + "\"bd_operator\": [{\"id\": 62, \"number\": \"OP01\", \"name\": \"Li\", \"operatorgrpid\": 61}],"
        + "\"bd_material\": [{\"id\": 1, \"number\": \"M1\", \"name\": \"Bolt\"}],"
        + "\"bos_entityobject\": [{\"id\": \"sm_salorder\", \"number\": \"sm_salorder\", \"name\": \"SO\"}],"
        + "\"msbd_wb_domain\": [{\"id\": 31, \"number\": \"SM\", \"name\": \"SM\"}],"
        + "\"msbd_wb_taskservice\": [{\"id\": 1931298209213604864, \"number\": \"TaskCreate\"},"
        + "  {\"id\": 1931298209213604865, \"number\": \"TaskUnCreate\"}],"
        + "\"msbd_wb_taskclassify\": [{\"id\": 21, \"number\": \"T01\", \"domain\": {\"number\": \"SM\"}}],"
        + "\"msbd_task_service_conf\": ["
        + "  {\"id\": 41, \"number\": \"C1\", \"enable\": \"1\", \"group\": {\"number\": \"TaskCreate\"},"
        + "   \"billobj\": {\"id\": \"sm_salorder\"}, \"billoperation\": \"submit\", \"bizorg\": \"org\","
        + "   \"filterjson_tag\": \"" + String.format(FILTER_STATUS, "B") + "\", \"taskservicegroup\": {\"number\": \"T01\"},"
        + "   \"tasksubjectcfg\": \"{\\\"split\\\":\\\"-\\\",\\\"config\\\":[{\\\"const\\\":\\\"SO\\\"},{\\\"billfield\\\":\\\"billno\\\"}]}\"},"
        + "  {\"id\": 42, \"number\": \"C2\", \"enable\": \"0\", \"group\": {\"number\": \"TaskCreate\"},"
        + "   \"billobj\": {\"id\": \"sm_salorder\"}, \"billoperation\": \"submit\", \"taskservicegroup\": {\"number\": \"T01\"}},"
        + "  {\"id\": 43, \"number\": \"C3\", \"enable\": \"1\", \"group\": {\"number\": \"TaskUnCreate\"},"
        + "   \"billobj\": {\"id\": \"sm_salorder\"}, \"billoperation\": \"unsubmit\","
        + "   \"filterjson_tag\": \"" + String.format(FILTER_STATUS, "A") + "\", \"taskservicegroup\": {\"number\": \"T01\"}}],"
        + "\"sm_salorder\": ["
        + "  {\"id\": 11, \"billno\": \"SO-1\", \"billstatus\": \"B\", \"org\": {\"number\": \"O1\"},"
        + "   \"billentry\": [{\"id\": 111, \"material\": {\"number\": \"M1\"}, \"qty\": 10}]},"
        + "  {\"id\": 12, \"billno\": \"SO-2\", \"billstatus\": \"A\", \"org\": {\"number\": \"O1\"},"
        + "   \"billentry\": [{\"id\": 121, \"material\": {\"number\": \"M1\"}, \"qty\": 8}]}]}}";

    @BeforeEach
    void saveData() {
        Database.clear();
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
    }

    /**
     * Counts only to-dos of task classify 21, which is T01, the classify every conf here uses. The
     * query returns plain rows, so the org reference is read through org.number.
     */
    private static DynamicObjectCollection tasks() {
        return QueryServiceHelper.query("msbd_wb_task_manage", "id,subject,srcid,srcbillno,org.number,taskstatus",
            new QFilter[] {new QFilter("tasktype", "=", 21L)});
    }

    private static void addTasks() {
        // Submits both bills. SO-2 is included so the assertions show that the conf filter, not
        // the id list, decides which bills get a to-do.
        DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "WorkBenchTaskCreateService", "addWbTask",
            Arrays.<Object>asList(11L, 12L), "sm_salorder", "submit");
    }

    @Test
    void addWbTaskCreatesToDosForMatchingBills() {
        addTasks();
        DynamicObjectCollection tasks = tasks();
        assertEquals(1, tasks.size());
        assertEquals("SO-1", tasks.get(0).getString("srcbillno"));
        // The subject follows tasksubjectcfg: the constant SO, the split -, then billno SO-1,
        // giving SO-SO-1.
        assertEquals("SO-SO-1", tasks.get(0).getString("subject"));
        assertEquals("O1", tasks.get(0).getString("org.number"));
        // A newly created to-do has taskstatus A.
        assertEquals("A", tasks.get(0).getString("taskstatus"));
        // 没有配置的操作：不生成待办
        DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "WorkBenchTaskCreateService", "addWbTask",
            Arrays.<Object>asList(11L), "sm_salorder", "audit");
        assertEquals(1, tasks().size());
    }

    @Test
    void addWbTaskTakesOperatorFromWorkBenchExtension() {
        // Registers a plugin for the extension scene that returns operator 62 and group 61 for
        // every bill. The finally block clears the registry, so later tests fall back to the
        // interface default, which returns an empty BizOperatorAndGroup.
        PluginProxy.register("MPSCMM_MSBD_WORKBENCH", new IWorkBenchPlugin() {
            @Override
            public BizOperatorAndGroup getBizOperatorAndGroup(DynamicObject bizData, DynamicObject entryRowData,
                boolean genTaskByEntry) {
                return new BizOperatorAndGroup(BusinessDataServiceHelper.loadSingle(62L, "bd_operator"),
                    BusinessDataServiceHelper.loadSingle(61L, "bd_operatorgroup"));
            }
        });
        try {
            addTasks();
        } finally {
            PluginProxy.clearRegistered();
        }
        DynamicObject task = QueryServiceHelper.queryOne("msbd_wb_task_manage", "bizuser.number,bizgroup.number",
            new QFilter[] {new QFilter("srcid", "=", 11L)});
        // Bill 11's to-do carries the plugin's operator and group rather than empty values.
        assertEquals("OP01", task.getString("bizuser.number"));
        assertEquals("G01", task.getString("bizgroup.number"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void completeWbTaskCompletesToDosNoLongerMatching() {
        addTasks();
        // Rows are maps holding a string id, and 21 is the task classify. Bill 11 still has
        // billstatus B and passes C1, so nothing is completed.
        Map<String, Object> kept = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msbd",
            "WorkBenchTaskCompleteService", "completeWbTask",
            Collections.singletonList(Collections.singletonMap("id", "11")), "sm_salorder", 21L);
        assertEquals(0, kept.get("num"));
        // After unsubmit, bill 11 no longer passes C1's filter, so the second call completes its
        // one to-do. success comes back as the string true, not a Boolean.
        OperationServiceHelper.executeOperate("unsubmit", "sm_salorder", new Object[] {11L}, null);
        Map<String, Object> done = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msbd",
            "WorkBenchTaskCompleteService", "completeWbTask",
            Collections.singletonList(Collections.singletonMap("id", "11")), "sm_salorder", 21L);
        assertEquals("true", done.get("success"));
        assertEquals(1, done.get("num"));
    }

    @Test
    void removeWbTaskDeletesToDosOfMatchingBills() {
        addTasks();
        List<Object> ids = Arrays.<Object>asList(11L, 12L);
        // The first removal deletes nothing. SO-1, the only bill with a to-do, still has status B
        // and fails C3's filter; SO-2 passes C3 but has no to-do.
        DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "WorkBenchTaskUnCreateService", "removeWbTask",
            ids, "sm_salorder", "unsubmit");
        assertEquals(1, tasks().size());
        // After unsubmit, bill 11 passes C3's billstatus A filter, and the next call deletes its
        // to-do.
        OperationServiceHelper.executeOperate("unsubmit", "sm_salorder", new Object[] {11L}, null);
        DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "WorkBenchTaskUnCreateService", "removeWbTask",
            ids, "sm_salorder", "unsubmit");
        assertTrue(tasks().isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void completeWbTaskKeepsToDosMatchingAnotherConfig() {
        addTasks();
        // Enables C2 with a billstatus A filter. The backslashes are stripped because the value is
        // saved directly instead of going through the JSON fixture.
        DynamicObject conf = BusinessDataServiceHelper.loadSingle(42L, "msbd_task_service_conf");
        conf.set("enable", "1");
        conf.set("filterjson_tag", String.format(FILTER_STATUS, "A").replace("\\", ""));
        SaveServiceHelper.save(new DynamicObject[] {conf});
        Map<String, Object> kept = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msbd",
            "WorkBenchTaskCompleteService", "completeWbTask",
            Collections.singletonList(Collections.singletonMap("id", "11")), "sm_salorder", 21L);
        // C1 still accepts bill 11 and C2 is now enabled, so nothing is completed and the to-do
        // keeps taskstatus A.
        assertEquals(0, kept.get("num"));
        assertEquals("A", tasks().get(0).getString("taskstatus"));
    }
}
