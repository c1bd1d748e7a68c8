/*
 * Drives the reserve scheme edit form, its list and the applicable-org form through ScenarioRunner
 * steps and a directly opened FormHost view, against rows reloaded before each test. Each step is
 * a JSON script of field sets, row adds, clicks, F7 opens and operations, and it returns a map
 * whose messages, shownForms, operations and values the asserts read. The first test checks the
 * unsaved-scheme tip, the F7 filters for the requirement bill and the strategy, and what the save
 * stores. The second checks the list's single-row rule, then saves two org rows and reopens the
 * form to read them back.
 */
package kd.mpscmm.msbd.reserve.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Database;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.host.ScenarioRunner;

/**
 * 预留方案编辑与列表插件、适用组织表单：需求单据 F7 过滤、策略去重、排序字段、先保存再设适用组织、适用组织保存。
 */
class ReserveSchemeFormsTest {

    /**
     * Scheme 900 already uses strategy 501, and MAP1 links sm_salorder to the request bill, so the
     * expected F7 filters below depend on these rows.
     */
    static final String DATA = """
        {"context": {"userId": 1, "orgId": 100}, "data": {
          "bos_org": [{"id": 100, "number": "O100", "name": "总部"}, {"id": 101, "number": "O101", "name": "分部"}],
          "bos_entityobject": [{"id": "sm_salorder", "number": "sm_salorder", "name": "销售订单"},
            {"id": "msmod_std_request_bill", "number": "msmod_std_request_bill", "name": "统一需求单"}],
          "sbs_billfieldmapping": [{"number": "MAP1", "name": "销售订单-需求", "sourcebill": "sm_salorder",
            "targetobj": "msmod_std_request_bill"}],
          "msmod_total_reserveset": [{"id": 1406552222187325440, "number": "TOTAL", "dim": "", "isenable": false}],
          "msmod_reserve_strategy": [
            {"id": 501, "number": "ST1", "name": "先进先出", "desc": "按入库先后预留", "require_bill": "sm_salorder"},
            {"id": 502, "number": "ST2", "name": "按批号", "desc": "按批号预留", "require_bill": "sm_salorder"}],
          "msmod_reserve_scheme": [{"id": 900, "number": "RS-OLD", "name": "已有方案", "require_bill": "sm_salorder",
            "strategy_entry": [{"strategy": 501, "strategy_seq": 1}]}]}}
        """;

