/*
 * Fills the config form, builds a subject in the dialog opened from it, saves, and checks the
 * operation business rule the save registered. Disabling the saved config through the operation
 * service must remove that rule. The second test checks that the subject dialog is refused until a
 * bill object is chosen.
 */
package kd.mpscmm.msbd.workbench.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.host.Database;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.host.ScenarioRunner;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 任务服务配置：编辑界面选单据、操作，任务主题配置子界面返回主题；保存登记操作业务规则，禁用后规则删除。
 */
class TaskServiceConfEditPluginTest {

    /**
     * TaskCreate is the group the config is given. Its number is what the registered rule carries
     * as opbizrule.
     */
    private static final String DATA = """
        {"data": {
          "bos_entityobject": [{"id": "sm_salorder", "number": "sm_salorder", "name": "销售订单"}],
          "msbd_wb_taskservice": [{"id": 1931298209213604864, "number": "TaskCreate", "name": "任务生成"}],
          "msbd_wb_taskclassify": [{"id": 501, "number": "T01", "name": "发货任务", "isrelationcreate": true}]}}""";

    @BeforeEach
    void saveData() {
        Database.clear();
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
    }

    /**
     * Reads the registered rules together with their entry operation keys.
     */
    private static DynamicObjectCollection rules() {
        return QueryServiceHelper.query("bos_opbizruleset", "opbizrule,objecttype,enabled,entryentity.operationkey", null);
    }

    @Test
    void saveRegistersOperationAndDisableRemovesIt() {
        HostView view = (HostView) FormHost.open("msbd_task_service_conf", null);
        view.getModel().setValue("number", "C1");
        view.getModel().setValue("group", 1931298209213604864L);
        view.getModel().setValue("billobj", "sm_salorder");
        view.getModel().setValue("billoperation", "audit");
        view.getModel().setValue("taskservicegroup", 501L);
        ((Control) view.getControl("tasksubject")).click();
        HostView subject = FormHost.open(view.getShownForms().get(0), view);
        int row = subject.getModel().createNewEntryRow("entryentity");
        subject.getModel().setValue("const", "订单:", row);
        // The subject joins the constant with the display name of the chosen field, giving "订单:"
        // plus billno's name.
        subject.getModel().setValue("billfield", "billno", row);
        ((Control) subject.getControl("btnok")).click();
        assertEquals("订单:单据编号", view.getModel().getValue("tasksubject"));
        assertTrue(view.invokeOperation("save").isSuccess());

        DynamicObjectCollection rules = rules();
        assertEquals(1, rules.size());
        assertEquals("TaskCreate", rules.get(0).getString("opbizrule"));
        assertEquals("sm_salorder", rules.get(0).getString("objecttype"));
        assertEquals("audit", rules.get(0).getString("entryentity.operationkey"));
        assertEquals("1", rules.get(0).getString("enabled"));

        DynamicObject saved = QueryServiceHelper.queryOne("msbd_task_service_conf", "id,operationname", null);
        // operationname holds the operation key, not a display name.
        assertEquals("audit", saved.getString("operationname"));
        // Disable runs through the operation service by id, without the form, so rule removal is
        // checked for the operation alone.
        OperationServiceHelper.executeOperate("disable", "msbd_task_service_conf",
            new Object[] {saved.get("id")}, OperateOption.create());
        assertEquals(0, rules().size());
    }

    @Test
    void taskSubjectNeedsBillObject() {
        HostView view = (HostView) FormHost.open("msbd_task_service_conf", null);
        ((Control) view.getControl("tasksubject")).click();
        // With no bill object set, no dialog opens and only the tip appears.
        assertTrue(view.getShownForms().isEmpty());
        assertEquals(List.of("tip: 请先选择单据对象。"), view.describe().get("messages"));
    }
}
