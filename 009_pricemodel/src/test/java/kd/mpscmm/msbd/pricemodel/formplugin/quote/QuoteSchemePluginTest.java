/*
 * Checks the quote scheme form and its submit and unaudit validators through scenario steps. The
 * seed holds one price dimension on the material field, an audited scheme QS-0 and a strategy that
 * references it. The first test fills a new scheme on screen, picks a result field through the
 * child picker, auto-matches and submits. It then submits two malformed schemes directly and
 * unaudits QS-0. The second test checks that the source setting button opens a condition form and
 * keeps the condition it returns. Each test starts from a cleared and reseeded database.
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
 * 取价方案：按价格维度带出条件映射、选择来源字段并自动匹配取价字段后提交；类型不匹配的方案提交不通过；被策略引用的方案反审核给出警告。
 */
class QuoteSchemePluginTest {

    /**
     * Dimension D1 holds member DM1 on billentry.material, which is what selecting D1 brings into
     * the condition mapping rows; strategy 801 referencing QS-0 is what triggers the unaudit
     * warning.
     */
    static final String DATA = """
        {"context": {"userId": 1, "orgId": 100}, "data": {
          "bos_org": [{"id": 100, "number": "O1", "name": "org"}],
          "bos_entityobject": [{"id": "pm_purorderbill", "number": "pm_purorderbill", "name": "采购订单"},
            {"id": "msbd_pricetax_expenses", "number": "msbd_pricetax_expenses", "name": "价格税费"}],
          "msbd_pricedimmem": [{"id": 51, "number": "DM1", "name": "物料", "sign": "billentry.material", "signname": "物料明细.物料"}],
          "msbd_pricedimension": [{"id": 61, "number": "D1", "name": "按物料", "entryentity": [{"pricedimmem": {"number": "DM1"}}]}],
          "plat_quotescheme": [{"id": 701, "number": "QS-0", "name": "旧方案", "status": "C",
            "pricesourceentity": {"id": "pm_purorderbill"}, "quoteentity": {"id": "pm_purorderbill"},
            "entryentity": [{"sourcesign": "billentry.material", "quotesign": "billentry.material", "matchflag": "A"}],
            "entryresult": [{"sourcesignr": "billentry.price", "quotesignr": "billentry.price"}]}],
          "plat_quotestrategy": [{"id": 801, "number": "QST-0", "name": "策略", "status": "C",
            "entryentity": [{"quotescheme": {"number": "QS-0"}}]}]}}
        """;

    @BeforeEach
    void saveData() {
        Database.clear();
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
    }

    /**
     * Returns the raw step result; the tests cast it to a map or serialize it for comparison
     * depending on the kind of step.
     */
    static Object step(String json) throws Exception {
        return ScenarioRunner.step(JSON.parseObject(json, Feature.OrderedField));
    }

