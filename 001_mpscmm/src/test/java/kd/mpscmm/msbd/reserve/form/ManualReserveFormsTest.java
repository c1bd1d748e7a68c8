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

    private static final String EXTRA = """
        {"msmod_reserve_scheme": [{"id": 723, "number": "SC3", "name": "销售手工预留", "status": "A", "require_bill": "sm_salorder",
           "autoreserve": false, "strategy_entry": [{"strategy": 711, "strategy_seq": 1}]}],
         "sm_salorder": [{"id": 1700000000000000017, "billno": "SO-7", "org": 100, "billentry": [{"id": 1700000000000000171,
           "material": 1, "unit": 10, "baseunit": 10, "qty": 7, "baseqty": 7}]}],
         "bd_materialinventoryinfo": [{"id": 211, "number": "M1", "name": "Bolt", "masterid": 1, "isreserve": true, "inventoryunit": 10}]}
        """;

    @BeforeEach
    void saveData() {
        ReserveTestData.load(EXTRA);
        Database.update("update t_bd_material set fmasterid = fid", new Object[0]);
    }

    private static HostView openLast(HostView parent) {
        List<FormShowParameter> shown = parent.getShownForms();
        return FormHost.open(shown.get(shown.size() - 1), parent);
    }

    @Test
    @SuppressWarnings("unchecked")
    void selectSchemeThenAssignAndSave() throws Exception {
        HostView bill = (HostView) FormHost.open("sm_salorder", 1700000000000000017L);
        ReserveService.doManualReserveService("sm_salorder", "1700000000000000017", "[1700000000000000171]", bill);
        HostView select = openLast(bill);
        assertEquals("723", select.getModel().getValue("schemelist"));
        ((Control) select.getControl("btn_ok")).click();
        assertTrue(String.valueOf(bill.getShownForms()).contains("formId=msmod_manulreserve"), String.valueOf(bill.getShownForms()));

        HostView main = openLast(bill);
        assertEquals(2, main.getModel().getEntryRowCount("invaccsubentry"));
        ((Control) main.getControl("bt_save")).click();
        ((Control) main.getControl("auto_assign")).click();
        ((Control) main.getControl("bt_save")).click();
        assertEquals(List.of("message: 需求信息第1行的供应信息的累计预留基本数量，不等于需求信息的可预留基本数量。\r\n", "message: 预留成功。"),
            main.describe().get("messages"));
        assertEquals(List.of("SO-7/501/6", "SO-7/502/1"), ReserveTestData.records());
    }

    @Test
    @SuppressWarnings("unchecked")
    void selectRefusesDetailSchemeWhenAggregateRecordsExist() throws Exception {
        Database.update("insert into t_msmod_reserverecord (fid, f_bill_id, f_bal_id, f_base_qty) values (9100, 1700000000000000017, 0, 1)",
            new Object[0]);
        Map<String, Object> d = (Map<String, Object>) ScenarioRunner.step(JSON.parseObject("{\"form\": \"msmod_manual_select\","
            + " \"params\": {\"billName\": \"sm_salorder\", \"billId\": \"1700000000000000017\"}, \"click\": \"btn_ok\"}", Feature.OrderedField));
        assertEquals(List.of("error: 本单据已存在总量预留记录，不允许再进行明细预留，请更换预留方案。"), d.get("messages"));
    }
}
