/*
 * Tests the unified request bill's edit form save and the list's reserve button on top of
 * ReserveTestData's shared rows plus EXTRA. EXTRA adds a self-mapping for the request bill, an
 * inventory rule that matches on material, a strategy using that rule, and a scheme with
 * autoreserve for the request bill. It also adds two bills that differ only in material and entry
 * id. The list step runs the reserve operation on one selected bill and shows its result as a
 * message, which the test checks for full success on one bill and failure on the other.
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

import kd.bos.host.ScenarioRunner;
import kd.mpscmm.msbd.reserve.ReserveTestData;

/**
 * 统一需求单：编辑插件保存；测试列表执行 donothing（单据预留）后把操作结果作为提示显示。
 */
class StdRequestBillFormsTest {

    /**
     * Mapping 804 copies the request bill onto itself column by column, including bill_entry.id
     * into entry_id. Rule 702 matches stock materiel to bill_entry.material, so bills 6001 and
     * 6002, with materials 1 and 2, reserve against different stock.
     */
    private static final String EXTRA = """
        {"sbs_billfieldmapping": [{"id": 804, "number": "REQ-REQ", "name": "统一需求映射", "sourcebill": "msmod_std_request_bill",
           "targetobj": "msmod_std_request_bill", "isenable": true, "colsmap": [{"targetobjcol": "sale_org", "sourcebillcol": "sale_org"},
           {"targetobjcol": "invorg", "sourcebillcol": "invorg"}, {"targetobjcol": "bill_entry", "sourcebillcol": "bill_entry"},
           {"targetobjcol": "bill_entry.entry_id", "sourcebillcol": "bill_entry.id"},
           {"targetobjcol": "bill_entry.material", "sourcebillcol": "bill_entry.material"},
           {"targetobjcol": "bill_entry.base_unit", "sourcebillcol": "bill_entry.base_unit"},
           {"targetobjcol": "bill_entry.base_qty", "sourcebillcol": "bill_entry.base_qty"},
           {"targetobjcol": "bill_entry.unit", "sourcebillcol": "bill_entry.unit"}, {"targetobjcol": "bill_entry.qty", "sourcebillcol": "bill_entry.qty"}]}],
         "msmod_reserve_inv_rule": [{"id": 702, "number": "R2", "name": "需求同物料", "supsrcobj": "im_inv_realbalance",
           "demandsrcobj": "msmod_std_request_bill", "rule_entry": [{"std_inv_col_no": "materiel", "compare_type": "=",
           "require_bill_col_no": "bill_entry.material"}]}],
         "msmod_reserve_strategy": [{"id": 712, "number": "ST2", "name": "需求库存优先", "require_bill": "msmod_std_request_bill",
           "rule_entry": [{"rule_seq": 1, "reserve_inv_rule": 702}]}],
         "msmod_reserve_scheme": [{"id": 722, "number": "SC2", "name": "统一需求预留", "status": "A", "require_bill": "msmod_std_request_bill",
           "autoreserve": true, "strategy_entry": [{"strategy": 712, "strategy_seq": 1}]}],
         "msmod_std_request_bill": [
           {"id": 6001, "bill_no": "REQ-1", "sale_org": 100, "invorg": 100,
            "bill_entry": [{"id": 6101, "material": 1, "unit": 10, "base_unit": 10, "qty": 3, "base_qty": 3}]},
           {"id": 6002, "bill_no": "REQ-2", "sale_org": 100, "invorg": 100,
            "bill_entry": [{"id": 6201, "material": 2, "unit": 10, "base_unit": 10, "qty": 3, "base_qty": 3}]}]}
        """;

    @BeforeEach
    void saveData() {
        // load adds EXTRA's rows through the shared helper used by the other reserve tests.
        ReserveTestData.load(EXTRA);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> step(String json) throws Exception {
        // OrderedField keeps the script keys in written order, which fixes the order in which a
        // step's actions run.
        return (Map<String, Object>) ScenarioRunner.step(JSON.parseObject(json, Feature.OrderedField));
    }

    @Test
    @SuppressWarnings("unchecked")
    void editSavesAndListShowsReserveResult() throws Exception {
        // A bill with only bill_no and sale_org saves successfully through the edit form.
        Map<String, Object> saved = step("{\"form\": \"msmod_std_request_bill\", \"set\": {\"bill_no\": \"REQ-3\", \"sale_org\": 100}, \"op\": \"save\"}");
        assertEquals(List.of("save: success"), saved.get("operations"));
        // Reserving selected bill 6001 from the list shows the operation result as a message that
        // contains FullSuccess. rows is expected to hold 3 entries.
        Map<String, Object> ok = step("{\"list\": \"msmod_std_request_bill\", \"select\": [6001], \"item\": \"bar_reserve\"}");
        assertEquals(3, ((List<Object>) ok.get("rows")).size());
        assertTrue(String.valueOf(ok.get("messages")).contains("\"reserveResultType\":\"FullSuccess\""), String.valueOf(ok.get("messages")));
        Map<String, Object> none = step("{\"list\": \"msmod_std_request_bill\", \"select\": [6002], \"item\": \"bar_reserve\"}");
        // Bill 6002 differs only in material 2, and its reserve message reports failure (预留失败).
        assertTrue(String.valueOf(none.get("messages")).contains("预留失败"), String.valueOf(none.get("messages")));
    }
}
