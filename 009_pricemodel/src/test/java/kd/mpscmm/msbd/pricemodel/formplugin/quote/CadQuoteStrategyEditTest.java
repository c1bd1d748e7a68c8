/*
 * Seeds two audited quote schemes and two strategies, one pair for purchase use and one for cost
 * use, then drives the cost list and strategy edit forms through the scenario runner. It checks
 * that each list shows only cost-use records, and that the pricing-bill picker on the strategy
 * form is limited to cost price bills. The picker also needs a creation organization before it
 * opens. Each test clears and reseeds the database first. step sends one JSON command and returns
 * the resulting description as a map.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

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
 * 成本要素定价：方案、策略列表只列成本用途；策略编辑的定价单据 F7 只给成本价格单据，未选创建组织时提示。
 */
class CadQuoteStrategyEditTest {

    /**
     * Scheme 702 has use cost and strategy 802 references it by number QS-COST; 701 and 801 are
     * the purchase-side pair that the cost lists must leave out.
     */
    static final String DATA = """
        {"context": {"userId": 1, "orgId": 100}, "data": {
          "bos_org": [{"id": 100, "number": "O1", "name": "org"}],
          "bos_entityobject": [{"id": "pm_purorderbill", "number": "pm_purorderbill"}, {"id": "cad_purprices", "number": "cad_purprices"}],
          "plat_quotescheme": [{"id": 701, "number": "QS-PUR", "status": "C", "use": "pur", "quoteentity": {"id": "pm_purorderbill"}},
            {"id": 702, "number": "QS-COST", "status": "C", "use": "cost", "quoteentity": {"id": "cad_purprices"}}],
          "plat_quotestrategy": [{"id": 801, "number": "QST-PUR", "status": "C", "entryentity": [{"quotescheme": {"number": "QS-PUR"}}]},
            {"id": 802, "number": "QST-COST", "status": "C", "entryentity": [{"quotescheme": {"number": "QS-COST"}}]}]}}
        """;

    @BeforeEach
    void saveData() {
        Database.clear();
        // Feature.OrderedField keeps the JSON keys in the order written, so the runner sees
        // schemes before the strategies that name them; any non-zero return fails the setup.
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> step(String json) throws Exception {
        // The cast is unchecked: every command used here is expected to yield a map describing the
        // list, form or message state after the step.
        return (Map<String, Object>) ScenarioRunner.step(JSON.parseObject(json, Feature.OrderedField));
    }

    @Test
    @SuppressWarnings("unchecked")
    void costListsAndBillPicker() throws Exception {
        // The cost scheme list must contain only 702, and the cost strategy list below only 802;
        // ids come back as Long, hence the L suffix.
        List<Map<String, Object>> schemes = (List<Map<String, Object>>) step("{\"list\": \"cad_quotescheme\"}").get("rows");
        assertEquals(List.of(702L), schemes.stream().map(r -> r.get("id")).toList());
        List<Map<String, Object>> strategies = (List<Map<String, Object>>) step("{\"list\": \"cad_quotestrategy\"}").get("rows");
        assertEquals(List.of(802L), strategies.stream().map(r -> r.get("id")).toList());

        // A new condition row with no creation organization set must produce this tip instead of
        // opening the picker.
        Map<String, Object> noOrg = step("{\"form\": \"cad_quotestrategy\", \"addrow\": \"conditionentryentity\", \"f7\": \"quotebill\"}");
        assertEquals(List.of("tip: 请先选择创建组织。"), noOrg.get("messages"));
        // With O1 set as creation organization first, the picker opens; the check reads the
        // rendered filter text, so rewording that filter or changing the four cost bill entity
        // keys breaks it.
        Map<String, Object> f7 = step("{\"form\": \"cad_quotestrategy\", \"addrow\": \"conditionentryentity\","
            + " \"set\": {\"createorg\": {\"number\": \"O1\"}}, \"f7\": \"quotebill\"}");
        String shown = String.valueOf(((List<Object>) f7.get("shownForms")).get(0));
        assertTrue(shown.contains("id in ('cad_purprices','cad_outsourceprice','cad_resourcerate','cad_resourceout')"), shown);
    }
}
