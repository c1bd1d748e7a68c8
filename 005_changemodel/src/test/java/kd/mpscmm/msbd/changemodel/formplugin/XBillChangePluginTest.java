/*
 * Checks the change bill form conm_xpurcontract over the shared scheme and bill fixtures. One test
 * drives the row buttons and checks how added and deleted rows are typed and locked. It then
 * disables scheme 1 and expects the form to close with an error. The other test registers
 * NoEntryChangePlugin on the scheme and generates a change bill from source bill 100. It checks
 * that a new row still gets a type and a source row id when the plugin returns no entry settings.
 */
package kd.mpscmm.msbd.changemodel.formplugin;

import static kd.mpscmm.msbd.changemodel.ChangeModelTestData.step;
import static kd.mpscmm.msbd.changemodel.ChangeModelTestData.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.host.FormHost;
import kd.bos.host.ServiceSteps;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.ChangeModelTestData;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;

/**
 * 变更单表单：修改行须先选行、未变更时没有日志可看、没有可用方案时打不开；增行为“新增”并带新行 ID，删除已有行改为“删除”并锁定；
 * 方案插件未给分录配置时按默认分录处理。
 */
class XBillChangePluginTest {

    /** 方案插件的例子：不给分录配置。 */
    public static class NoEntryChangePlugin {
        /**
         * Returns an empty map, so the scheme plugin gives no entry or operation settings; the
         * second test checks that the form still types new rows.
         */
        public Map<String, Map<String, String>> getXBillEntryAndOp() {
            return new HashMap<>();
        }

        /**
         * An empty hook: nothing is done to the source bill before the change.
         */
        public void beforeSrcBillChange(DynamicObject srcBill) {
        }

        /**
         * An empty hook: nothing is done to the source bill after the change.
         */
        public void afterSrcBillChange(DynamicObject srcBill) {
        }
    }

    @BeforeEach
    void saveData() {
        ChangeModelTestData.load(ChangeModelTestData.SCHEME, ChangeModelTestData.BILLS);
    }

    @Test
    @SuppressWarnings("unchecked")
    void entryButtonsSetTheChangeTypes() throws Exception {
        // modifyrow with no row selected gives a tip, and bizchangelog on an unchanged bill gives
        // a second tip because there is no log to show.
        Map<String, Object> mistake = step("{\"form\": \"conm_xpurcontract\", \"pk\": 200, \"item\": \"modifyrow\", \"op\": \"bizchangelog\"}");
        assertEquals(List.of("tip: 请先选择分录行。", "tip: 没有实际录入变更数据，暂未记录日志。"), mistake.get("messages"));

        // Adds a row, deletes existing row 1 and then saves; the deleted row stays in the entry
        // with its own type, so three rows remain.
        Map<String, Object> form = step("{\"form\": \"conm_xpurcontract\", \"pk\": 200, \"addrow\": \"billentry\","
            + " \"deleterow\": {\"entry\": \"billentry\", \"row\": 1}, \"click\": \"save\"}");
        List<Map<String, Object>> rows = (List<Map<String, Object>>) values(form).get("billentry");
        assertEquals(3, rows.size());
        // Deleted row 1 is typed C and new row 2 is typed B, and the new row's billentrysrcid
        // equals its own id.
        assertEquals("C", rows.get(1).get("billentrychangetype"));
        assertEquals("B", rows.get(2).get("billentrychangetype"));
        assertEquals(rows.get(2).get("id"), rows.get(2).get("billentrysrcid"));
        Map<String, Object> qty = (Map<String, Object>) ((Map<String, Object>) form.get("controls")).get("qty");
        // qty stays editable on row 0 but is locked on the deleted row 1.
        assertEquals(true, qty.get("enable@0"));
        assertEquals(false, qty.get("enable@1"));

        // Disabling scheme 1 leaves conm_xpurcontract with no enabled scheme, so opening bill 200
        // closes the form with an error message.
        step("{\"operate\": \"disable\", \"entity\": \"plat_changemodel\", \"ids\": [1]}");
        Map<String, Object> noScheme = step("{\"form\": \"conm_xpurcontract\", \"pk\": 200}");
        assertEquals(true, noScheme.get("closed"));
        assertEquals(List.of("error: 当前单据没有启用的变更方案，请联系开发服务人员维护变更方案数据。"), noScheme.get("messages"));
    }

    @Test
    void generatedBillOpensWhenTheSchemePluginGivesNoEntries() {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(1L, "plat_changemodel");
        // Adds an enabled plugin row naming NoEntryChangePlugin to scheme 1 and saves it;
        // ServiceSteps.reset runs after that save and before the bill is generated.
        DynamicObject plugin = scheme.getDynamicObjectCollection("pluginentity").addNew();
        plugin.set("pluginenable", true);
        plugin.set("classname", NoEntryChangePlugin.class.getName());
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        ServiceSteps.reset();

        // generateXBilll builds a change bill from source 100 and numbers it from the source
        // number, so PC-1 gives PC-1_1.
        DynamicObject xBill = ChangeModelHelper.generateXBilll("conm_purcontract", 100L);
        assertEquals("PC-1_1", xBill.getString("changebillno"));
        SaveServiceHelper.save(new DynamicObject[] {xBill});
        IFormView view = FormHost.open("conm_xpurcontract", xBill.getPkValue());
        // A row created through the model gets type B and a positive billentrysrcid, even though
        // the plugin gave no entry configuration.
        int row = view.getModel().createNewEntryRow("billentry");
        assertEquals("B", view.getModel().getValue("billentrychangetype", row));
        assertTrue(((Long) view.getModel().getValue("billentrysrcid", row)) > 0);
    }
}
