/*
 * Exercises the quote strategy form and its submit validators via scenario steps. QS-1 sources
 * prices from sales orders and maps two result fields. Choosing it on a strategy row brings in a
 * source precondition and a stop field, which the termination dialog can switch. QS-DIM sources
 * from purchase orders into the tax-expense entity and serves the new-mode case. For that case no
 * general mapping between purchase order and the price model is seeded.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Database;
import kd.bos.host.ScenarioRunner;

/**
 * 取价策略：选方案（价格来源销售订单）带出价格来源前置条件和取到价格终止字段，在终止设置对话框改选后保存、提交；漏填取到价格终止、新模式下未维护通用映射的策略提交不通过。
 */
class QuoteStrategyPluginTest {

    /**
     * QS-1's two result rows are the fields the termination dialog offers; the chosen priceandtax
     * row supplies both the key and the description stored back on the strategy row.
     */
    static final String DATA = """
        {"context": {"userId": 1, "orgId": 100}, "data": {
          "bos_org": [{"id": 100, "number": "O1", "name": "org"}],
          "bos_entityobject": [{"id": "pm_purorderbill", "number": "pm_purorderbill", "name": "采购订单"},
            {"id": "sm_salorder", "number": "sm_salorder", "name": "销售订单"},
            {"id": "msbd_pricetax_expenses", "number": "msbd_pricetax_expenses", "name": "价格税费"}],
          "plat_quotescheme": [{"id": 701, "number": "QS-1", "name": "最近销售价", "status": "C",
            "pricesourceentity": {"id": "sm_salorder"}, "quoteentity": {"id": "sm_salorder"},
            "entryentity": [{"sourcesign": "billentry.material", "quotesign": "billentry.material", "matchflag": "A"}],
            "entryresult": [{"sourcesignr": "billentry.price", "sourcesignnamer": "物料明细.单价",
                "quotesignr": "billentry.price", "quotesignnamer": "物料明细.单价"},
              {"sourcesignr": "billentry.priceandtax", "sourcesignnamer": "物料明细.含税单价",
                "quotesignr": "billentry.priceandtax", "quotesignnamer": "物料明细.含税单价"}]},
            {"id": 705, "number": "QS-DIM", "name": "维度方案", "status": "C",
              "pricesourceentity": {"id": "pm_purorderbill"}, "quoteentity": {"id": "msbd_pricetax_expenses"},
              "entryentity": [{"sourcesign": "material", "quotesign": "material", "matchflag": "A"}],
              "entryresult": [{"sourcesignr": "price", "quotesignr": "price"}]}]}}
        """;

    @BeforeEach
    void saveData() {
        Database.clear();
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
    }

    static Object step(String json) throws Exception {
        return ScenarioRunner.step(JSON.parseObject(json, Feature.OrderedField));
    }

    @Test
    @SuppressWarnings("unchecked")
    void pickSchemeAndStopFieldThenSubmit() throws Exception {
        // Adds a scheme row, sets QS-1 on row 0, opens the termination dialog for that row,
        // selects priceandtax, confirms, and then saves and submits.
        Map<String, Object> form = (Map<String, Object>) step("""
            {"form": "plat_quotestrategy", "addrow": "entryentity",
             "set": {"number": "QST-1", "name": "销售取价", "createorg": {"number": "O1"}, "quotescheme@0": {"number": "QS-1"}},
             "rowclick": {"grid": "entryentity", "row": 0}, "click": "terminationsigndesc",
             "child": {"set": {"priceresultfieldlist": "billentry.priceandtax"}, "click": "btnok"}, "op": ["save", "submit"]}""");
        assertEquals(List.of("save: success", "submit: success"), form.get("operations"));
        Map<String, Object> dialog = ((List<Map<String, Object>>) form.get("children")).get(0);
        // The dialog returns the field key and its display name as a pair, and both end up on the
        // strategy row.
        assertEquals(Map.of("terminationsign", "billentry.priceandtax", "terminationsigndesc", "物料明细.含税单价"), dialog.get("returnData"));
        // The stored precondition text, bill status equals audited, is not in the seed data; it is
        // filled in when the scheme is chosen on the row.
        assertEquals("[{\"status\":\"B\",\"entryentity.terminationsign\":\"billentry.priceandtax\","
            + "\"entryentity.pricesourceprecondesc\":\"单据状态 等于 已审核\"}]",
            JSON.toJSONString(step("{\"query\": \"plat_quotestrategy\", \"fields\": \"status,entryentity.terminationsign,"
                + "entryentity.pricesourceprecondesc\"}")));

        // A direct submit whose only row lacks terminationsign fails on row 1 with the stop-field
        // message.
        Map<String, Object> noStop = (Map<String, Object>) step("""
            {"operate": "submit", "entity": "plat_quotestrategy", "data": [{"number": "QST-2", "name": "漏填终止",
              "createorg": {"number": "O1"}, "entryentity": [{"quotescheme": {"number": "QS-1"}}]}]}""");
        assertEquals(List.of("Error [QuoteStrategySubmitValidator]: 请录入“方案排序“分录”第1行：“取到价格终止“。"), noStop.get("messages"));
        // In new mode with a purchase order condition, the submit fails on the mapping validator
        // alone; the row has its stop field, but no general mapping from purchase order to the
        // price model is seeded.
        Map<String, Object> noMapping = (Map<String, Object>) step("""
            {"operate": "submit", "entity": "plat_quotestrategy", "data": [{"number": "QST-N", "name": "新模式", "createorg": {"number": "O1"},
              "isnewmode": true, "conditionentryentity": [{"quotebill": {"id": "pm_purorderbill"}}],
              "entryentity": [{"quotescheme": {"number": "QS-DIM"}, "terminationsign": "price", "terminationsigndesc": "单价"}]}]}""");
        assertEquals(List.of("Error [QuoteStrategyMappingSubmitValidator]: 未维护采购订单与价格模型的通用映射配置。"), noMapping.get("messages"));
    }
}
