/*
 * Checks that queryGroupPriceIgnoreExp replays a stored msbd_pricingprocess record. The record
 * supplies the bill, entry, calculation strategy and quote strategy. The strategy's quote scheme
 * group is run against pm_purorderbill history, and the result is a map with a success flag plus
 * prices keyed by bill id, entry id and group number. Failures come back inside that map instead
 * of being thrown. Record 991 uses CS-1, which QST-1 lists in its calentry; record 993 uses CS-2,
 * which QST-1 does not list.
 */
package kd.mpscmm.msbd.mservice.price;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Database;
import kd.bos.host.ScenarioRunner;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 定价过程取价服务：按保存的定价过程（msbd_pricingprocess）重新执行计算策略的取价方案组取价。
 */
class PriceProcessServiceImplTest {

    /**
     * Price-source condition for the group entry: it keeps source rows whose billstatus equals C.
     * The Java escapes leave backslash-quote pairs in the string. Once formatted places it inside
     * a JSON string value, the parser turns them back into plain quotes.
     */
    private static final String AUDITED = "{\\\"filterCondition\\\":{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"billstatus\\\","
        + "\\\"compareType\\\":\\\"=\\\",\\\"value\\\":[{\\\"value\\\":\\\"C\\\"}]}]}}";

    /**
     * PO-H1 and PO-H2 have billstatus C and supply M1 prices of 10 and 12 and an M2 price of 5.
     * PO-N has status A, is the bill being priced, and fails the source filter. QS-1 matches rows
     * on billentry.material and orders source rows by biztime with order B; the price is marked as
     * a scheme-group price.
     */
    private static final String DATA = """
        {"context": {"userId": 1, "orgId": 100}, "data": {
          "bos_org": [{"id": 100, "number": "O1", "name": "org"}],
          "bd_material": [{"id": 1, "number": "M1", "name": "Bolt"}, {"id": 2, "number": "M2", "name": "Nut"}],
          "bos_entityobject": [{"id": "pm_purorderbill", "number": "pm_purorderbill", "name": "PO"}],
          "plat_quotescheme": [{"id": 701, "number": "QS-1", "name": "last deal", "status": "C", "enable": "1",
            "quoteentity": {"id": "pm_purorderbill"}, "pricesourceentity": {"id": "pm_purorderbill"},
            "entryentity": [{"quotesign": "billentry.material", "sourcesign": "billentry.material", "matchflag": "A"}],
            "entryresult": [{"quotesignr": "billentry.price", "sourcesignr": "billentry.price", "schemegroupprice": true}],
            "pricesortentity": [{"sortsign": "biztime", "order": "B"}]}],
          "msbd_quoteschemegroup": [{"id": 901, "number": "G1", "name": "last deal", "status": "C", "enable": "1",
            "quoteentity": {"id": "pm_purorderbill"}, "mulprice": "A", "pricesource": "A", "quotesign": "billentry.price",
            "entry": [{"quotescheme": {"number": "QS-1"}, "pricesourceprecon_tag": "%s"}]}],
          "msbd_calculationstrategy": [
            {"id": 951, "number": "CS-1", "status": "C", "enable": "1", "quoteentity": {"id": "pm_purorderbill"},
             "factor": [{"quoteschemegroup": {"number": "G1"}, "required": true}]},
            {"id": 952, "number": "CS-2", "status": "C", "enable": "1", "quoteentity": {"id": "pm_purorderbill"},
             "factor": [{"quoteschemegroup": {"number": "G1"}, "required": true}]}],
          "plat_quotestrategy": [{"id": 801, "number": "QST-1", "status": "C", "enable": "1",
            "createorg": {"number": "O1"}, "pricecoverrule": "B",
            "conditionentryentity": [{"quotebill": {"id": "pm_purorderbill"}}],
            "calentry": [{"calstrategy": {"number": "CS-1"}}]}],
          "pm_purorderbill": [
            {"id": 11, "billno": "PO-H1", "billstatus": "C", "org": {"number": "O1"}, "biztime": "2026-11-01",
             "billentry": [{"id": 111, "material": {"number": "M1"}, "qty": 1, "price": 10}]},
            {"id": 12, "billno": "PO-H2", "billstatus": "C", "org": {"number": "O1"}, "biztime": "2026-11-20",
             "billentry": [{"id": 121, "material": {"number": "M1"}, "qty": 1, "price": 12},
               {"id": 122, "material": {"number": "M2"}, "qty": 1, "price": 5}]},
            {"id": 13, "billno": "PO-N", "billstatus": "A", "org": {"number": "O1"}, "biztime": "2026-12-01",
             "billentry": [{"id": 131, "material": {"number": "M1"}, "qty": 3}, {"id": 132, "material": {"number": "M2"}, "qty": 4}]}],
          "msbd_pricingprocess": [
            {"id": 991, "billno": "PP-1", "org": {"number": "O1"}, "billid": 13, "entryid": 131,
             "quoteentity": {"id": "pm_purorderbill"}, "calstrategy": {"number": "CS-1"}, "quotestrategy": {"number": "QST-1"}},
            {"id": 993, "billno": "PP-3", "org": {"number": "O1"}, "billid": 13, "entryid": 132,
             "quoteentity": {"id": "pm_purorderbill"}, "calstrategy": {"number": "CS-2"}, "quotestrategy": {"number": "QST-1"}}]}}
        """.formatted(AUDITED);

    @BeforeEach
    void saveData() {
        Database.clear();
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> reQuote(long processId) {
        // Calls the service by name with an empty otherParam. The result is cast because
        // invokeBizService returns Object.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "PriceProcessService",
            "queryGroupPriceIgnoreExp", processId, new HashMap<String, Object>());
    }

    @Test
    void queryGroupPriceIgnoreExp() {
        Map<String, Object> result = reQuote(991L);
        // The whole result is used as the assertion message, so a failed run prints what came
        // back.
        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result));
        // The key joins bill id 13, entry id 131 and group number G1 with $$. The expected 12 is
        // PO-H2's M1 price, chosen over PO-H1's 10, and PO-H2 has the later biztime.
        // String.valueOf lets any numeric value type convert to BigDecimal.
        assertEquals(0, new BigDecimal("12").compareTo(new BigDecimal(String.valueOf(result.get("13$$131$$G1")))));
        // 计算策略已不在取价策略中：返回失败信息
        assertEquals(Boolean.FALSE, reQuote(993L).get("success"));
    }
}
