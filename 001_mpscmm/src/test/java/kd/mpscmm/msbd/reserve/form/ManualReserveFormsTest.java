/*
 * Tests manual reservation from a sales order. The service opens a scheme-selection form, and
 * confirming it opens the manual-reserve form, whose supply rows come from the scheme's
 * strategies. Saving is refused until the assigned supply equals the demand, and auto-assign fills
 * the supply so that a save writes reserve records. Before each test, ReserveTestData.load merges
 * two extra fixture fragments into the shared data. The other cases open the manual-reserve form
 * directly, or cover a bill that already has total reserve records.
 */
package kd.mpscmm.msbd.reserve.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.host.Database;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.host.ScenarioRunner;
import kd.mpscmm.msbd.reserve.ReserveTestData;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;

/**
 * 手工预留：需求单据的界面调服务打开方案选择，确定后打开手工预留界面；供需不等不许保存，自动分配后保存为预留记录。
 */
class ManualReserveFormsTest {

    /**
     * Scheme 723 uses strategy 711 for sales orders. Order SO-7 has one entry for 7 of material 1,
     * with unit and base unit both 10, and the material's inventory info allows reservation.
     */
    private static final String EXTRA = """
        {"msmod_reserve_scheme": [{"id": 723, "number": "SC3", "name": "销售手工预留", "status": "A", "require_bill": "sm_salorder",
           "autoreserve": false, "strategy_entry": [{"strategy": 711, "strategy_seq": 1}]}],
         "sm_salorder": [{"id": 1700000000000000017, "billno": "SO-7", "org": 100, "billentry": [{"id": 1700000000000000171,
           "material": 1, "unit": 10, "baseunit": 10, "qty": 7, "baseqty": 7}]}],
         "bd_materialinventoryinfo": [{"id": 211, "number": "M1", "name": "Bolt", "masterid": 1, "isreserve": true, "inventoryunit": 10}]}
        """;

    /**
     * Adds purchase order PO-1 for 5 of material 1 as in-transit supply. The field mapping exposes
     * purchase-order entries as standard inventory fields, so rules can match on materiel. Rules
     * 703 and 704 have identical material conditions, so both find entry 30011. Strategy 714 runs
     * both rules, and scheme 724 uses that strategy.
     */
    private static final String PREDICT = """
        {"bos_entityobject": [{"id": "pm_purorderbill", "number": "pm_purorderbill", "name": "采购订单", "modeltype": "BillFormModel"}],
         "sbs_billfieldmapping": [{"id": 807, "number": "PO-STD", "name": "采购订单-标准库存", "sourcebill": "pm_purorderbill",
           "targetobj": "msmod_std_inv_field", "isenable": true, "colsmap": [{"targetobjcol": "billentry", "sourcebillcol": "billentry"},
           {"targetobjcol": "org", "sourcebillcol": "org"}, {"targetobjcol": "materiel", "sourcebillcol": "billentry.material"},
           {"targetobjcol": "baseqty", "sourcebillcol": "billentry.baseqty"}, {"targetobjcol": "qty", "sourcebillcol": "billentry.qty"},
           {"targetobjcol": "unit", "sourcebillcol": "billentry.unit"}, {"targetobjcol": "baseunit", "sourcebillcol": "billentry.baseunit"}]}],
         "pm_purorderbill": [{"id": 3001, "billno": "PO-1", "org": 100, "billentry": [{"id": 30011, "material": 1, "unit": 10,
           "baseunit": 10, "qty": 5, "baseqty": 5}]}],
         "msmod_reserve_inv_rule": [
           {"id": 703, "number": "R3", "name": "在途A", "ispredict": true, "supsrcobj": "pm_purorderbill", "demandsrcobj": "sm_salorder",
            "rule_entry": [{"std_inv_col_no": "materiel", "compare_type": "=", "require_bill_col_no": "billentry.material"}]},
           {"id": 704, "number": "R4", "name": "在途B", "ispredict": true, "supsrcobj": "pm_purorderbill", "demandsrcobj": "sm_salorder",
            "rule_entry": [{"std_inv_col_no": "materiel", "compare_type": "=", "require_bill_col_no": "billentry.material"}]}],
         "msmod_reserve_strategy": [{"id": 714, "number": "ST4", "name": "采购在途", "require_bill": "sm_salorder",
           "rule_entry": [{"rule_seq": 1, "reserve_inv_rule": 703}, {"rule_seq": 2, "reserve_inv_rule": 704}]}],
         "msmod_reserve_scheme": [{"id": 724, "number": "SC4", "name": "在途手工预留", "status": "A", "require_bill": "sm_salorder",
           "autoreserve": false, "strategy_entry": [{"strategy": 714, "strategy_seq": 1}]}]}
        """;

    @BeforeEach
    void saveData() {
        ReserveTestData.load(EXTRA, PREDICT);
    }

