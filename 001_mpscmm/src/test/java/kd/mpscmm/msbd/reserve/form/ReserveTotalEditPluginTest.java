/*
 * Checks the total reserve setting form end to end against one seeded setting row. Turning it on
 * without a dimension gives an error and fills the dimension combo. Turning it on with a dimension
 * and confirming saves the flags, and the quantity-init button, once confirmed, opens the init
 * form and queues a balance repair task. Turning it off keeps the dimension but resets the init
 * status, and each step is checked by querying the stored row with QUERY.
 */
package kd.mpscmm.msbd.reserve.form;

import static kd.mpscmm.msbd.reserve.ReserveTestData.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.mpscmm.msbd.reserve.ReserveTestData;

/**
 * 总量预留设置：维度必填、启用（保存启用状态与维度）、禁用（清空总量预留）、存量初始化。
 */
class ReserveTotalEditPluginTest {

    /**
     * Both balance models map columns to the standard stock fields, and the dim combo items
     * asserted below list materiel, lotnum and baseunit, the target columns named here.
     */
    static final String DATA = """
        {"context": {"userId": 1, "orgId": 100}, "data": {
          "bos_entityobject": [{"id": "im_inv_realbalance", "number": "im_inv_realbalance", "name": "即时库存", "modeltype": "BalanceModel"},
            {"id": "msmod_reserveaggre", "number": "msmod_reserveaggre", "name": "预留总量", "modeltype": "BalanceModel"},
            {"id": "msmod_std_inv_field", "number": "msmod_std_inv_field", "name": "标准库存字段"}],
          "sbs_billfieldmapping": [
            {"number": "MAP2", "name": "即时库存-标准库存", "sourcebill": "im_inv_realbalance", "targetobj": "msmod_std_inv_field",
             "colsmap": [{"targetobjcol": "materiel", "sourcebillcol": "material"}, {"targetobjcol": "baseunit", "sourcebillcol": "baseunit"}]},
            {"number": "MAP4", "name": "预留总量-标准库存", "sourcebill": "msmod_reserveaggre", "targetobj": "msmod_std_inv_field",
             "colsmap": [{"targetobjcol": "materiel", "sourcebillcol": "material"}, {"targetobjcol": "baseunit", "sourcebillcol": "baseunit"},
               {"targetobjcol": "lotnum", "sourcebillcol": "lotnum"}]}],
          "msmod_total_reserveset": [{"id": 1406552222187325440, "number": "TOTAL", "name": "总量预留设置", "dim": "", "isenable": false}]}}
        """;

    /**
     * QUERY reads the single setting row after each step, so every assert sees what was actually
     * stored rather than form values.
     */
    private static final String QUERY = "{\"query\": \"msmod_total_reserveset\", \"fields\": \"dim,isenable,isinit,qtyinitstatus\"}";

    @BeforeEach
    void saveData() {
        ReserveTestData.save(DATA);
    }

    @Test
    @SuppressWarnings("unchecked")
    void enableDisableAndQuantityInit() throws Exception {
        // Turning it on while dim is still empty is rejected with the dimension-required error.
        Map<String, Object> noDim = (Map<String, Object>) step("{\"form\": \"msmod_total_reserveset\", \"set\": {\"isenable\": true}}");
        assertTrue(String.valueOf(noDim.get("messages")).contains("error: 请填写总量预留维度。"));
        assertEquals("[materiel:物料, lotnum:批号, baseunit:基本单位]",
            ((Map<String, Object>) ((Map<String, Object>) noDim.get("controls")).get("dim")).get("comboItems"));

        // dim is stored as a comma-wrapped list (leading and trailing comma). confirm Yes answers
        // the enable prompt, after which isenable is true, isinit is "0" and qtyinitstatus is "3".
        step("{\"form\": \"msmod_total_reserveset\", \"set\": {\"dim\": \",materiel,baseunit,\", \"isenable\": true}, \"confirm\": \"Yes\"}");
        assertEquals("[{\"dim\":\",materiel,baseunit,\",\"isenable\":true,\"isinit\":\"0\",\"qtyinitstatus\":\"3\"}]",
            JSON.toJSONString(step(QUERY)));

        // The confirmed init opens msmod_reserve_init and writes one bal_check_repair task of type
        // G on the msmod_reserveaggre balance.
        Map<String, Object> init = (Map<String, Object>) step("{\"form\": \"msmod_total_reserveset\", \"click\": \"qtyinit\", \"confirm\": \"Yes\"}");
        assertTrue(String.valueOf(init.get("shownForms")).contains("formId=msmod_reserve_init"));
        assertEquals("[{\"tasktype\":\"G\",\"bal\":\"msmod_reserveaggre\"}]",
            JSON.toJSONString(step("{\"query\": \"bal_check_repair\", \"fields\": \"tasktype,bal\"}")));

        // Disabling leaves dim as it was and sets qtyinitstatus back to "0".
        step("{\"form\": \"msmod_total_reserveset\", \"set\": {\"isenable\": false}, \"confirm\": \"Yes\"}");
        assertEquals("[{\"dim\":\",materiel,baseunit,\",\"isenable\":false,\"isinit\":\"0\",\"qtyinitstatus\":\"0\"}]",
            JSON.toJSONString(step(QUERY)));
    }
}