    @BeforeEach
    void saveData() {
        // Clearing first stops org rows saved by one test from showing up in the other test's
        // queries.
        Database.clear();
        // The run result 0 is taken as a successful load. OrderedField keeps the JSON keys in the
        // order they are written, so the tables load in the listed order.
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> step(String json) throws Exception {
        // OrderedField matters here as well, because a step runs its keys (set, addrow, click, op)
        // in the order they are written.
        return (Map<String, Object>) ScenarioRunner.step(JSON.parseObject(json, Feature.OrderedField));
    }

    @Test
    void editPluginFiltersF7sAndAsksToSaveBeforeOrgs() throws Exception {
        // Without a pk the form holds a new, unsaved scheme, so applyorg stops at the save-first
        // tip and opens nothing.
        Map<String, Object> unsaved = step("{\"form\": \"msmod_reserve_scheme\", \"set\": {\"number\": \"RS-1\"}, \"op\": \"applyorg\"}");
        assertEquals(List.of("tip: 请先保存预留方案。"), unsaved.get("messages"));
        Map<String, Object> bill = step("{\"form\": \"msmod_reserve_scheme\", \"set\": {\"require_bill\": \"sm_salorder\"}, \"f7\": \"require_bill\"}");
        // The requirement bill F7 lists the source bill and also MAP1's target bill, which gives
        // the two ids in the filter.
        assertTrue(String.valueOf(bill.get("shownForms")).contains("id in ('sm_salorder','msmod_std_request_bill')"));
        Map<String, Object> strategy = step("{\"form\": \"msmod_reserve_scheme\", \"pk\": 900, \"addrow\": \"strategy_entry\","
            + " \"rowclick\": {\"grid\": \"strategy_entry\", \"row\": 1}, \"f7\": \"strategy\"}");
        // Scheme 900's entry already holds strategy 501, so the F7 on the new row filters by the
        // scheme's bill and leaves out 501, which keeps a strategy from being picked twice.
        assertTrue(String.valueOf(strategy.get("shownForms")).contains("require_bill = 'sm_salorder' AND id not in (501)"),
            String.valueOf(strategy.get("shownForms")));
        // closeChild answers the sort-field picker that the click opens, returning billno as the
        // chosen field before save runs.
        Map<String, Object> saved = step("{\"form\": \"msmod_reserve_scheme\", \"set\": {\"number\": \"RS-1\", \"name\": \"销售\","
            + " \"require_bill\": \"sm_salorder\", \"strategy@0\": 502, \"strategy_seq@0\": 1}, \"addrow\": \"sort_entry\","
            + " \"click\": \"sort_field\", \"closeChild\": \"[{\\\"id\\\":\\\"billno\\\",\\\"text\\\":\\\"单据编号\\\"}]\", \"op\": \"save\"}");
        assertEquals(List.of("save: success"), saved.get("operations"));
        Map<String, Object> values = (Map<String, Object>) saved.get("values");
        // strategy_desc is copied from strategy 502's desc when the row's strategy is set.
        assertEquals("按批号预留", ((List<Map<String, Object>>) values.get("strategy_entry")).get(0).get("strategy_desc"));
        assertEquals("billno", ((List<Map<String, Object>>) values.get("sort_entry")).get(0).get("sort_field_no"));
        // The requirement filter is stored as an empty filterRow list when no filter is set.
        assertEquals("{\"filterRow\":[]}", values.get("req_filter_value"));
    }

    @Test
    void listAndOrgFormSaveApplicableOrgs() throws Exception {
        Map<String, Object> none = step("{\"list\": \"msmod_reserve_scheme\", \"item\": \"bar_applyorg\"}");
        assertEquals(List.of("tip: 只能选择一行数据进行操作。"), none.get("messages"));
        Map<String, Object> one = step("{\"list\": \"msmod_reserve_scheme\", \"select\": [900], \"item\": \"bar_applyorg\"}");
        assertTrue(String.valueOf(one.get("shownForms")).contains("formId=msmod_scheme_org"));

        // Opening the org form directly needs the scheme id as a custom param, because that is how
        // the form finds which scheme's org rows to load and save.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("msmod_scheme_org");
        p.setCustomParam("reserveschemeid", 900L);
        HostView org = FormHost.open(p, null);
        // Setting the multi-select org field to two ids creates one entry row for each org.
        org.getModel().setValue("orgf7", new Object[] {100L, 101L});
        assertEquals(2, org.getModel().getEntryRowCount("orgentity"));
        // Only row 1 (org 101) includes sub-orgs, which the query below returns as true for 101
        // and false for 100.
        org.getModel().setValue("isincludesuborg", true, 1);
        ((kd.bos.form.control.Control) org.getControl("btnsave")).click();
        assertTrue(String.valueOf(org.describe().get("messages")).contains("保存成功"));
        Object rows = ScenarioRunner.step(JSON.parseObject("{\"query\": \"msmod_reserve_scheme\", \"fields\": \"id,orgentry.orgid,orgentry.isincludesuborg\","
            + " \"filter\": [[\"id\", \"=\", 900]], \"order\": \"orgentry.seq\"}"));
        assertEquals("[{\"id\":900,\"orgentry.orgid\":100,\"orgentry.isincludesuborg\":false},"
            + "{\"id\":900,\"orgentry.orgid\":101,\"orgentry.isincludesuborg\":true}]", JSON.toJSONString(rows));
        // A fresh view built from the same parameter loads the two saved rows back from scheme
        // 900.
        HostView again = FormHost.open(p, null);
        assertEquals(2, again.getModel().getEntryRowCount("orgentity"));
    }
}
