/*
 * Drives the edit forms for reserve strategies, inventory reserve rules and release rules through
 * ReserveTestData.step, reloading the seed rows before each test. The strategy test checks the tip
 * that asks for a requirement bill, the duplicate-priority tip with per-row control states, and a
 * nested child script. That child script fills and saves an inventory rule opened from the
 * strategy, and the rule is written back into the strategy row. The release rule tests check the
 * tip that asks for a release bill, the trimming of the number, the field picker, priorities being
 * cleared when the bill changes, and the save that is refused when several reserve objects have no
 * release order.
 */
package kd.mpscmm.msbd.reserve.form;

import static kd.mpscmm.msbd.reserve.ReserveTestData.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.mpscmm.msbd.reserve.ReserveTestData;

/**
 * 预留策略、预留库存规则、预留释放规则的编辑插件：重复优先级、先选需求/释放单据、从策略打开库存规则并带回、字段选择。
 */
class ReserveStrategyRuleFormsTest {

    /**
     * MAP2 supplies the stock-side columns (materiel, warehouse) of the balance model, and MAP3
     * ties sm_salorder to the release bill. Strategy 503 starts with one rule row at seq 1, which
     * the duplicate-priority check relies on.
     */
    static final String DATA = """
        {"context": {"userId": 1, "orgId": 100}, "data": {
          "bos_entityobject": [{"id": "sm_salorder", "number": "sm_salorder", "name": "销售订单"},
            {"id": "msmod_std_request_bill", "number": "msmod_std_request_bill", "name": "统一需求单"},
            {"id": "im_inv_realbalance", "number": "im_inv_realbalance", "name": "即时库存", "modeltype": "BalanceModel"},
            {"id": "msmod_releasebill", "number": "msmod_releasebill", "name": "释放单"},
            {"id": "msmod_std_inv_field", "number": "msmod_std_inv_field", "name": "标准库存字段"}],
          "sbs_billfieldmapping": [
            {"number": "MAP1", "name": "销售订单-需求", "sourcebill": "sm_salorder", "targetobj": "msmod_std_request_bill"},
            {"number": "MAP2", "name": "即时库存-标准库存", "sourcebill": "im_inv_realbalance", "targetobj": "msmod_std_inv_field",
             "colsmap": [{"targetobjcol": "materiel", "sourcebillcol": "material"},
               {"targetobjcol": "warehouse", "sourcebillcol": "warehouse"}]},
            {"number": "MAP3", "name": "销售订单-释放", "sourcebill": "sm_salorder", "targetobj": "msmod_releasebill"}],
          "msmod_total_reserveset": [{"id": 1406552222187325440, "number": "TOTAL", "dim": "", "isenable": false}],
          "msmod_reserve_strategy": [{"id": 503, "number": "ST9", "name": "已有策略", "require_bill": "sm_salorder",
            "rule_entry": [{"rule_seq": 1}]}]}}
        """;

    @BeforeEach
    void saveData() {
        ReserveTestData.save(DATA);
    }

