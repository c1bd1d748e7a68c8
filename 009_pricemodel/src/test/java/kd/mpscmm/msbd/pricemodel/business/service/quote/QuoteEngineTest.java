/*
 * Drives the quote service end to end through DispatchServiceHelper, using seeded schemes,
 * strategies and source bills. Rows are built by row with a fixed header id 13. quote flattens the
 * per-organisation result into a sorted map with BigDecimal prices as plain strings, so a whole
 * result can be compared as one toString. The shared quote log is read back by query after the
 * purchase case.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Database;
import kd.bos.host.ScenarioRunner;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 取价引擎（经取价服务）：第一个方案遇到多个价格的行交给第二个方案按日期取最近价，无价行不取价并记入取价日志，结果带覆盖规则；
 * 销售订单经默认扩展 QuoteDefaultExt 只为标准商品和按子项定价的套件子项取价；未维护取价策略的组织不用其他组织的策略。
 */
class QuoteEngineTest {

    /**
     * Scheme template whose %1$s serves as both the quote entity and the price-source entity; it
     * matches rows on billentry.material and returns billentry.price.
     */
    private static final String SCHEME = "\"status\": \"C\", \"quoteentity\": {\"id\": \"%1$s\"}, \"pricesourceentity\": {\"id\": \"%1$s\"},"
        + " \"entryentity\": [{\"quotesign\": \"billentry.material\", \"sourcesign\": \"billentry.material\", \"matchflag\": \"A\"}],"
        + " \"entryresult\": [{\"quotesignr\": \"billentry.price\", \"quotesignnamer\": \"单价\", \"sourcesignr\": \"billentry.price\"}]";
    /**
     * Terminates on billentry.price and pre-filters price sources to bills whose billstatus is C;
     * the escaped quotes make the filter a JSON string nested inside the JSON.
     */
    private static final String STOP = "\"terminationsign\": \"billentry.price\", \"terminationsigndesc\": \"单价\","
        + " \"pricesourceprecon_tag\": \"{\\\"filterCondition\\\":{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"billstatus\\\","
        + "\\\"compareType\\\":\\\"=\\\",\\\"value\\\":[{\\\"value\\\":\\\"C\\\"}]}]}}\"";
    /**
     * M1 has two audited purchase prices, 10 on PO-H1 and 12 on the later PO-H2; M2 has one price,
     * 5; M3 has none. This gives one case each for QS-ANY, QS-LAST and the no-price path. Strategy
     * 801 covers purchase orders of O1 with cover rule A and logging on, and 811 covers sales
     * orders with rule B.
     */
    private static final String DATA = "{\"context\": {\"userId\": 1, \"orgId\": 100}, \"data\": {"
        + "\"bos_org\": [{\"id\": 100, \"number\": \"O1\", \"name\": \"org\"}],"
        + "\"bd_material\": [{\"id\": 1, \"number\": \"M1\"}, {\"id\": 2, \"number\": \"M2\"}, {\"id\": 3, \"number\": \"M3\"}],"
        + "\"bos_entityobject\": [{\"id\": \"pm_purorderbill\", \"number\": \"pm_purorderbill\"}, {\"id\": \"sm_salorder\", \"number\": \"sm_salorder\"}],"
        + "\"plat_quotescheme\": [{\"id\": 701, \"number\": \"QS-ANY\", \"name\": \"唯一成交价\", " + String.format(SCHEME, "pm_purorderbill") + "},"
        + " {\"id\": 702, \"number\": \"QS-LAST\", \"name\": \"最近成交价\", " + String.format(SCHEME, "pm_purorderbill")
        + ", \"pricesortentity\": [{\"sortsign\": \"biztime\", \"order\": \"B\"}]},"
        + " {\"id\": 711, \"number\": \"QS-SAL\", \"name\": \"销售价\", " + String.format(SCHEME, "sm_salorder") + "}],"
        + "\"plat_quotestrategy\": [{\"id\": 801, \"number\": \"QST-1\", \"name\": \"采购取价\", \"status\": \"C\", \"createorg\": {\"number\": \"O1\"},"
        + "  \"pricecoverrule\": \"A\", \"isopenlog\": true, \"conditionentryentity\": [{\"quotebill\": {\"id\": \"pm_purorderbill\"}}],"
        + "  \"entryentity\": [{\"quotescheme\": {\"number\": \"QS-ANY\"}, " + STOP + "}, {\"quotescheme\": {\"number\": \"QS-LAST\"}, " + STOP + "}]},"
        + " {\"id\": 811, \"number\": \"QST-S\", \"name\": \"销售取价\", \"status\": \"C\", \"createorg\": {\"number\": \"O1\"}, \"pricecoverrule\": \"B\","
        + "  \"conditionentryentity\": [{\"quotebill\": {\"id\": \"sm_salorder\"}}], \"entryentity\": [{\"quotescheme\": {\"number\": \"QS-SAL\"}, " + STOP + "}]}],"
        + "\"pm_purorderbill\": [{\"id\": 11, \"billno\": \"PO-H1\", \"billstatus\": \"C\", \"biztime\": \"2026-11-01\","
        + "   \"billentry\": [{\"id\": 111, \"material\": {\"number\": \"M1\"}, \"price\": 10}]},"
        + "  {\"id\": 12, \"billno\": \"PO-H2\", \"billstatus\": \"C\", \"biztime\": \"2026-11-20\","
        + "   \"billentry\": [{\"id\": 121, \"material\": {\"number\": \"M1\"}, \"price\": 12}, {\"id\": 122, \"material\": {\"number\": \"M2\"}, \"price\": 5}]}],"
        + "\"sm_salorder\": [{\"id\": 21, \"billno\": \"SO-H1\", \"billstatus\": \"C\","
        + "   \"billentry\": [{\"id\": 211, \"material\": {\"number\": \"M1\"}, \"price\": 30}, {\"id\": 212, \"material\": {\"number\": \"M2\"}, \"price\": 8}]}]}}";

