/*
 * Tests the reserve record query form and the reserve record list. On the form, release without a
 * selection is refused. A query lists only nonzero records, adding customer details through
 * mapping MAP1 and warehouse and lot through MAP2. Releasing deletes the record and lowers the
 * balance's locked quantity. On the list, the update item copies mapped demand and supply fields
 * onto the selected records, and the supply-number hyperlink opens the balance bill read-only.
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
 * 预留记录查询表单（查询、关联供需单据、解除）与预留记录列表（更新快照、超链接打开单据、隐藏零数量记录）。
 */
class ReserveRecordFormsTest {

    /**
     * Record 9001 reserves 3 of balance 8001, which has 3 locked. Record 9002 points at the same
     * rows with zero quantities. MAP1 maps sales-order fields onto the standard request bill, and
     * MAP2 maps balance fields onto standard inventory fields.
     */
    static final String DATA = """
        {"context": {"userId": 1, "orgId": 100}, "data": {
          "bos_org": [{"id": 100, "number": "O100", "name": "总部"}],
          "bd_customer": [{"id": 300, "number": "C1", "name": "客户甲"}],
          "bd_material": [{"id": 1, "number": "M1", "name": "螺栓"}],
          "bd_warehouse": [{"id": 20, "number": "W1", "name": "成品仓"}],
          "bos_entityobject": [{"id": "sm_salorder", "number": "sm_salorder", "name": "销售订单"},
            {"id": "im_inv_realbalance", "number": "im_inv_realbalance", "name": "即时库存", "modeltype": "BalanceModel"},
            {"id": "msmod_std_request_bill", "number": "msmod_std_request_bill", "name": "统一需求单"},
            {"id": "msmod_std_inv_field", "number": "msmod_std_inv_field", "name": "标准库存字段"}],
          "sbs_billfieldmapping": [
            {"number": "MAP1", "name": "销售订单-需求", "sourcebill": "sm_salorder", "targetobj": "msmod_std_request_bill",
             "colsmap": [{"targetobjcol": "sale_org", "sourcebillcol": "org"}, {"targetobjcol": "customer", "sourcebillcol": "customer"},
               {"targetobjcol": "bill_entry", "sourcebillcol": "billentry"}]},
            {"number": "MAP2", "name": "即时库存-标准库存", "sourcebill": "im_inv_realbalance", "targetobj": "msmod_std_inv_field",
             "colsmap": [{"targetobjcol": "materiel", "sourcebillcol": "material"}, {"targetobjcol": "warehouse", "sourcebillcol": "warehouse"},
               {"targetobjcol": "lotnum", "sourcebillcol": "lotnum"}, {"targetobjcol": "baseqty", "sourcebillcol": "baseqty"},
               {"targetobjcol": "qty", "sourcebillcol": "qty"}, {"targetobjcol": "reserve_base_qty", "sourcebillcol": "lockbaseqty"},
               {"targetobjcol": "reserve_qty", "sourcebillcol": "lockqty"}, {"targetobjcol": "reserve_qty2nd", "sourcebillcol": "lockqty2nd"}]}],
          "sm_salorder": [{"id": 7001, "billno": "SO-1", "org": 100, "customer": 300, "billentry": [{"id": 7101, "material": 1, "qty": 5}]}],
          "im_inv_realbalance": [{"id": 8001, "org": 100, "material": 1, "warehouse": 20, "lotnum": "L1", "baseqty": 10, "qty": 10,
            "lockbaseqty": 3, "lockqty": 3}],
          "msmod_reserve_record": [
            {"id": 9001, "bill_obj": "sm_salorder", "bill_no": "SO-1", "bill_id": 7001, "billentry_id": 7101, "billentry_seq": 1,
             "bal_obj": "im_inv_realbalance", "bal_id": 8001, "bal_entryid": 8001, "base_qty": 3, "qty": 3, "s_materiel": 1},
            {"id": 9002, "bill_obj": "sm_salorder", "bill_no": "SO-1", "bill_id": 7001, "billentry_id": 7101,
             "bal_obj": "im_inv_realbalance", "bal_id": 8001, "bal_entryid": 8001, "base_qty": 0, "qty": 0}],
          "msmod_total_reserveset": [{"id": 1406552222187325440, "number": "TOTAL", "dim": "", "isenable": false}]}}
        """;

    @BeforeEach
    void saveData() {
        ReserveTestData.save(DATA);
    }