    @Test
    @SuppressWarnings("unchecked")
    void mapFieldsThenSubmitAndUnaudit() throws Exception {
        // The keys run in sequence: set header fields including dimension D1, add a result row,
        // select it, click its source field name, close the picker with billentry.price, run
        // automatch to fill the quote side, then submit.
        Map<String, Object> form = (Map<String, Object>) step("""
            {"form": "plat_quotescheme", "set": {"number": "QS-1", "name": "最近采购价", "pricesourceentity": "pm_purorderbill",
               "quoteentity": "pm_purorderbill", "pricedimension": {"number": "D1"}},
             "addrow": "entryresult", "rowclick": {"grid": "entryresult", "row": 0}, "click": "sourcesignnamer",
             "closeChild": "billentry.price", "item": "automatch", "op": "submit"}""");
        assertEquals(List.of("submit: success"), form.get("operations"));
        // The new scheme is submitted with status B. Its condition row came from D1, and automatch
        // set the quote-side result field to the picked source key together with its display name.
        assertEquals("[{\"status\":\"B\",\"entryentity.sourcesign\":\"billentry.material\",\"entryentity.quotesign\":\"billentry.material\","
            + "\"entryresult.quotesignr\":\"billentry.price\",\"entryresult.quotesignnamer\":\"物料明细.单价\"}]",
            JSON.toJSONString(step("{\"query\": \"plat_quotescheme\", \"fields\": \"status,entryentity.sourcesign,entryentity.quotesign,"
                + "entryresult.quotesignr,entryresult.quotesignnamer\", \"filter\": [[\"number\", \"=\", \"QS-1\"]]}")));

        // A material field as price source for the price result field fails the type check, so the
        // whole submit is rejected.
        Map<String, Object> wrong = (Map<String, Object>) step("""
            {"operate": "submit", "entity": "plat_quotescheme", "data": [{"number": "QS-2", "name": "错配",
              "pricesourceentity": {"id": "pm_purorderbill"}, "quoteentity": {"id": "pm_purorderbill"},
              "entryentity": [{"sourcesign": "billentry.material", "quotesign": "billentry.material", "matchflag": "A"}],
              "entryresult": [{"sourcesignr": "billentry.material", "quotesignr": "billentry.price"}]}]}""");
        assertEquals(false, wrong.get("success"));
        assertEquals(List.of("Error [QuoteSchemeSubmitValidator]: 取价结果映射分录存在“价格来源字段”和“取价单据字段”类型不匹配。"),
            wrong.get("messages"));
        // Compare type F on a material-to-material condition with no result rows yields three
        // errors in this order: missing result mapping, then the quote field rule and the source
        // field rule for that compare type.
        Map<String, Object> configured = (Map<String, Object>) step("""
            {"operate": "submit", "entity": "plat_quotescheme", "data": [{"number": "QS-3", "name": "选配",
              "pricesourceentity": {"id": "pm_purorderbill"}, "quoteentity": {"id": "pm_purorderbill"},
              "entryentity": [{"sourcesign": "billentry.material", "quotesign": "billentry.material", "matchflag": "F"}]}]}""");
        assertEquals(List.of("Error [QuoteSchemeExtSubmitValidator]: 请填写“取价结果映射分录”。",
            "Error [QuoteSchemeConfigureSubmitValidator]: 取价条件映射分录的比较符为“选配映射”时，取价单据字段请选择“配置号”字段。",
            "Error [QuoteSchemeConfigureSubmitValidator]: 取价条件映射分录的比较符包含“选配映射”时，价格来源字段请选择“特征定义”字段或字符型字段。"),
            configured.get("messages"));

        // Unauditing the referenced scheme gives only a warning, and the following query shows the
        // operation still went through, leaving status A.
        Map<String, Object> unaudit = (Map<String, Object>) step("{\"operate\": \"unaudit\", \"entity\": \"plat_quotescheme\", \"ids\": [701]}");
        assertEquals(List.of("Warning [QuoteSchemeUnAuditValidator]: 该取价方案已被“取价策略”引用，是否继续修改？"), unaudit.get("messages"));
        assertEquals("[{\"status\":\"A\"}]", JSON.toJSONString(step("{\"query\": \"plat_quotescheme\", \"fields\": \"status\","
            + " \"filter\": [[\"id\", \"=\", 701]]}")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void sourceSettingOpensConditionForm() throws Exception {
        // closeChild supplies the filter JSON the condition form would return; the assertions
        // check that botp_condition was shown and that the form values now contain the billstatus
        // condition.
        Map<String, Object> form = (Map<String, Object>) step("""
            {"form": "plat_quotescheme", "set": {"pricesourceentity": "pm_purorderbill"}, "click": "sourcesetting",
             "closeChild": "{\\"filterCondition\\":{\\"filterRow\\":[{\\"fieldName\\":\\"billstatus\\",\\"compareType\\":\\"=\\",\\"value\\":[{\\"value\\":\\"C\\"}]}]}}"}""");
        assertTrue(String.valueOf(form.get("shownForms")).contains("botp_condition"), String.valueOf(form));
        assertTrue(String.valueOf(form.get("values")).contains("billstatus"), String.valueOf(form.get("values")));
    }
}
