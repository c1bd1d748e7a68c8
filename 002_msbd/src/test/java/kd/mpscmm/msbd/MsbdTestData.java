/*
 * Merges per-test JSON into the shared BASE fixture and saves everything in one ScenarioRunner
 * scenario with user 1 and org 100. Tests then call step for single actions. load must come first
 * in each test, because it clears the database and resets service steps.
 */
package kd.mpscmm.msbd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Database;
import kd.bos.host.ScenarioRunner;
import kd.bos.host.ServiceSteps;

/**
 * 002/007 测试的公共数据：组织 O100、单位 PCS/BOX（M1 一箱 10 个）、物料 M1/M2（M2 一次性物料）及其采购信息、
 * 行类型 LT1（物料）/LT2（费用）、业务类型 210、四张单据的单据类型及其参数、币别与汇率表。
 * 各测试先清库，再按场景的 data 保存这些数据与自己的数据，步骤按场景的写法执行。
 */
public final class MsbdTestData {

    /**
     * The ids are cross-referenced. Material 1 uses base unit 11, and conversion 81 gives 10 of
     * unit 11 per unit 12 for material 1. Biz type 41 lists line types 31 (default) and 32. Params
     * 61 and 62 link bill types 51 and 52 to biz type 41. Accounting system 511 ties org 100 to
     * currency 1 and rate table 501.
     */
    public static final String BASE = """
        {"bos_assistantdata_detail": [
            {"id": 1194029484878120960, "number": "1001", "name": "物料"},
            {"id": 1194029878949760000, "number": "3001", "name": "费用项目"}],
          "bos_org": [{"id": 100, "number": "O100", "name": "总部"}],
          "bd_measureunits": [{"id": 11, "number": "PCS", "name": "个", "precision": 2},
            {"id": 12, "number": "BOX", "name": "箱", "precision": 2}],
          "bd_material": [
            {"id": 1, "number": "M1", "name": "Bolt", "baseunit": 11, "materialtype": "1",
             "serviceattribute": [{"number": "1001"}]},
            {"id": 2, "number": "M2", "name": "Nut", "baseunit": 11, "materialtype": "7", "isdisposable": true,
             "serviceattribute": [{"number": "3001"}]}],
          "bd_materialpurchaseinfo": [{"id": 1, "number": "M1", "name": "Bolt", "masterid": 1, "purchaseunit": 11},
            {"id": 2, "number": "M2", "name": "Nut", "masterid": 2}],
          "bd_measureunitconv": [{"id": 81, "number": "C1", "name": "BOX-PCS", "material": 1, "measureunitid": 12,
            "desmuid": 11, "numerator": 10, "denominator": 1}],
          "bd_linetype": [
            {"id": 31, "number": "LT1", "name": "物料类", "controlcriterion": "0", "serviceattribute": {"number": "1001"}},
            {"id": 32, "number": "LT2", "name": "费用类", "controlcriterion": "0", "serviceattribute": {"number": "3001"}}],
          "bd_biztype": [{"id": 41, "number": "210", "name": "物料类业务",
            "linetypeentry": [{"linetypeid": 31, "isdefault": true}, {"linetypeid": 32, "isdefault": false}]}],
          "bos_entityobject": [{"id": "sm_salorder", "number": "sm_salorder", "name": "销售订单"},
            {"id": "pm_purorderbill", "number": "pm_purorderbill", "name": "采购订单"},
            {"id": "conm_purcontract", "number": "conm_purcontract", "name": "采购合同"},
            {"id": "conm_salcontract", "number": "conm_salcontract", "name": "销售合同"}],
          "bos_billtype": [{"id": 51, "number": "SO01", "name": "标准销售订单", "billformid": "sm_salorder"},
            {"id": 52, "number": "PO01", "name": "标准采购订单", "billformid": "pm_purorderbill"},
            {"id": 53, "number": "PC01", "name": "采购合同", "billformid": "conm_purcontract"},
            {"id": 54, "number": "SC01", "name": "销售合同", "billformid": "conm_salcontract"}],
          "sm_billtypeparam": [{"id": 61, "billtype": 51, "entryentity": [{"biztypenumber": 41, "isdefault": true}]}],
          "pm_billtypeparameter": [{"id": 62, "billtype": 52, "entryentity": [{"biztypenumber": 41, "isdefault": true}]}],
          "bd_currency": [{"id": 1, "number": "CNY", "name": "人民币", "amtprecision": 2, "priceprecision": 4}],
          "bd_exratetable": [{"id": 501, "number": "ERT01", "name": "基准汇率表"}],
          "bd_accountingsys_base": [{"id": 511, "number": "AS1", "name": "主核算体系", "baseacctorg": 100,
            "basecurrrency": 1, "exratetable": 501}]}
        """;

    private MsbdTestData() {
    }

    /** 清库后保存公共数据与给出的数据（同一实体的行追加在后）。 */
    public static void load(String... extraData) {
        // Clearing the database and resetting service steps first makes each test independent of
        // what earlier tests saved.
        Database.clear();
        ServiceSteps.reset();
        // BASE is parsed fresh on every call, so appending rows never changes the constant.
        JSONObject data = JSON.parseObject(BASE, Feature.OrderedField);
        for (String extra : extraData) {
            JSONObject more = JSON.parseObject(extra, Feature.OrderedField);
            for (String entity : more.keySet()) {
                // For an entity already present, extra rows are appended after the existing ones.
                // For example, an extra bos_entityobject list follows the four base entities, and
                // a new entity is added whole.
                if (data.containsKey(entity)) {
                    data.getJSONArray(entity).addAll(more.getJSONArray(entity));
                } else {
                    data.put(entity, more.getJSONArray(entity));
                }
            }
        }
        JSONObject scenario = JSON.parseObject("{\"context\": {\"userId\": 1, \"orgId\": 100}}", Feature.OrderedField);
        scenario.put("data", data);
        // The scenario run must return 0, or the test fails before any steps run.
        assertEquals(0, ScenarioRunner.run(scenario));
        // Sets every material's master id to its own id after saving; the base rows themselves do
        // not set fmasterid.
        step("{\"sql\": \"update t_bd_material set fmasterid = fid\"}");
    }

    /** 按场景的写法执行一步，返回它打印的结果。 */
    public static Object step(String stepJson) {
        try {
            return ScenarioRunner.step(JSON.parseObject(stepJson, Feature.OrderedField));
        } catch (Exception e) {
            // Wraps the checked exception in IllegalStateException, so tests can call step without
            // declaring throws.
            throw new IllegalStateException(e);
        }
    }
}