    /**
     * Opens the most recently shown child form of the parent as a hosted view. If the parent has
     * shown nothing, the list lookup throws an index exception.
     */
    private static HostView openLast(HostView parent) {
        List<FormShowParameter> shown = parent.getShownForms();
        return FormHost.open(shown.get(shown.size() - 1), parent);
    }

    @Test
    @SuppressWarnings("unchecked")
    void selectSchemeThenAssignAndSave() throws Exception {
        HostView bill = (HostView) FormHost.open("sm_salorder", 1700000000000000017L);
        // Bill entity, bill id and a JSON array of entry ids are all passed as strings, together
        // with the bill view that receives the selection form.
        ReserveService.doManualReserveService("sm_salorder", "1700000000000000017", "[1700000000000000171]", bill);
        HostView select = openLast(bill);
        // The selection form starts with scheme 723 chosen.
        assertEquals("723", select.getModel().getValue("schemelist"));
        ((Control) select.getControl("btn_ok")).click();
        // Confirming adds the manual-reserve form to the bill's shown forms. The second argument
        // prints those forms if the assertion fails.
        assertTrue(String.valueOf(bill.getShownForms()).contains("formId=msmod_manulreserve"), String.valueOf(bill.getShownForms()));

        HostView main = openLast(bill);
        // The demand row starts with two supply rows found by the scheme's strategy.
        assertEquals(2, main.getModel().getEntryRowCount("invaccsubentry"));
        ((Control) main.getControl("bt_save")).click();
        ((Control) main.getControl("auto_assign")).click();
        ((Control) main.getControl("bt_save")).click();
        // The first save is refused with the mismatch message because nothing has been assigned
        // yet. After auto-assign, the second save succeeds.
        assertEquals(List.of("message: 需求信息第1行的供应信息的累计预留基本数量，不等于需求信息的可预留基本数量。\r\n", "message: 预留成功。"),
            main.describe().get("messages"));
        // The two saved records carry 6 and 1, and 6 + 1 = 7 matches the order entry's base
        // quantity.
        assertEquals(List.of("SO-7/501/6", "SO-7/502/1"), ReserveTestData.records());
    }

    @Test
    void supplyRowFoundByTwoRulesIsListedOnce() {
        // Opens the manual-reserve form directly with the same custom parameters the selection
        // form passes on. This time it uses scheme 724, which searches in-transit purchase orders.
        HostView main = (HostView) FormHost.open("msmod_manulreserve", null, Map.of("schemeId", "724", "billName", "sm_salorder",
            "billId", "1700000000000000017", "billEntryIds", "[1700000000000000171]"));
        // Entry 30011 is found by both rules 703 and 704 but appears as a single supply row.
        assertEquals(1, main.getModel().getEntryRowCount("invaccsubentry"));
        assertEquals("30011", main.getModel().getValue("invaccid", 0, 0));
    }

    /**
     * Unit and base unit are the same (10), so each realqty edit should convert one-to-one into
     * realbaseqty.
     */
    @Test
    void eachQuantityEditConvertsTheOtherQuantity() {
        HostView main = (HostView) FormHost.open("msmod_manulreserve", null, Map.of("schemeId", "723", "billName", "sm_salorder",
            "billId", "1700000000000000017", "billEntryIds", "[1700000000000000171]"));
        main.getModel().setValue("realqty", new BigDecimal("5"), 0);
        // A second edit must convert again from the new value. The check expects 4, not the
        // earlier 5 and not a sum.
        main.getModel().setValue("realqty", new BigDecimal("4"), 0);
        // stripTrailingZeros lets the comparison ignore the scale the model stores.
        assertEquals(new BigDecimal("4"), ((BigDecimal) main.getModel().getValue("realbaseqty", 0)).stripTrailingZeros());
    }

    @Test
    @SuppressWarnings("unchecked")
    void selectRefusesDetailSchemeWhenAggregateRecordsExist() throws Exception {
        // Writes a record for order SO-7 with balance id 0 straight into the table. The selection
        // form then treats the order as already reserved at total level.
        Database.update("insert into t_msmod_reserverecord (fid, f_bill_id, f_bal_id, f_base_qty) values (9100, 1700000000000000017, 0, 1)",
            new Object[0]);
        // Opens the selection form with the bill parameters and clicks OK in a single step.
        Map<String, Object> d = (Map<String, Object>) ScenarioRunner.step(JSON.parseObject("{\"form\": \"msmod_manual_select\","
            + " \"params\": {\"billName\": \"sm_salorder\", \"billId\": \"1700000000000000017\"}, \"click\": \"btn_ok\"}", Feature.OrderedField));
        assertEquals(List.of("error: 本单据已存在总量预留记录，不允许再进行明细预留，请更换预留方案。"), d.get("messages"));
    }
}
