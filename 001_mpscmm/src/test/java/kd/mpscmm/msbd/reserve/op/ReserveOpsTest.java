/*
 * Calls operations and validators on reserve objects directly through OperationServiceHelper,
 * without forms, on the reserve service group plus ReserveTestData.STD_REQUEST. save builds an
 * object from JSON and runs save, and op runs an operation by primary key; both return the
 * OperationResult for the test to assert on. The tests check that service configs keep the
 * bos_opbizruleset operation keys in line with save, disable and delete, and that remove frees
 * locked quantity and writes a release record. They also check validators on strategies, schemes,
 * the total dimension, negative-stock tip configs and reserve bills, and that the request bill's
 * donothing reserves across two balances.
 */
package kd.mpscmm.msbd.reserve.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostData;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msbd.reserve.ReserveTestData;

import com.alibaba.fastjson.JSON;

/**
 * 预留的操作插件与校验器：服务配置保存/禁用/删除同步 bos_opbizruleset，手工解除预留，策略禁用、方案删除、手工方案、总量维度的校验。
 */
class ReserveOpsTest {

    @BeforeEach
    void saveData() {
        // Group 901 is the service group that the configs below refer to.
        ReserveTestData.load("{\"msmod_reservesergroup\": [{\"id\": 901, \"number\": \"MpsAutoReserve\", \"name\": \"自动预留\"}]}",
            ReserveTestData.STD_REQUEST);
    }

