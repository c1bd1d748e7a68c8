/*
 * Builds the shared scenario for the reserve tests and reads results back from the database in
 * compact form. load clears the database and step state, parses the base JSON fresh on every call,
 * merges any extra entity rows into its data section and runs the whole scenario through
 * ScenarioRunner. save and step run the caller's JSON without the base data. records and lockedQty
 * query the reserve record and balance lock tables by fid and normalise BigDecimal scale. This
 * lets tests compare with literals such as "SO-1/501/6" and new BigDecimal("6").
 */
package kd.mpscmm.msbd.reserve;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Database;
import kd.bos.host.ScenarioRunner;
import kd.bos.host.ServiceSteps;

/**
 * 预留测试的公共数据：销售订单需求映射、即时库存供应映射、规则/策略/方案（同物料）、两行即时库存（6 + 4）、
 * 三张销售订单（SO-1 要 8、SO-2 要 5、SO-3 物料无库存）。各测试先清库再保存。
 */
public final class ReserveTestData {

    /**
     * context sets user 1 and org 100, and data maps entity numbers to row arrays. Tests refer to
     * these ids directly: balances 501 and 502, rule 701, strategy 711, scheme 721, and orders 7,
     * 8 and 9 with entries 71, 81 and 91. Mapping 802 fills the avb fields from formulas, for
     * example avbbaseqty = baseqty - lockbaseqty = 6 - 0 for row 501.
     */
    public static final String DATA = """
        {"context": {"userId": 1, "orgId": 100}, "data": {
          "bos_entityobject": [
            {"id": "sm_salorder", "number": "sm_salorder", "name": "销售订单"},
            {"id": "im_inv_realbalance", "number": "im_inv_realbalance", "name": "即时库存余额表", "modeltype": "BalanceModel"},
            {"id": "msmod_std_request_bill", "number": "msmod_std_request_bill", "name": "标准需求单"},
            {"id": "msmod_std_inv_field", "number": "msmod_std_inv_field", "name": "标准库存字段"}
          ],
          "bos_org": [
            {"id": 100, "number": "O1", "name": "总部"},
            {"id": 200, "number": "O2", "name": "分公司"}
          ],
          "bd_measureunits": [
            {"id": 10, "number": "PCS", "name": "个"}
          ],
          "bd_material": [
            {"id": 1, "number": "M1", "name": "Bolt"},
            {"id": 2, "number": "M2", "name": "Nut"}
          ],
          "bd_warehouse": [
            {"id": 31, "number": "W1", "name": "一号仓"},
            {"id": 32, "number": "W2", "name": "二号仓"}
          ],
          "im_inv_realbalance": [
            {"id": 501, "org": 100, "material": 1, "warehouse": 31, "baseunit": 10, "unit": 10, "baseqty": 6, "qty": 6, "qty2nd": 0, "lockbaseqty": 0, "lockqty": 0, "lockqty2nd": 0, "avbbaseqty": 6, "avbqty": 6, "avbqty2nd": 0},
            {"id": 502, "org": 100, "material": 1, "warehouse": 32, "baseunit": 10, "unit": 10, "baseqty": 4, "qty": 4, "qty2nd": 0, "lockbaseqty": 0, "lockqty": 0, "lockqty2nd": 0, "avbbaseqty": 4, "avbqty": 4, "avbqty2nd": 0}
          ],
          "sbs_billfieldmapping": [
            {"id": 801, "number": "SO-REQ", "name": "销售订单需求映射", "sourcebill": "sm_salorder", "targetobj": "msmod_std_request_bill", "isenable": true, "colsmap": [{"targetobjcol": "bill_no", "sourcebillcol": "billno"}, {"targetobjcol": "sale_org", "sourcebillcol": "org"}, {"targetobjcol": "invorg", "sourcebillcol": "org"}, {"targetobjcol": "bill_entry", "sourcebillcol": "billentry"}, {"targetobjcol": "bill_entry.entry_id", "sourcebillcol": "billentry.id"}, {"targetobjcol": "bill_entry.material", "sourcebillcol": "billentry.material"}, {"targetobjcol": "bill_entry.base_unit", "sourcebillcol": "billentry.baseunit"}, {"targetobjcol": "bill_entry.base_qty", "sourcebillcol": "billentry.baseqty"}, {"targetobjcol": "bill_entry.unit", "sourcebillcol": "billentry.unit"}, {"targetobjcol": "bill_entry.qty", "sourcebillcol": "billentry.qty"}]},
            {"id": 802, "number": "INV-STD", "name": "即时库存供应映射", "sourcebill": "im_inv_realbalance", "targetobj": "msmod_std_inv_field", "isenable": true, "colsmap": [{"targetobjcol": "org", "sourcebillcol": "org"}, {"targetobjcol": "materiel", "sourcebillcol": "material"}, {"targetobjcol": "warehouse", "sourcebillcol": "warehouse"}, {"targetobjcol": "baseunit", "sourcebillcol": "baseunit"}, {"targetobjcol": "baseqty", "sourcebillcol": "baseqty"}, {"targetobjcol": "reserve_base_qty", "sourcebillcol": "lockbaseqty"}, {"targetobjcol": "avbbaseqty", "sourcebillcol": "", "selectvalue": "1", "formula_tag": "{\\"expression\\": \\"baseqty-lockbaseqty\\"}"}, {"targetobjcol": "unit", "sourcebillcol": "unit"}, {"targetobjcol": "qty", "sourcebillcol": "qty"}, {"targetobjcol": "reserve_qty", "sourcebillcol": "lockqty"}, {"targetobjcol": "avbqty", "sourcebillcol": "", "selectvalue": "1", "formula_tag": "{\\"expression\\": \\"qty-lockqty\\"}"}, {"targetobjcol": "qty2nd", "sourcebillcol": "qty2nd"}, {"targetobjcol": "reserve_qty2nd", "sourcebillcol": "lockqty2nd"}, {"targetobjcol": "avbqty2nd", "sourcebillcol": "", "selectvalue": "1", "formula_tag": "{\\"expression\\": \\"qty2nd-lockqty2nd\\"}"}]}
          ],
          "msmod_reserve_inv_rule": [
            {"id": 701, "number": "R1", "name": "同物料同组织", "status": "A", "enable": "1", "supsrcobj": "im_inv_realbalance", "demandsrcobj": "sm_salorder", "rule_entry": [{"std_inv_col": "物料", "std_inv_col_no": "materiel", "compare_type": "=", "require_bill_col": "物料", "require_bill_col_no": "billentry.material"}]}
          ],
          "msmod_reserve_strategy": [
            {"id": 711, "number": "ST1", "name": "库存优先", "status": "A", "enable": "1", "require_bill": "sm_salorder", "rule_entry": [{"rule_seq": 1, "reserve_inv_rule": 701}]}
          ],
          "msmod_reserve_scheme": [
            {"id": 721, "number": "SC1", "name": "销售订单预留", "status": "A", "require_bill": "sm_salorder", "autoreserve": true, "result_handler": "1", "strategy_entry": [{"strategy": 711, "strategy_seq": 1}], "orgentry": [{"orgid": 100, "isincludesuborg": true}]}
          ],
          "sm_salorder": [
            {"id": 7, "billno": "SO-1", "org": 100, "billentry": [{"id": 71, "material": 1, "unit": 10, "baseunit": 10, "qty": 8, "baseqty": 8}]},
            {"id": 8, "billno": "SO-2", "org": 100, "billentry": [{"id": 81, "material": 1, "unit": 10, "baseunit": 10, "qty": 5, "baseqty": 5}]},
            {"id": 9, "billno": "SO-3", "org": 100, "billentry": [{"id": 91, "material": 2, "unit": 10, "baseunit": 10, "qty": 1, "baseqty": 1}]}
          ],
          "msmod_total_reserveset": [
            {"id": 1406552222187325440, "number": "TOTAL", "name": "总量预留设置", "isenable": false, "compatibledetail": false, "dim": ",material,baseunit,", "isinit": "0"}
          ]
        }}
        """;