    @Test
    @SuppressWarnings("unchecked")
    void formQueriesRecordsWithSupplyAndDemandThenReleases() throws Exception {
        // Clicks the release toolbar item before any query or row selection.
        Map<String, Object> none = (Map<String, Object>) step("{\"form\": \"msmod_reserveform\", \"item\": \"bar_release\"}");
        assertEquals(List.of("error: 请先选择一条记录进行解除。"), none.get("messages"));
        Map<String, Object> q = (Map<String, Object>) step("{\"form\": \"msmod_reserveform\", \"item\": \"bar_queryap\","
            + " \"hyperlink\": {\"grid\": \"entryentity\", \"field\": \"bill_no\", \"row\": 0}}");
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ((Map<String, Object>) q.get("values")).get("entryentity");
        // Record 9002, with zero quantity, is left out of the query results.
        assertEquals(1, rows.size());
        // The demand customer 300 is shown by its number.
        assertEquals("C1", rows.get(0).get("r_customer"));
        assertEquals("W1", rows.get(0).get("s_warehouse"));
        assertEquals("L1", rows.get(0).get("s_lotnum"));
        // The bill number hyperlink opens the sales order.
        assertTrue(String.valueOf(q.get("shownForms")).contains("formId=sm_salorder"));

        // Queries, clicks the first row, then runs the release operation on it.
        Map<String, Object> rel = (Map<String, Object>) step("{\"form\": \"msmod_reserveform\", \"item\": \"bar_queryap\","
            + " \"rowclick\": {\"grid\": \"entryentity\", \"row\": 0}, \"op\": \"release\"}");
        assertEquals(List.of("success: 预留记录解除成功。"), rel.get("messages"));
        // Release deletes record 9001, so only 9002 remains.
        assertEquals("[{\"id\":9002}]", JSON.toJSONString(step("{\"query\": \"msmod_reserve_record\", \"fields\": \"id\"}")));
        // The balance lock drops by the released quantity: 3 − 3 = 0.
        assertEquals("[{\"lockbaseqty\":\"0\"}]", JSON.toJSONString(step("{\"query\": \"im_inv_realbalance\", \"fields\": \"lockbaseqty\"}")));
    }

    @Test
    void listUpdatesSnapshotsWhenOneSupplyFormHasNoMaterialMapping() throws Exception {
        // Builds a variant fixture by exact text replacement. Each target must match DATA
        // character for character, whitespace included, or replace leaves the text unchanged. The
        // changes add purchase order PO-1 and its entity, and add record 9003 reserving 1 from
        // that order. They also add mapping MAP3, which maps only org from the order onto standard
        // inventory fields.
        ReserveTestData.save(DATA.replace("""
          "sm_salorder": [""", """
          "pm_purorderbill": [{"id": 3001, "billno": "PO-1", "org": 100}],
          "sm_salorder": [""").replace("""
            {"id": "msmod_std_request_bill",""", """
            {"id": "pm_purorderbill", "number": "pm_purorderbill", "name": "采购订单"},
            {"id": "msmod_std_request_bill",""").replace("""
          "msmod_reserve_record": [""", """
          "msmod_reserve_record": [
            {"id": 9003, "bill_obj": "sm_salorder", "bill_no": "SO-1", "bill_id": 7001, "billentry_id": 7101,
             "bal_obj": "pm_purorderbill", "bal_id": 3001, "bal_entryid": 3001, "base_qty": 1, "qty": 1},""").replace("""
               {"targetobjcol": "reserve_qty", "sourcebillcol": "lockqty"}, {"targetobjcol": "reserve_qty2nd", "sourcebillcol": "lockqty2nd"}]}],""", """
               {"targetobjcol": "reserve_qty", "sourcebillcol": "lockqty"}, {"targetobjcol": "reserve_qty2nd", "sourcebillcol": "lockqty2nd"}]},
            {"number": "MAP3", "name": "采购订单-标准库存", "sourcebill": "pm_purorderbill", "targetobj": "msmod_std_inv_field",
             "colsmap": [{"targetobjcol": "org", "sourcebillcol": "org"}]}],"""));
        // Updates both 9001 and 9003 in one call, mixing a supply bill with a full mapping and one
        // without a material mapping.
        step("{\"list\": \"msmod_reserve_record\", \"select\": [9001, 9003], \"item\": \"bar_updata\"}");
        // Record 9001 still receives its lot from balance 8001 even though 9003's supply mapping
        // has no material.
        assertEquals("[{\"s_lotnum\":\"L1\"}]", JSON.toJSONString(step(
            "{\"query\": \"msmod_reserve_record\", \"fields\": \"s_lotnum\", \"filter\": [[\"id\", \"=\", 9001]]}")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void listUpdatesSnapshotsAndOpensBills() throws Exception {
        // Only 9001 is listed; 9002, with zero quantity, is hidden.
        Map<String, Object> list = (Map<String, Object>) step("{\"list\": \"msmod_reserve_record\", \"select\": [9001], \"item\": \"bar_updata\"}");
        assertEquals(1, ((List<Object>) list.get("rows")).size());
        // The update stores customer 300 and sales org 100 as ids through MAP1, and lot L1 through
        // MAP2.
        assertEquals("[{\"r_customer\":300,\"r_sale_org\":100,\"s_lotnum\":\"L1\"}]", JSON.toJSONString(step(
            "{\"query\": \"msmod_reserve_record\", \"fields\": \"r_customer,r_sale_org,s_lotnum\", \"filter\": [[\"id\", \"=\", 9001]]}")));
        // Clicks the supply bill number of the first list row.
        Map<String, Object> sup = (Map<String, Object>) step("{\"list\": \"msmod_reserve_record\", \"select\": [9001],"
            + " \"hyperlink\": {\"field\": \"s_billnum\", \"row\": 0}}");
        // The supply hyperlink opens the balance form in view mode.
        assertTrue(String.valueOf(sup.get("shownForms")).contains("formId=im_inv_realbalance, status=VIEW"));
    }
}
