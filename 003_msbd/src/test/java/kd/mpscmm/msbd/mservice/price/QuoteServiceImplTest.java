/*
 * Exercises two quote service methods by name through DispatchServiceHelper, both keyed by
 * organization id 100. queryMapKeyIgnoreExp reports which row fields the org's quote strategy
 * needs. quoteByMapIgnoreExpWithParam prices rows built from those fields. Strategy QST-1 of org
 * O1 applies scheme QS-1 to pm_purorderbill: it matches history rows on billentry.material,
 * filters them by billstatus C and orders them by biztime. Results come back per org as maps with
 * a success flag, and prices are keyed by bill id, entry id, sequence and field.
 */
package kd.mpscmm.msbd.mservice.price;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Database;
import kd.bos.host.ScenarioRunner;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 取价服务：取价组织的取价策略按“最近成交价”方案为采购订单分录取价（FetchPriceHelper 调用的两个方法）。
 */
class QuoteServiceImplTest {

    /**
     * History from PO-H1 and PO-H2 supplies M1 at 10 and 12 and M2 at 5, and nothing supplies M3.
     * PO-N's own rows carry no price and fail the billstatus filter. The strategy entry's filter
     * string is escaped twice: once for Java and once for the JSON string value.
     */
    private static final String DATA = "{\"context\": {\"userId\": 1, \"orgId\": 100}, \"data\": {"
        + "\"bos_org\": [{\"id\": 100, \"number\": \"O1\", \"name\": \"org\"}],"
        + "\"bd_material\": [{\"id\": 1, \"number\": \"M1\", \"name\": \"Bolt\"}, {\"id\": 2, \"number\": \"M2\", \"name\": \"Nut\"},"
        + "  {\"id\": 3, \"number\": \"M3\", \"name\": \"Washer\"}],"
        + "\"bos_entityobject\": [{\"id\": \"pm_purorderbill\", \"number\": \"pm_purorderbill\", \"name\": \"PO\"}],"
        + "\"plat_quotescheme\": [{\"id\": 701, \"number\": \"QS-1\", \"name\": \"last deal\", \"status\": \"C\", \"enable\": \"1\","
        + "  \"org\": {\"number\": \"O1\"}, \"quoteentity\": {\"id\": \"pm_purorderbill\"}, \"pricesourceentity\": {\"id\": \"pm_purorderbill\"},"
        + "  \"entryentity\": [{\"quotesign\": \"billentry.material\", \"quotesignname\": \"material\","
        + "    \"sourcesign\": \"billentry.material\", \"sourcesignname\": \"material\", \"matchflag\": \"A\"}],"
        + "  \"entryresult\": [{\"quotesignr\": \"billentry.price\", \"quotesignnamer\": \"price\","
        + "    \"sourcesignr\": \"billentry.price\", \"sourcesignnamer\": \"price\"}],"
        + "  \"pricesortentity\": [{\"sortsign\": \"biztime\", \"sortsignname\": \"date\", \"order\": \"B\"}]}],"
        + "\"plat_quotestrategy\": [{\"id\": 801, \"number\": \"QST-1\", \"name\": \"strategy\", \"status\": \"C\", \"enable\": \"1\","
        + "  \"createorg\": {\"number\": \"O1\"}, \"pricecoverrule\": \"B\","
        + "  \"conditionentryentity\": [{\"quotebill\": {\"id\": \"pm_purorderbill\"}}],"
        + "  \"entryentity\": [{\"quotescheme\": {\"number\": \"QS-1\"}, \"terminationsign\": \"billentry.price\","
        + "    \"pricesourceprecon_tag\": \"{\\\"filterCondition\\\":{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"billstatus\\\",\\\"compareType\\\":\\\"=\\\","
        + "\\\"value\\\":[{\\\"value\\\":\\\"C\\\"}]}]}}\"}]}],"
        + "\"pm_purorderbill\": ["
        + "  {\"id\": 11, \"billno\": \"PO-H1\", \"billstatus\": \"C\", \"org\": {\"number\": \"O1\"}, \"biztime\": \"2026-11-01\","
        + "   \"billentry\": [{\"id\": 111, \"material\": {\"number\": \"M1\"}, \"qty\": 1, \"price\": 10}]},"
        + "  {\"id\": 12, \"billno\": \"PO-H2\", \"billstatus\": \"C\", \"org\": {\"number\": \"O1\"}, \"biztime\": \"2026-11-20\","
        + "   \"billentry\": [{\"id\": 121, \"material\": {\"number\": \"M1\"}, \"qty\": 1, \"price\": 12},"
        + "     {\"id\": 122, \"material\": {\"number\": \"M2\"}, \"qty\": 1, \"price\": 5}]},"
        + "  {\"id\": 13, \"billno\": \"PO-N\", \"billstatus\": \"A\", \"org\": {\"number\": \"O1\"}, \"biztime\": \"2026-12-01\","
        + "   \"billentry\": [{\"id\": 131, \"material\": {\"number\": \"M1\"}, \"qty\": 3},"
        + "     {\"id\": 132, \"material\": {\"number\": \"M2\"}, \"qty\": 4}, {\"id\": 133, \"material\": {\"number\": \"M3\"}, \"qty\": 5}]}]}}";

