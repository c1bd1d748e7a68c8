/*
 * Covers two sets of forms. The release-check tool takes a bill object, an operation and a bill
 * number. It then checks the field mapping, the matching release service, the release rule and the
 * reserve records in turn, and fills result grids whose hyperlinks open the mapping and the rule.
 * The negative-stock tip configuration checks on save that a tip dimension is ticked and that the
 * balance table and bill pair is not already configured. Its bill-scope combo is filled from
 * balance update rules. The two result forms render a JSON list of shortages as grid rows, and an
 * HTML message as content.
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

import kd.bos.host.Database;
import kd.bos.host.ScenarioRunner;

/**
 * 出库预留释放检查工具（映射、服务、规则、记录逐步检查）；负库存提示配置、负库存提示与余额操作结果表单。
 */
class ReleaseCheckAndNegativeTipFormsTest {

    /**
     * Record 9001 reserves 3 of balance 8001 for SO-1 entry 7101, which orders 2. Release rule RL1
     * matches on material. Service SV1 belongs to the ReleaseReserved group and fires on audit
     * with an empty filter. MAP3 maps six sales-order columns onto the release bill. The existing
     * config NT-OLD already pairs im_inv_realbalance with im_purinbill, which drives the duplicate
     * check. Update rule U1 links that balance table to purchase receipts.
     */
    static final String DATA = """
        {"context": {"userId": 1, "orgId": 100}, "data": {
          "bos_org": [{"id": 100, "number": "O100", "name": "总部"}],
          "bd_material": [{"id": 1, "number": "M1", "name": "螺栓"}],
          "bd_warehouse": [{"id": 20, "number": "W1", "name": "成品仓"}],
          "bos_entityobject": [{"id": "sm_salorder", "number": "sm_salorder", "name": "销售订单"},
            {"id": "im_inv_realbalance", "number": "im_inv_realbalance", "name": "即时库存", "modeltype": "BalanceModel"},
            {"id": "im_purinbill", "number": "im_purinbill", "name": "采购入库单"},
            {"id": "msmod_std_inv_field", "number": "msmod_std_inv_field", "name": "标准库存字段"},
            {"id": "msmod_releasebill", "number": "msmod_releasebill", "name": "释放单"}],
          "sbs_billfieldmapping": [
            {"number": "MAP2", "name": "即时库存-标准库存", "sourcebill": "im_inv_realbalance", "targetobj": "msmod_std_inv_field",
             "colsmap": [{"targetobjcol": "materiel", "sourcebillcol": "material"}, {"targetobjcol": "warehouse", "sourcebillcol": "warehouse"},
               {"targetobjcol": "baseqty", "sourcebillcol": "baseqty"}, {"targetobjcol": "qty", "sourcebillcol": "qty"},
               {"targetobjcol": "reserve_base_qty", "sourcebillcol": "lockbaseqty"}, {"targetobjcol": "reserve_qty", "sourcebillcol": "lockqty"},
               {"targetobjcol": "reserve_qty2nd", "sourcebillcol": "lockqty2nd"}]},
            {"number": "MAP3", "name": "销售订单-释放单", "sourcebill": "sm_salorder", "targetobj": "msmod_releasebill",
             "colsmap": [{"targetobjcol": "billno", "sourcebillcol": "billno"}, {"targetobjcol": "entryentity", "sourcebillcol": "billentry"},
               {"targetobjcol": "entryentity.qty", "sourcebillcol": "billentry.qty"},
               {"targetobjcol": "entryentity.baseqty", "sourcebillcol": "billentry.baseqty"},
               {"targetobjcol": "entryentity.qty2nd", "sourcebillcol": "billentry.auxqty"},
               {"targetobjcol": "entryentity.material", "sourcebillcol": "billentry.material"}]}],
          "sm_salorder": [{"id": 7001, "billno": "SO-1", "org": 100, "billentry": [{"id": 7101, "material": 1, "qty": 2, "baseqty": 2}]}],
          "im_inv_realbalance": [{"id": 8001, "org": 100, "material": 1, "warehouse": 20, "baseqty": 10, "qty": 10, "lockbaseqty": 3, "lockqty": 3}],
          "msmod_reserve_record": [{"id": 9001, "bill_obj": "sm_salorder", "bill_no": "SO-1", "bill_id": 7001, "billentry_id": 7101,
            "billentry_seq": 1, "bal_obj": "im_inv_realbalance", "bal_id": 8001, "bal_entryid": 8001, "base_qty": 3, "qty": 3, "s_materiel": 1}],
          "msmod_total_reserveset": [{"id": 1406552222187325440, "number": "TOTAL", "dim": "", "isenable": false}],
          "msmod_release_rule": [{"id": 950, "number": "RL1", "name": "销售释放", "release_bill": "sm_salorder", "enable": "1",
            "rule_entry": [{"std_inv_col_no": "materiel", "release_col_no": "billentry.material"}]}],
          "msmod_reservesergroup": [{"id": 960, "number": "ReleaseReserved", "name": "出库预留释放"}],
          "msmod_reserve_service_cfg": [{"id": 961, "number": "SV1", "name": "销售订单审核释放", "group": 960, "billobject": "sm_salorder",
            "billoperation": "audit", "enable": "1", "filter_value_tag": "{\\"filterRow\\":[]}"}],
          "bal_balanceupdaterule": [{"number": "U1", "name": "采购入库更新即时库存", "balancetb": "im_inv_realbalance", "entitynumber": "im_purinbill"}],
          "im_negative_tip_cf": [{"id": 3001, "number": "NT-OLD", "name": "已有配置", "baltb": "im_inv_realbalance", "billscope": "im_purinbill",
            "entryentity": [{"balfield": "material", "tipcol": true}]}]}}
        """;