    /** 标准需求单的映射、规则、策略与方案（结果处理方式 1）。 */
    public static final String STD_REQUEST = """
        {"sbs_billfieldmapping": [{"id": 803, "number": "STD-REQ", "sourcebill": "msmod_std_request_bill",
           "targetobj": "msmod_std_request_bill", "isenable": true, "colsmap": [
           {"targetobjcol": "bill_no", "sourcebillcol": "bill_no"}, {"targetobjcol": "bill_entry", "sourcebillcol": "bill_entry"},
           {"targetobjcol": "bill_entry.entry_id", "sourcebillcol": "bill_entry.entry_id"},
           {"targetobjcol": "bill_entry.material", "sourcebillcol": "bill_entry.material"},
           {"targetobjcol": "bill_entry.base_unit", "sourcebillcol": "bill_entry.base_unit"},
           {"targetobjcol": "bill_entry.base_qty", "sourcebillcol": "bill_entry.base_qty"},
           {"targetobjcol": "bill_entry.unit", "sourcebillcol": "bill_entry.unit"},
           {"targetobjcol": "bill_entry.qty", "sourcebillcol": "bill_entry.qty"}]}],
         "msmod_reserve_inv_rule": [{"id": 702, "number": "R2", "status": "A", "enable": "1", "supsrcobj": "im_inv_realbalance",
           "demandsrcobj": "msmod_std_request_bill", "rule_entry": [{"std_inv_col_no": "materiel", "compare_type": "=",
           "require_bill_col_no": "bill_entry.material"}]}],
         "msmod_reserve_strategy": [{"id": 713, "number": "ST3", "status": "A", "enable": "1",
           "require_bill": "msmod_std_request_bill", "rule_entry": [{"rule_seq": 1, "reserve_inv_rule": 702}]}],
         "msmod_reserve_scheme": [{"id": 722, "number": "SC4", "status": "A", "require_bill": "msmod_std_request_bill",
           "autoreserve": true, "result_handler": "1", "strategy_entry": [{"strategy": 713, "strategy_seq": 1}]}]}
        """;