    @BeforeEach
    void saveData() {
        Database.clear();
        // The seed must load with return code 0; OrderedField keeps JSON key order while parsing.
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
    }

    /**
     * Builds one quote row under header 13. more is read as key-value pairs, so it needs an even
     * length or more[i + 1] throws.
     */
    private static Map<String, Object> row(long entryId, int seq, long material, String... more) {
        Map<String, Object> row = new HashMap<>();
        row.put("id", 13L);
        row.put("billentry.id", entryId);
        row.put("billentry.seq", seq);
        row.put("billentry.material", material);
        for (int i = 0; i < more.length; i += 2) {
            row.put(more[i], more[i + 1]);
        }
        return row;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> quote(long org, String entity, List<Map<String, Object>> rows) {
        // Sends all rows under one organisation key with auto=1 and reads back that organisation's
        // map. The keys seen below join header id, entry id and seq with $$ before the field name.
        Map<Long, Map<String, Object>> r = (Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService("mpscmm", "msbd",
            "QuoteService", "quoteByMapIgnoreExpWithParam", Map.of(org, rows), entity, new HashMap<>(Map.of("auto", "1")));
        // TreeMap sorts the keys so toString is stable, and stripTrailingZeros turns a price such
        // as 12.00 into "12".
        Map<String, Object> prices = new TreeMap<>();
        r.get(org).forEach((k, v) -> prices.put(k, v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v));
        return prices;
    }

    @Test
    void schemesInTurnThenLogAndDefaultExtension() throws Exception {
        // Entries 131, 132 and 133 carry materials M1, M2 and M3.
        List<Map<String, Object>> rows = new ArrayList<>(List.of(row(131, 1, 1), row(132, 2, 2), row(133, 3, 3)));
        // 131 gets 12 because QS-LAST's biztime sort picks PO-H2 over PO-H1's 10. 132 gets the
        // single M2 price of 5. 133 gets no keys at all. iscover=A is strategy 801's cover rule.
        assertEquals("{13$$131$$1$$iscover=A, 13$$131$$1$$price=12, 13$$132$$2$$iscover=A, 13$$132$$2$$price=5, success=true}",
            quote(100L, "pm_purorderbill", rows).toString());
        // There is one log row per entry: 131 and 132 both cite PO-H2 as the source bill, while
        // 133 records the no-match text with no source number.
        assertEquals("[{\"quotebillentryid\":131,\"quotesrcno\":\"PO-H2\",\"logresult\":\"单价:12\"},"
            + "{\"quotebillentryid\":132,\"quotesrcno\":\"PO-H2\",\"logresult\":\"单价:5\"},"
            + "{\"quotebillentryid\":133,\"logresult\":\"未找到匹配的价格。\"}]",
            JSON.toJSONString(ScenarioRunner.step(JSON.parseObject("{\"query\": \"plat_quotelog\","
                + " \"fields\": \"quotebillentryid,quotesrcno,logresult\", \"order\": \"quotebillentryid\"}"))));

        // Sales row 231 is a standard product of M1, and 232 is a kit child with pricemodel A.
        List<Map<String, Object>> kit = new ArrayList<>(List.of(row(231, 1, 1, "billentry.producttype", "standard"),
            row(232, 2, 2, "billentry.producttype", "kitchild", "billentry.pricemodel", "A")));
        // Only 231 is priced, at 30 with rule B. 232 gets nothing even though SO-H1 has an M2
        // price of 8, so the exclusion comes from its product type and pricing model, not from
        // missing source data.
        assertEquals("{13$$231$$1$$iscover=B, 13$$231$$1$$price=30, success=true}", quote(100L, "sm_salorder", kit).toString());
        // Both strategies are created by O1, so organisation 200 finds none and the whole call
        // fails with success=false and a message instead of per-row keys.
        assertEquals("{msg=取价组织未维护取价策略。, success=false}", quote(200L, "pm_purorderbill", rows).toString());
    }
}
