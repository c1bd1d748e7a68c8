/*
 * Each test loads MsbdTestData with a quote scheme, a quote strategy, a priced purchase order 5
 * and purchase contract 21. It then pushes bills with the convert step and compares each row as
 * "unit qty @price". The variant test patches QUOTE with string replace, so those patterns must
 * match QUOTE's exact text or the patch silently does nothing.
 */
package kd.mpscmm.msbd.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msbd.MsbdTestData;

/**
 * 采购合同下推采购订单：BillUnitConvertPlugin 把按基本单位带过来的行切回核心单据（合同）的单位并换算数量，
 * SCMCBillConvertQuotePlugin 经 QuoteService 取最近一张已审核采购订单的单价；组织关闭自动取价时不取价。
 * 采购订单下推采购合同时按业务单位（物料采购信息的采购单位）切换单位。
 */
class BillConvertPluginsTest {

    /**
     * Scheme 701 matches on material and takes billentry.price from purchase orders, sorted by
     * biztime. Strategy 801 stops at billentry.price and filters price sources on billstatus = C.
     * PO-0 is priced at 38 per box for M1 and 1.9 for M2. Contract 21 holds M1 as 3 BOX (30 PCS
     * base) and M2 as 5 PCS.
     */
    private static final String QUOTE = "{"
        + "\"plat_quotescheme\": [{\"id\": 701, \"number\": \"QS-1\", \"name\": \"最近采购价\", \"status\": \"C\", \"enable\": \"1\","
        + "  \"org\": 100, \"quoteentity\": \"pm_purorderbill\", \"pricesourceentity\": \"pm_purorderbill\","
        + "  \"entryentity\": [{\"quotesign\": \"billentry.material\", \"sourcesign\": \"billentry.material\", \"matchflag\": \"A\"}],"
        + "  \"entryresult\": [{\"quotesignr\": \"billentry.price\", \"sourcesignr\": \"billentry.price\", \"schemegroupprice\": true}],"
        + "  \"pricesortentity\": [{\"sortsign\": \"biztime\", \"order\": \"B\"}]}],"
        + "\"plat_quotestrategy\": [{\"id\": 801, \"number\": \"QST-1\", \"name\": \"采购取价策略\", \"status\": \"C\", \"enable\": \"1\","
        + "  \"createorg\": 100, \"pricecoverrule\": \"B\", \"conditionentryentity\": [{\"quotebill\": \"pm_purorderbill\"}],"
        + "  \"entryentity\": [{\"quotescheme\": 701, \"terminationsign\": \"billentry.price\", \"pricesourceprecon_tag\":"
        + "  \"{\\\"filterCondition\\\": {\\\"filterRow\\\": [{\\\"fieldName\\\": \\\"billstatus\\\", \\\"compareType\\\": \\\"=\\\","
        + "  \\\"value\\\": [{\\\"value\\\": \\\"C\\\"}]}]}}\"}]}],"
        + "\"pm_purorderbill\": [{\"id\": 5, \"billno\": \"PO-0\", \"billstatus\": \"C\", \"org\": 100, \"billtype\": 52,"
        + "  \"biztime\": \"2026-01-05\", \"billentry\": [{\"material\": 1, \"unit\": 12, \"qty\": 1, \"price\": 38},"
        + "  {\"material\": 2, \"unit\": 11, \"qty\": 1, \"price\": 1.9}]}],"
        + "\"conm_purcontract\": [{\"id\": 21, \"billno\": \"PC-1\", \"org\": 100, \"billtype\": 53, \"billentry\": ["
        + "  {\"material\": 1, \"unit\": 12, \"qty\": 3, \"baseunit\": 11, \"baseqty\": 30},"
        + "  {\"material\": 2, \"unit\": 11, \"qty\": 5, \"baseunit\": 11, \"baseqty\": 5}]}]}";

    @SuppressWarnings("unchecked")
    private static List<String> pushRows(String source, String target, long id) {
        // Converts without naming a rule. The success check fails with the step's own message, so
        // a failed push shows its reason.
        Map<String, Object> r = (Map<String, Object>) MsbdTestData.step("{\"convert\": {\"source\": \"" + source
            + "\", \"target\": \"" + target + "\", \"ids\": [" + id + "]}}");
        assertEquals(Boolean.TRUE, r.get("success"), String.valueOf(r.get("message")));
        List<String> rows = new ArrayList<>();
        for (Map<String, Object> bill : (List<Map<String, Object>>) r.get("targets")) {
            for (Map<String, Object> row : (List<Map<String, Object>>) bill.get("billentry")) {
                // The unit prints as its number (BOX, PCS), and qty and price print as the step
                // returns them.
                rows.add(row.get("unit") + " " + row.get("qty") + " @" + row.get("price"));
            }
        }
        return rows;
    }

