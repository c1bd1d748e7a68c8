/*
 * Drives the sm_salorder form through form steps. Each step opens a bill by pk, adds entry rows,
 * sets field values and then polls the autoquotebar progress bar, after which the form's current
 * values are read back. The fixture ties a quote factor, a scheme and a strategy to org 100. The
 * scheme matches on billentry.material, copies priceandtax from the newest source bill by biztime,
 * and the strategy only accepts source bills whose billstatus is C.
 */
package kd.mpscmm.msbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msbd.MsbdTestData;

/**
 * 销售订单表单上的自动取价（销售应用交进来的示例子类 SalOrderAutoQuoteExamplePlugin）：改物料后异步取价，
 * 进度条轮询时把最近一张已审核销售订单的含税单价写回分录；没有销售组织的单据不取价。
 */
class AbstractAutoQuotePluginTest {

    /**
     * SO-0 (id 5) is the audited price source with M1 at 60 and M2 at 4. SO-F1 (id 31) has org
     * 100; SO-F2 (id 32) has no org.
     */
    private static final String DATA = "{"
        + "\"plat_quotefactor\": [{\"id\": 601, \"number\": \"QF1\", \"name\": \"销售订单取价因素\", \"status\": \"C\", \"enable\": \"1\","
        + "  \"quotebill\": \"sm_salorder\", \"entryentity\": [{\"quotefactorname\": \"物料\", \"quotefactornumber\": \"material\"}]}],"
        + "\"plat_quotescheme\": [{\"id\": 701, \"number\": \"QS-1\", \"name\": \"最近销售价\", \"status\": \"C\", \"enable\": \"1\","
        + "  \"org\": 100, \"quoteentity\": \"sm_salorder\", \"pricesourceentity\": \"sm_salorder\","
        + "  \"entryentity\": [{\"quotesign\": \"billentry.material\", \"sourcesign\": \"billentry.material\", \"matchflag\": \"A\"}],"
        + "  \"entryresult\": [{\"quotesignr\": \"billentry.priceandtax\", \"sourcesignr\": \"billentry.priceandtax\","
        + "  \"schemegroupprice\": true}], \"pricesortentity\": [{\"sortsign\": \"biztime\", \"order\": \"B\"}]}],"
        + "\"plat_quotestrategy\": [{\"id\": 801, \"number\": \"QST-1\", \"name\": \"销售取价策略\", \"status\": \"C\", \"enable\": \"1\","
        + "  \"createorg\": 100, \"pricecoverrule\": \"B\", \"conditionentryentity\": [{\"quotebill\": \"sm_salorder\"}],"
        + "  \"entryentity\": [{\"quotescheme\": 701, \"terminationsign\": \"billentry.priceandtax\", \"pricesourceprecon_tag\":"
        + "  \"{\\\"filterCondition\\\": {\\\"filterRow\\\": [{\\\"fieldName\\\": \\\"billstatus\\\", \\\"compareType\\\": \\\"=\\\","
        + "  \\\"value\\\": [{\\\"value\\\": \\\"C\\\"}]}]}}\"}]}],"
        + "\"sm_salorder\": [{\"id\": 5, \"billno\": \"SO-0\", \"billstatus\": \"C\", \"org\": 100, \"biztime\": \"2026-01-05\","
        + "  \"billentry\": [{\"material\": 1, \"qty\": 1, \"priceandtax\": 60}, {\"material\": 2, \"qty\": 1, \"priceandtax\": 4}]},"
        + "  {\"id\": 31, \"billno\": \"SO-F1\", \"org\": 100, \"billtype\": 51}, {\"id\": 32, \"billno\": \"SO-F2\", \"billtype\": 51}]}";