    @BeforeEach
    void saveData() {
        // Each test starts from an empty store, and the scenario load must return 0 for the
        // fixture to count as loaded.
        Database.clear();
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> step(String json) throws Exception {
        // Parses one step description while keeping its keys in written order, and returns the
        // resulting form snapshot as a map.
        return (Map<String, Object>) ScenarioRunner.step(JSON.parseObject(json, Feature.OrderedField));
    }

    @Test
    @SuppressWarnings("unchecked")
    void releaseCheckWalksMappingServiceRuleAndRecords() throws Exception {
        // Without billoperation, the check stops at the first validation.
        Map<String, Object> noOp = step("{\"form\": \"msmod_releasecheck\", \"set\": {\"billobject\": \"sm_salorder\", \"billno\": \"SO-1\"}, \"click\": \"bt_check\"}");
        assertEquals(List.of("error: 单据操作不能为空。"), noOp.get("messages"));
        // The step runs the check and then clicks the first mapping row. The empty child entry
        // puts the form opened by that hyperlink into the result under children. The "#2" suffix
        // allows a second hyperlink key in the same JSON object, this time on the first rule row.
        Map<String, Object> ok = step("{\"form\": \"msmod_releasecheck\", \"set\": {\"billobject\": \"sm_salorder\","
            + " \"billoperation\": \"audit\", \"billno\": \"SO-1\"}, \"click\": \"bt_check\","
            + " \"hyperlink\": {\"grid\": \"matchentry1\", \"field\": \"mapnumber\", \"row\": 0},"
            + " \"child\": {},"
            + " \"hyperlink#2\": {\"grid\": \"ruleentry\", \"field\": \"rulenumber\", \"row\": 0}}");
        Map<String, Object> values = (Map<String, Object>) ok.get("values");
        // Confirms that the service lookup found SV1 for the sales order.
        assertEquals("单据对象“sm_salorder”已匹配到可用的出库预留释放服务。", values.get("sinfo"));
        assertTrue(String.valueOf(values.get("finalresult")).startsWith("出库预留释放检查完成。"));
        assertEquals("MAP3", ((List<Map<String, Object>>) values.get("matchentry1")).get(0).get("mapnumber"));
        assertEquals("RL1", ((List<Map<String, Object>>) values.get("ruleentry")).get(0).get("rulenumber"));
        Map<String, Object> match = ((List<Map<String, Object>>) values.get("matchentry")).get(0);
        assertEquals(9001L, match.get("recordid1"));
        // The matched record shows 2, the order entry's base quantity, not the 3 stored on record
        // 9001.
        assertEquals("2", String.valueOf(match.get("base_qty1")));
        Map<String, Object> mapping = (Map<String, Object>) ((List<Map<String, Object>>) ok.get("children")).get(0).get("values");
        assertEquals("MAP3", mapping.get("number"));
        // The mapping child form lists all six column pairs of MAP3.
        assertEquals(6, ((List<?>) mapping.get("colsmap")).size());
        // The rule hyperlink opens release rule 950 read-only in a new tab.
        assertTrue(String.valueOf(ok.get("shownForms")).contains("formId=msmod_release_rule, status=VIEW, show=MainNewTabPage, pk=950"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void negativeTipConfigAndTipForms() throws Exception {
        // Saving with no tip column ticked fails before the duplicate check is reached.
        Map<String, Object> noTip = step("{\"form\": \"im_negative_tip_cf\", \"set\": {\"number\": \"NT-1\", \"name\": \"提示\","
            + " \"baltb\": \"im_inv_realbalance\"}, \"op\": \"save\"}");
        assertEquals(List.of("save: failed | 提示维度未勾选，请检查。"), noTip.get("operations"));
        // The bill-scope options come from balance update rules whose balance table is the chosen
        // one, here only U1's purchase receipt.
        assertEquals("[im_purinbill:采购入库单]", ((Map<String, Object>) ((Map<String, Object>) noTip.get("controls")).get("billscope")).get("comboItems"));
        // tipcol@0 ticks the first entry row. The balance table and bill now equal NT-OLD's, so
        // the save is refused as a duplicate.
        Map<String, Object> dup = step("{\"form\": \"im_negative_tip_cf\", \"set\": {\"number\": \"NT-1\", \"name\": \"提示\","
            + " \"baltb\": \"im_inv_realbalance\", \"tipcol@0\": true, \"billscope\": \"im_purinbill\"}, \"op\": \"save\"}");
        assertEquals(List.of("save: failed | 余额表：即时库存，单据实体：采购入库单，已存在记录，请重新选择。"), dup.get("operations"));

        // The message JSON is escaped twice, once for the Java literal and once because it sits
        // inside the outer step's JSON string. It describes one shortage: balance 8001, quantity
        // -2, shown by the material field.
        String msg = "[{\\\"balId\\\": 8001, \\\"bill\\\": \\\"PR-1 第1行\\\", \\\"qty\\\": \\\"-2\\\", \\\"fields\\\": [\\\"material\\\"],"
            + " \\\"balentityname\\\": \\\"im_inv_realbalance\\\", \\\"config\\\": [{\\\"field\\\": \\\"material\\\", \\\"fieldName\\\": \\\"物料\\\","
            + " \\\"showprop\\\": 2}]}]";
        // The result form parses msg into rows, then the step clicks the link column of the first
        // row.
        Map<String, Object> tip = step("{\"form\": \"mscommon_bal_opresult\", \"params\": {\"msg\": \"" + msg + "\"},"
            + " \"hyperlink\": {\"grid\": \"entryentity\", \"field\": \"link\", \"row\": 0}}");
        Map<String, Object> row = ((List<Map<String, Object>>) ((Map<String, Object>) tip.get("values")).get("entryentity")).get(0);
        // The material id from balance 8001 is displayed as the material name from bd_material.
        assertEquals("螺栓", row.get("material"));
        assertEquals("-2", row.get("qty"));
        // The link opens the balance form named by balentityname.
        assertTrue(String.valueOf(tip.get("shownForms")).contains("formId=im_inv_realbalance"));
        Map<String, Object> html = step("{\"form\": \"mscommon_bal_opresultmsg\", \"params\": {\"msg\": \"<b>库存不足</b>\"}}");
        // The HTML text is handed to the fcontent control unchanged.
        assertEquals(Map.of("content", "<b>库存不足</b>"), ((Map<String, Object>) html.get("controls")).get("fcontent"));
    }
}