    /**
     * M1 returns to the contract's BOX unit with qty 3 instead of 30 base PCS. In the
     * order-to-contract push, 1 box at 38 becomes 10 PCS at 3.8, which is 38 divided by 10.
     */
    @Test
    void unitSwitchesBackToTheContractsAndPriceIsFetched() {
        MsbdTestData.load(QUOTE);
        assertEquals(List.of("BOX 3 @38", "PCS 5 @1.9"), pushRows("conm_purcontract", "pm_purorderbill", 21));

        // Turns off isautoquote for org 100 as an app parameter; the next push keeps the units but
        // prices both rows at 0.
        SystemParamServiceHelper.setAppParameter("/JJVO8XV9MVB", 100, "isautoquote", false);
        assertEquals(List.of("BOX 3 @0", "PCS 5 @0"), pushRows("conm_purcontract", "pm_purorderbill", 21));

        // 订单下推合同：单位来源为业务单位，M1 换成其采购信息的采购单位（一箱 10 个）
        assertEquals(List.of("PCS 10 @3.8", "PCS 1 @1.9"), pushRows("pm_purorderbill", "conm_purcontract", 5));
    }

    @Test
    void rowWithoutMaterialDoesNotStopTheUnitSwitch() {
        // Contract 22's second row has a unit but no material.
        MsbdTestData.load(QUOTE, "{\"conm_purcontract\": [{\"id\": 22, \"billno\": \"PC-2\", \"org\": 100, \"billtype\": 53,"
            + " \"billentry\": [{\"material\": 1, \"unit\": 12, \"qty\": 3, \"baseunit\": 11, \"baseqty\": 30},"
            + " {\"unit\": 11, \"qty\": 5, \"baseunit\": 11, \"baseqty\": 5}]}]}");
        // M1 still switches to BOX and gets its price of 38, while the row without material stays
        // PCS and gets price 0.
        assertEquals(List.of("BOX 3 @38", "PCS 5 @0"), pushRows("conm_purcontract", "pm_purorderbill", 22));
    }

    @Test
    void rowWithATaxRateIsNotRequotedWhenPricesAreNotCovered() {
        // 取价终止字段为单价、税率，价格不覆盖：合同 M1 行带税率 13、无单价，不再取价；M2 行两者皆空，取价
        MsbdTestData.load(QUOTE.replace("\"pricecoverrule\": \"B\"", "\"pricecoverrule\": \"A\"")
            .replace("\"pricesortentity\": [{\"sortsign\": \"biztime\", \"order\": \"B\"}]}],", "\"pricesortentity\": [{\"sortsign\":"
                + " \"biztime\", \"order\": \"B\"}]}, {\"id\": 702, \"number\": \"QS-2\", \"name\": \"最近税率\", \"status\": \"C\","
                + " \"enable\": \"1\", \"org\": 100, \"quoteentity\": \"pm_purorderbill\", \"pricesourceentity\": \"pm_purorderbill\","
                + " \"entryentity\": [{\"quotesign\": \"billentry.material\", \"sourcesign\": \"billentry.material\", \"matchflag\": \"A\"}],"
                + " \"entryresult\": [{\"quotesignr\": \"billentry.taxrate\", \"sourcesignr\": \"billentry.taxrate\"}]}],")
            .replace("\"}]}],\"pm_purorderbill\"", "\"}, {\"quotescheme\": 702, \"terminationsign\": \"billentry.taxrate\"}]}],"
                + "\"pm_purorderbill\"")
            .replace("\"baseqty\": 30}", "\"baseqty\": 30, \"taxrate\": 13}"));
        // The M1 row already has a tax rate, so it stays at price 0; M2 is still quoted at 1.9.
        assertEquals(List.of("BOX 3 @0", "PCS 5 @1.9"), pushRows("conm_purcontract", "pm_purorderbill", 21));
    }
}