    @SuppressWarnings("unchecked")
    private static List<String> editAndPoll(long pk) {
        // A "#2" suffix repeats the same step key, so two rows are added. "field@n" addresses
        // entry row n, and the poll runs after the values are set.
        Map<String, Object> form = (Map<String, Object>) MsbdTestData.step("{\"form\": \"sm_salorder\", \"pk\": " + pk
            + ", \"addrow\": \"billentry\", \"addrow#2\": \"billentry\", \"set\": {\"material@0\": 1, \"qty@0\": 2,"
            + " \"material@1\": 2, \"qty@1\": 3}, \"progress\": \"autoquotebar\"}");
        List<String> rows = new ArrayList<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) ((Map<String, Object>) form.get("values")).get("billentry")) {
            // Each row is rendered as "material @price"; a price of null means no quote was
            // written back.
            rows.add(row.get("material") + " @" + row.get("priceandtax"));
        }
        return rows;
    }

    @Test
    void materialChangeFetchesPriceOnTheForm() {
        MsbdTestData.load(DATA);
        // Auto quote is switched on for org 100 only, which is the org SO-F1 carries.
        SystemParamServiceHelper.setAppParameter("/JJVQ13HQZAJ", 100, "isautoquote", true);
        // SO-F1 gets the audited SO-0 prices for both materials.
        assertEquals(List.of("M1 @60", "M2 @4"), editAndPoll(31));
        // SO-F2 has no org, so both rows stay unpriced.
        assertEquals(List.of("M1 @null", "M2 @null"), editAndPoll(32));
    }

    @SuppressWarnings("unchecked")
    @Test
    void orgChangeFetchesThePriceOfTheNewOrg() {
        // 先按 O100 取价后把组织改成 O200：按 O200 的取价策略重新取价（取价键只缓存了 O100 时，M2 行留着 M1 的 60）
        MsbdTestData.load(DATA, "{\"bos_org\": [{\"id\": 200, \"number\": \"O200\", \"name\": \"分公司\"}],"
            + "\"plat_quotescheme\": [{\"id\": 702, \"number\": \"QS-2\", \"name\": \"分公司最近销售价\", \"status\": \"C\", \"enable\": \"1\","
            + "  \"org\": 200, \"quoteentity\": \"sm_salorder\", \"pricesourceentity\": \"sm_salorder\","
            + "  \"entryentity\": [{\"quotesign\": \"billentry.material\", \"sourcesign\": \"billentry.material\", \"matchflag\": \"A\"}],"
            + "  \"entryresult\": [{\"quotesignr\": \"billentry.priceandtax\", \"sourcesignr\": \"billentry.priceandtax\","
            + "  \"schemegroupprice\": true}], \"pricesortentity\": [{\"sortsign\": \"biztime\", \"order\": \"B\"}]}],"
            + "\"plat_quotestrategy\": [{\"id\": 802, \"number\": \"QST-2\", \"name\": \"分公司取价策略\", \"status\": \"C\", \"enable\": \"1\","
            + "  \"createorg\": 200, \"pricecoverrule\": \"B\", \"conditionentryentity\": [{\"quotebill\": \"sm_salorder\"}],"
            + "  \"entryentity\": [{\"quotescheme\": 702, \"terminationsign\": \"billentry.priceandtax\"}]}]}");
        SystemParamServiceHelper.setAppParameter("/JJVQ13HQZAJ", 100, "isautoquote", true);
        SystemParamServiceHelper.setAppParameter("/JJVQ13HQZAJ", 200, "isautoquote", true);
        // After the first poll prices M1 under O100, set#2 switches the org to 200 and the row's
        // material to M2 in one step, and progress#2 polls again.
        Map<String, Object> form = (Map<String, Object>) MsbdTestData.step("{\"form\": \"sm_salorder\", \"pk\": 31,"
            + " \"addrow\": \"billentry\", \"set\": {\"material@0\": 1, \"qty@0\": 1}, \"progress\": \"autoquotebar\","
            + " \"set#2\": {\"org\": 200, \"material@0\": 2}, \"progress#2\": \"autoquotebar\"}");
        Map<String, Object> row = ((List<Map<String, Object>>) ((Map<String, Object>) form.get("values")).get("billentry")).get(0);
        // The row must show M2's price of 4 after the org change.
        assertEquals("M2 @4", row.get("material") + " @" + row.get("priceandtax"));
    }
}