    @Test
    @SuppressWarnings("unchecked")
    void strategyPicksInventoryRuleThroughItsForm() throws Exception {
        // No requirement bill is set yet, so the rule picker returns only the tip.
        Map<String, Object> first = (Map<String, Object>) step("{\"form\": \"msmod_reserve_strategy\", \"click\": \"pick_inv_rule\"}");
        assertEquals(List.of("tip: 请先选择“需求单据”。"), first.get("messages"));
        // The added row 1 gets seq 1, the same as the loaded row 0, which raises the duplicate
        // tip. rule_way "4" on row 0 enables that row's rule_result_plugin, while the new row 1
        // stays disabled.
        Map<String, Object> dup = (Map<String, Object>) step("{\"form\": \"msmod_reserve_strategy\", \"pk\": 503,"
            + " \"addrow\": \"rule_entry\", \"set\": {\"rule_seq@1\": 1, \"rule_way@0\": \"4\"}}");
        assertEquals(List.of("tip: 存在重复优先级，请重新设置。"), dup.get("messages"));
        assertEquals(Map.of("enable@0", true, "enable@1", false), ((Map<String, Object>) dup.get("controls")).get("rule_result_plugin"));

        // child is the script run inside the inventory rule form that pick_inv_rule opens. Its
        // closeChild answers the requirement-column picker with billentry.warehouse and the text
        // 仓库 before that form saves.
        String child = "{\"addrow\": \"rule_entry\", \"set\": {\"number\": \"IR2\", \"name\": \"同仓库\", \"rule_desc\": \"仓库相同\","
            + " \"supsrcobj\": \"im_inv_realbalance\", \"std_inv_col@0\": \"仓库\", \"std_inv_col_no@0\": \"warehouse\","
            + " \"compare_type@0\": \"=\", \"require_bill_col_no@0\": \"\"}, \"f7\": \"supsrcobj\", \"click\": \"require_bill_col\","
            + " \"closeChild\": \"[{\\\"id\\\":\\\"billentry.warehouse\\\",\\\"text\\\":\\\"仓库\\\"}]\", \"op\": \"save\"}";
        // The parent strategy is saved only after the child form has saved and closed, so its row
        // can carry the new rule.
        step("{\"form\": \"msmod_reserve_strategy\", \"set\": {\"number\": \"ST3\", \"name\": \"新策略\", \"require_bill\": \"sm_salorder\","
            + " \"rule_seq@0\": 1}, \"click\": \"pick_inv_rule\", \"child\": " + child + ", \"op\": \"save\"}");
        // demandsrcobj comes from the strategy's requirement bill, not from the child script. The
        // picked text 仓库 is stored as 单据.仓库, while the column number keeps billentry.warehouse.
        assertEquals("[{\"number\":\"IR2\",\"demandsrcobj\":\"sm_salorder\",\"ispredict\":false,"
            + "\"rule_entry.require_bill_col\":\"单据.仓库\",\"rule_entry.require_bill_col_no\":\"billentry.warehouse\"}]",
            JSON.toJSONString(step("{\"query\": \"msmod_reserve_inv_rule\", \"fields\": \"number,demandsrcobj,ispredict,"
                + "rule_entry.require_bill_col,rule_entry.require_bill_col_no\"}")));
        // The strategy row links to IR2 and shows the rule's description (仓库相同) in pick_inv_rule.
        assertEquals("[{\"rule_entry.pick_inv_rule\":\"仓库相同\",\"rule_entry.reserve_inv_rule.number\":\"IR2\"}]",
            JSON.toJSONString(step("{\"query\": \"msmod_reserve_strategy\", \"fields\": \"rule_entry.pick_inv_rule,"
                + "rule_entry.reserve_inv_rule.number\", \"filter\": [[\"number\", \"=\", \"ST3\"]]}")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void releaseRuleNeedsBillThenPicksItsFields() throws Exception {
        // Without a release bill the field picker cannot know which bill's fields to list, so only
        // the tip appears.
        Map<String, Object> noBill = (Map<String, Object>) step("{\"form\": \"msmod_release_rule\", \"click\": \"release_col\"}");
        assertEquals(List.of("tip: 请先选择释放单据。"), noBill.get("messages"));
        // The number starts with an ideographic space and ends with a space. The query below shows
        // it stored as RL1, so both ends are trimmed on save.
        Map<String, Object> saved = (Map<String, Object>) step("{\"form\": \"msmod_release_rule\", \"set\": {\"number\": \"　RL1 \","
            + " \"name\": \"销售释放\", \"release_bill\": \"sm_salorder\"}, \"f7\": \"release_bill\", \"addrow\": \"rule_entry\","
            + " \"click\": \"release_col\", \"closeChild\": \"[{\\\"id\\\":\\\"billno\\\",\\\"text\\\":\\\"单据编号\\\"}]\", \"op\": \"save\"}");
        assertEquals(List.of("save: success"), saved.get("operations"));
        // The release bill F7 is limited to the single id sm_salorder, unlike the scheme form's
        // filter, which also adds the mapped target bill.
        assertTrue(String.valueOf(saved.get("shownForms")).contains("billFormId=bos_entityobject, filter=[id in ('sm_salorder')]"));
        assertEquals("[{\"number\":\"RL1\",\"filter_value_tag\":\"{\\\"filterRow\\\":[]}\",\"rule_entry.release_col\":\"单据编号\","
            + "\"rule_entry.release_col_no\":\"billno\"}]",
            JSON.toJSONString(step("{\"query\": \"msmod_release_rule\", \"fields\": \"number,filter_value_tag,"
                + "rule_entry.release_col,rule_entry.release_col_no\"}")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void releaseRulePriorityAfterBillChangeAndObjectOrderCheck() throws Exception {
        // Priorities 1 and 2 are set before release_bill in the same set block. The values show
        // that row 2 has no priority, so changing the bill cleared both rows, and only the later
        // set#2 gives row 1 the priority 3.
        Map<String, Object> prio = (Map<String, Object>) step("{\"form\": \"msmod_release_rule\","
            + " \"addrow\": {\"entry\": \"entryentity\", \"count\": 2}, \"set\": {\"priority@0\": 1, \"priority@1\": 2,"
            + " \"release_bill\": \"sm_salorder\"}, \"set#2\": {\"priority@0\": 3}}");
        assertEquals("[{\"seq\":1,\"priority\":3},{\"seq\":2}]",
            JSON.toJSONString(((Map<String, Object>) prio.get("values")).get("entryentity")));
        // Three object rows are added, but only two get a release type (A and B). Several reserve
        // objects without a maintained release order make the save fail.
        Map<String, Object> saved = (Map<String, Object>) step("{\"form\": \"msmod_release_rule\", \"set\": {\"number\": \"RL2\","
            + " \"name\": \"对象释放\", \"release_bill\": \"sm_salorder\"}, \"addrow\": {\"entry\": \"objresentity\", \"count\": 3},"
            + " \"set#2\": {\"objreleasetype@0\": \"A\", \"objreleasetype@1\": \"B\"}, \"op\": \"save\"}");
        assertEquals(List.of("error: 对象预留匹配存在多个预留对象，请维护对象预留释放顺序。"), saved.get("messages"));
        // The refused save leaves no RL2 row behind.
        assertEquals("[]", JSON.toJSONString(step("{\"query\": \"msmod_release_rule\", \"fields\": \"number\","
            + " \"filter\": [[\"number\", \"=\", \"RL2\"]]}")));
    }
}