    @BeforeEach
    void saveData() {
        Database.clear();
        // Each test reloads the same fixture into a cleared Database, and setup fails unless the
        // load returns 0.
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
    }

    @SuppressWarnings("unchecked")
    private static Map<Long, Map<String, Object>> keys(Map<String, Object> param) {
        return (Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "QuoteService",
            "queryMapKeyIgnoreExp", new Long[] {100L}, "pm_purorderbill", param);
    }

    /**
     * Builds one input row for bill 13 as a flat map of field paths to plain ids. id, billentry.id
     * and billentry.seq become the first three parts of the price key, and billentry.material is
     * the field the scheme matches on.
     */
    private static Map<String, Object> row(long entryId, int seq, long materialId) {
        Map<String, Object> row = new HashMap<>();
        row.put("id", 13L);
        row.put("billentry.id", entryId);
        row.put("billentry.seq", seq);
        row.put("billentry.material", materialId);
        return row;
    }

    @Test
    @SuppressWarnings("unchecked")
    void quoteEntriesFromLastDeal() {
        Map<String, Object> keys = keys(new HashMap<>()).get(100L);
        assertEquals(Boolean.TRUE, keys.get("success"));
        // billentry.material is QS-1's match field, so it must appear in the entry list that
        // callers fill.
        assertTrue(((List<String>) keys.get("entry")).contains("billentry.material"));

        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row(131L, 1, 1L));
        rows.add(row(132L, 2, 2L));
        rows.add(row(133L, 3, 3L));
        Map<String, Object> param = new HashMap<>();
        param.put("auto", "1");
        // Rows are grouped by org id, and the param map carries auto set to 1.
        Map<Long, Map<String, Object>> prices = (Map<Long, Map<String, Object>>) DispatchServiceHelper
            .invokeBizService("mpscmm", "msbd", "QuoteService", "quoteByMapIgnoreExpWithParam",
                Collections.singletonMap(100L, rows), "pm_purorderbill", param);
        Map<String, Object> orgPrices = prices.get(100L);
        assertEquals(Boolean.TRUE, orgPrices.get("success"), String.valueOf(orgPrices));
        // Entry 131 (M1) gets 12 from PO-H2 rather than 10 from PO-H1. The key joins id, entry id,
        // seq and target field with $$.
        assertEquals(0, new BigDecimal("12").compareTo(new BigDecimal(String.valueOf(orgPrices.get("13$$131$$1$$price")))), String.valueOf(orgPrices));
        assertEquals(0, new BigDecimal("5").compareTo(new BigDecimal(String.valueOf(orgPrices.get("13$$132$$2$$price")))));
        // M3 has no history, so entry 133 gets no price key at all instead of a null or zero
        // value.
        assertTrue(!orgPrices.containsKey("13$$133$$3$$price"));
    }

    @Test
    void unknownStrategyFails() {
        Map<String, Object> param = new HashMap<>();
        // An appoint_strategy id with no matching strategy gives success false for org 100 instead
        // of an exception.
        param.put("appoint_strategy", 999L);
        Map<String, Object> keys = keys(param).get(100L);
        assertEquals(Boolean.FALSE, keys.get("success"));
    }
}