    /** 标准需求单 REQ-1（物料 M1，需求 7）。 */
    public static final String STD_BILL = """
        {"msmod_std_request_bill": [{"id": 30, "bill_id": 30, "bill_no": "REQ-1", "auto_reserve": true, "bill_entry": [
           {"id": 301, "entry_id": 301, "material": 1, "base_unit": 10, "unit": 10, "base_qty": 7, "qty": 7}]}]}
        """;

    /**
     * Holds only static members, so no instance is made.
     */
    private ReserveTestData() {
    }

    /** 清库后保存公共数据（可追加其他实体的数据行）。 */
    public static void load(String... extraData) {
        // Clears all rows first, so each load starts from nothing and data from an earlier load
        // does not carry over.
        Database.clear();
        // Also resets ServiceSteps state, which save does not do.
        ServiceSteps.reset();
        // Parsed from the constant string on every call, so rows appended below never build up
        // across calls. OrderedField keeps entities and fields in the order written.
        com.alibaba.fastjson.JSONObject scenario = JSON.parseObject(DATA, Feature.OrderedField);
        com.alibaba.fastjson.JSONObject data = scenario.getJSONObject("data");
        // Each extra string is a bare entity map, without the context/data wrapper of DATA.
        for (String extra : extraData) {
            com.alibaba.fastjson.JSONObject more = JSON.parseObject(extra, Feature.OrderedField);
            for (String entity : more.keySet()) {
                // An entity already in the base data gets the extra rows after its own, so balance
                // 503 follows 501 and 502. A new entity is added after the base ones.
                if (data.containsKey(entity)) {
                    data.getJSONArray(entity).addAll(more.getJSONArray(entity));
                } else {
                    data.put(entity, more.getJSONArray(entity));
                }
            }
        }
        // The run must return 0; otherwise the test fails here, before any service call.
        assertEquals(0, ScenarioRunner.run(scenario));
    }

    /** 清库后保存一段只含数据的场景。 */
    public static void save(String scenario) {
        // Only clears rows: the caller's scenario runs as given, with no base data and no
        // ServiceSteps reset.
        Database.clear();
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(scenario, Feature.OrderedField)));
    }

    /** 运行场景的一步，返回其结果。 */
    public static Object step(String json) throws Exception {
        // Runs one step and returns its result; any exception reaches the caller.
        return ScenarioRunner.step(JSON.parseObject(json, Feature.OrderedField));
    }

    /** 即时库存各行的锁定基本数量，fid -> flockbaseqty。 */
    public static Map<Long, BigDecimal> lockedQty() {
        // LinkedHashMap keeps ascending fid order, though Map.equals in the tests ignores order.
        Map<Long, BigDecimal> out = new LinkedHashMap<>();
        // Reads the lock column from t_im_inv_realbalance_a, the same table some tests update with
        // raw SQL.
        for (Object[] row : Database.rows("select fid, flockbaseqty from t_im_inv_realbalance_a order by fid", new Object[0])) {
            // stripTrailingZeros makes a stored 6.0000000000 equal new BigDecimal("6") and a
            // stored zero equal BigDecimal.ZERO, since BigDecimal.equals also compares scale.
            out.put(((Number) row[0]).longValue(), ((BigDecimal) row[1]).stripTrailingZeros());
        }
        return out;
    }

    /** 预留记录各行，"单据编号/供应ID/基本数量"。 */
    public static List<String> records() {
        List<String> out = new java.util.ArrayList<>();
        // Ordered by fid, the order in which the tests list expected records.
        for (Object[] row : Database.rows("select f_bill_no, f_bal_id, f_base_qty from t_msmod_reserverecord order by fid",
            new Object[0])) {
            // toPlainString after stripTrailingZeros keeps whole numbers plain: 60.00 strips to
            // 6E+1 but prints as "60".
            out.add(row[0] + "/" + row[1] + "/" + ((BigDecimal) row[2]).stripTrailingZeros().toPlainString());
        }
        return out;
    }
}