    /**
     * The object is built in memory, so a failure shows up as an unsuccessful OperationResult that
     * the asserts check, not as a form message.
     */
    private static OperationResult save(String entity, String json) {
        DynamicObject obj = HostData.newObject(entity, JSON.parseObject(json));
        return OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] {obj}, OperateOption.create());
    }

    private static OperationResult op(String op, String entity, Object id) {
        return OperationServiceHelper.executeOperate(op, entity, new Object[] {id}, OperateOption.create());
    }

    /**
     * Collects every operationkey in all bos_opbizruleset entries and sorts them, so the asserts
     * do not depend on query order. Duplicate keys are kept, so the lists below also show that
     * nothing is registered twice.
     */
    private static List<String> ruleOps() {
        List<String> ops = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_opbizruleset", "entryentity.operationkey", null, null)) {
            ops.add(row.getString("entryentity.operationkey"));
        }
        ops.sort(null);
        return ops;
    }

    @Test
    void serviceConfigKeepsOpBizRuleSetInStep() {
        // billoperation is a comma list, so CFG1 puts two keys (audit and submit) into the rule
        // set.
        assertTrue(save("msmod_reserve_service_cfg", "{\"id\": 951, \"number\": \"CFG1\", \"group\": 901,"
            + " \"billobject\": \"sm_salorder\", \"billoperation\": \"audit,submit\", \"enable\": \"1\"}").isSuccess());
        assertTrue(save("msmod_reserve_service_cfg", "{\"id\": 952, \"number\": \"CFG2\", \"group\": 901,"
            + " \"billobject\": \"sm_salorder\", \"billoperation\": \"save\", \"enable\": \"1\"}").isSuccess());
        // The result is the sorted union of both configs' keys: audit and submit from CFG1, save
        // from CFG2.
        assertEquals(List.of("audit", "save", "submit"), ruleOps());
        // Disabling CFG1 drops only its own keys and leaves CFG2's save.
        assertTrue(op("disable", "msmod_reserve_service_cfg", 951L).isSuccess());
        assertEquals(List.of("save"), ruleOps());
        // Deleting the last enabled config leaves the rule set with no keys.
        assertTrue(op("delete", "msmod_reserve_service_cfg", 952L).isSuccess());
        assertEquals(List.of(), ruleOps());
    }

    @Test
    void deletingDisabledConfigKeepsOtherEnabledConfigHooks() {
        assertTrue(save("msmod_reserve_service_cfg", "{\"id\": 951, \"number\": \"CFG1\", \"group\": 901,"
            + " \"billobject\": \"sm_salorder\", \"billoperation\": \"audit\", \"enable\": \"1\"}").isSuccess());
        assertTrue(save("msmod_reserve_service_cfg", "{\"id\": 952, \"number\": \"CFG2\", \"group\": 901,"
            + " \"billobject\": \"sm_salorder\", \"billoperation\": \"save\", \"enable\": \"1\"}").isSuccess());
        assertTrue(op("disable", "msmod_reserve_service_cfg", 951L).isSuccess());
        // Deleting a config that is already disabled must not remove hooks that belong to CFG2,
        // which is still enabled.
        assertTrue(op("delete", "msmod_reserve_service_cfg", 951L).isSuccess());
        assertEquals(List.of("save"), ruleOps());
    }

    @Test
    void removeFreesLockedQuantity() {
        // reserveByBill reserves sales order 7 against balances 501 and 502, which come from the
        // shared data.
        DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "ReserveService", "reserveByBill",
            BusinessDataServiceHelper.loadSingle(7L, "sm_salorder"));
        // The record on balance 501 is picked, so the remove below frees only that balance.
        Object id = QueryServiceHelper.queryOne("msmod_reserve_record", "id",
            new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("bal_id", "=", 501L)}).get("id");
        assertTrue(op("remove", "msmod_reserve_record", id).isSuccess());
        // Only the 502 record is left (SO-1, 2 units), and the locked quantity on 501 drops to
        // zero.
        assertEquals(List.of("SO-1/502/2"), ReserveTestData.records());
        assertEquals(Map.of(501L, BigDecimal.ZERO, 502L, new BigDecimal("2")), ReserveTestData.lockedQty());
        // The remove also writes exactly one release record of type remove.
        assertEquals(1, QueryServiceHelper.query("msmod_release_record", "id",
            new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("release_type", "=", "remove")}).size());
    }

    @Test
    void validatorsStopWrongChanges() {
        // Disabling strategy 711 and deleting scheme 721 are both refused for the shared data.
        assertFalse(op("disable", "msmod_reserve_strategy", 711L).isSuccess());
        assertFalse(op("delete", "msmod_reserve_scheme", 721L).isSuccess());
        // Listing strategy 711 twice in one scheme is refused, while SC3 with a single row saves.
        assertFalse(save("msmod_reserve_scheme", "{\"number\": \"SC2\", \"status\": \"C\", \"require_bill\": \"sm_salorder\","
            + " \"autoreserve\": false, \"strategy_entry\": [{\"strategy\": 711, \"strategy_seq\": 1},"
            + " {\"strategy\": 711, \"strategy_seq\": 2}]}").isSuccess());
        assertTrue(save("msmod_reserve_scheme", "{\"number\": \"SC3\", \"status\": \"C\", \"require_bill\": \"sm_salorder\","
            + " \"autoreserve\": false, \"strategy_entry\": [{\"strategy\": 711, \"strategy_seq\": 1}]}").isSuccess());
        assertTrue(op("save", "msmod_reserve_strategy", 711L).isSuccess());
        assertTrue(op("save", "msmod_reserve_inv_rule", 701L).isSuccess());
        // total is a shared prefix; each save below appends its own dim value and closing brace.
        // staticfield names material and baseunit.
        String total = "{\"id\": 1406552222187325440, \"number\": \"TOTAL\", \"staticfield\": \"material,baseunit\", \"dim\": ";
        // A dim without the static fields is refused, while one that contains material, baseunit
        // and warehouse saves.
        assertFalse(save("msmod_total_reserveset", total + "\",warehouse,\"}").isSuccess());
        assertTrue(save("msmod_total_reserveset", total + "\"material,baseunit,warehouse\"}").isSuccess());
        // The SQL update marks the total setting as enabled, compatible with detail and
        // initialized. After it, rule 701 and strategy 711, which saved just before, are refused.
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("scm"),
            "update t_msmod_total_reserveset set fisenable = '1', fcompatibledetail = '1', fisinit = '1'");
        assertFalse(op("save", "msmod_reserve_inv_rule", 701L).isSuccess());
        assertFalse(op("save", "msmod_reserve_strategy", 711L).isSuccess());
    }

    @Test
    void negativeTipConfigRejectsDuplicates() {
        // NT1 already covers im_saloutbill on the realtime balance, and both bills have balance
        // update rules on it.
        ReserveTestData.load("""
            {"bos_entityobject": [{"id": "im_saloutbill", "number": "im_saloutbill", "name": "销售出库单"}],
             "bal_balanceupdaterule": [{"id": 1201, "balancetb": "im_inv_realbalance", "entitynumber": "im_saloutbill"},
               {"id": 1202, "balancetb": "im_inv_realbalance", "entitynumber": "sm_salorder"}],
             "im_negative_tip_cf": [{"id": 1301, "number": "NT1", "baltb": "im_inv_realbalance", "billscope": "im_saloutbill",
               "entryentity": [{"balfield": "material", "tipcol": true}]}]}
            """);
        String tip = "\"baltb\": \"im_inv_realbalance\", \"entryentity\": [{\"balfield\": \"material\", \"tipcol\": ";
        // NT1 repeats an existing number, and NT2, with no bill scope, is refused.
        assertFalse(save("im_negative_tip_cf", "{\"number\": \"NT1\", " + tip + "true}]}").isSuccess());
        assertFalse(save("im_negative_tip_cf", "{\"number\": \"NT2\", " + tip + "false}]}").isSuccess());
        // NT3's scope includes im_saloutbill, which NT1 already covers, so it is refused. NT4,
        // scoped only to sm_salorder, saves.
        assertFalse(save("im_negative_tip_cf", "{\"number\": \"NT3\", \"billscope\": \"im_saloutbill,sm_salorder\", "
            + tip + "true}]}").isSuccess());
        assertTrue(save("im_negative_tip_cf", "{\"number\": \"NT4\", \"billscope\": \"sm_salorder\", " + tip + "true}]}")
            .isSuccess());
    }

    @Test
    void reserveBillNeedsObjectAndRequestBillReserves() {
        // Submitting a reserve bill whose row has object type A but no object fails.
        OperationResult missing = OperationServiceHelper.executeOperate("submit", "msmod_reservebill", new DynamicObject[] {
            HostData.newObject("msmod_reservebill", JSON.parseObject("{\"billno\": \"RB-1\", \"org\": 100,"
                + " \"billentry\": [{\"baseunit\": 10, \"baseqty\": 1, \"reserveobjtype\": \"A\"}]}"))}, OperateOption.create());
        assertFalse(missing.isSuccess());
        // Request bill 30 needs 7 base units. donothing reserves it fully as 6 on balance 501 and
        // 1 on balance 502.
        assertTrue(save("msmod_std_request_bill", "{\"id\": 30, \"bill_id\": 30, \"bill_no\": \"REQ-1\", \"auto_reserve\": true,"
            + " \"bill_entry\": [{\"entry_id\": 301, \"material\": 1, \"base_unit\": 10, \"unit\": 10, \"base_qty\": 7, \"qty\": 7}]}").isSuccess());
        assertTrue(op("donothing", "msmod_std_request_bill", 30L).getMessage().contains("FullSuccess"));
        assertEquals(List.of("REQ-1/501/6", "REQ-1/502/1"), ReserveTestData.records());
    }
}
