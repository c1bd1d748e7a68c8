/*
 * Checks the defaults that four push conversions fill on the target bill: purchase contract to
 * purchase order, sales contract to sales order, and each reverse push. Every test first loads
 * JSON fixtures with MsbdTestData.load. It then runs one convert step per source id through push
 * and reads the first target bill plus its first billentry row with row. Later assertions in the
 * same test can reuse bills pushed earlier, as the operator check does with po. Two smaller tests
 * cover a sales contract without an org and foreign-currency orders with an empty exchange type.
 */
package kd.mpscmm.msbd.botp.defvalue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.mpscmm.msbd.MsbdTestData;

/**
 * 下推缺省值：合同下推订单、订单下推合同（msbd 扩展里的四条转换规则）后目标单的缺省值；
 * 没有组织的源单不做缺省处理。
 */
class DefValueConvertPluginsTest {

    /**
     * One entry row shared by every source bill. Unit 12 with qty 2 matches baseqty 20 in base
     * unit 11, and price 50 at taxrate 13 gives priceandtax 56.5 (50 × 1.13). A bill built from
     * this row totals 2 × 56.5 = 113 with tax, of which 113 − 2 × 50 = 13 is tax.
     */
    private static final String ROWS = "[{\"material\": 1, \"unit\": 12, \"qty\": 2, \"baseunit\": 11, \"baseqty\": 20,"
        + " \"price\": 50, \"priceandtax\": 56.5, \"taxrate\": 13}]";

    /**
     * Shared fixture: one category for purchase and one for sales, with a default contract type
     * for each. It also holds a default contract party for org 100, one CGZ operator group in org
     * 100 with an operator for user 1, and billtype params that tie billtype 53 to category 401
     * and 54 to 402. PC-2 (id 24) has no org. SC-2 (id 25) settles in currency 2, and the only
     * rate row converts currency 2 to currency 1 at 7.1.
     */
    private static final String DATA = "{"
        + "\"conm_category\": [{\"id\": 401, \"number\": \"CG1\", \"name\": \"采购类\"}, {\"id\": 402, \"number\": \"CG2\", \"name\": \"销售类\"}],"
        + "\"conm_type\": [{\"id\": 411, \"number\": \"T1\", \"name\": \"标准采购合同\", \"contcategory\": 401, \"isdefault\": true,"
        + "   \"conmprop\": \"A\", \"activesign\": true},"
        + "  {\"id\": 412, \"number\": \"T2\", \"name\": \"标准销售合同\", \"contcategory\": 402, \"isdefault\": true, \"conmprop\": \"B\"}],"
        + "\"conm_contparties\": [{\"id\": 421, \"number\": \"P1\", \"name\": \"本公司\", \"org\": 100, \"isdefault\": true,"
        + "   \"contacts\": \"张三\", \"phone\": \"0755-1\"}],"
        + "\"bos_user\": [{\"id\": 1, \"number\": \"u1\", \"name\": \"张三\"}],"
        + "\"bd_operatorgroup\": [{\"id\": 441, \"number\": \"CG01\", \"name\": \"采购一组\", \"operatorgrouptype\": \"CGZ\", \"createorg\": 100}],"
        + "\"bd_operator\": [{\"id\": 442, \"number\": \"OP-CG\", \"name\": \"张三\", \"operatorgrpid\": 441, \"operatorid\": 1, \"opergrptype\": \"CGZ\"}],"
        + "\"conm_billtypeparam\": [{\"id\": 431, \"billtype\": 53, \"category\": 401}, {\"id\": 432, \"billtype\": 54, \"category\": 402}],"
        + "\"conm_purcontract\": [{\"id\": 21, \"billno\": \"PC-1\", \"org\": 100, \"exratedate\": \"2026-06-01\", \"billtype\": 53, \"istax\": true, \"billentry\": " + ROWS + "},"
        + "  {\"id\": 24, \"billno\": \"PC-2\", \"billtype\": 53, \"istax\": true, \"billentry\": " + ROWS + "}],"
        + "\"conm_salcontract\": [{\"id\": 22, \"billno\": \"SC-1\", \"org\": 100, \"billtype\": 54, \"istax\": true, \"billentry\": " + ROWS + "},"
        + "  {\"id\": 25, \"billno\": \"SC-2\", \"org\": 100, \"billtype\": 54, \"istax\": true, \"settlecurrency\": 2,"
        + "   \"exchangetype\": \"0\", \"exratedate\": \"2026-06-01\", \"billentry\": " + ROWS + "}],"
        + "\"bd_currency\": [{\"id\": 2, \"number\": \"USD\", \"name\": \"美元\", \"amtprecision\": 2}],"
        + "\"bd_exrate\": [{\"id\": 521, \"exratetable\": 501, \"orgcur\": 2, \"cur\": 1, \"excval\": 7.1, \"quotetype\": \"0\","
        + "   \"effectdate\": \"2026-01-01\"}],"
        + "\"pm_purorderbill\": [{\"id\": 5, \"billno\": \"PO-0\", \"org\": 100, \"billtype\": 52, \"istax\": true, \"billentry\": " + ROWS + "}],"
        + "\"sm_salorder\": [{\"id\": 23, \"billno\": \"SO-9\", \"org\": 100, \"billtype\": 51, \"istax\": true, \"billentry\": " + ROWS + "}]}";

    @SuppressWarnings("unchecked")
    private static Map<String, Object> push(String source, String target, long id) {
        // Wraps a single id in a convert step and fails the test with the returned message unless
        // success is TRUE, so every caller gets a successful push.
        Map<String, Object> r = (Map<String, Object>) MsbdTestData.step("{\"convert\": {\"source\": \"" + source
            + "\", \"target\": \"" + target + "\", \"ids\": [" + id + "]}}");
        assertEquals(Boolean.TRUE, r.get("success"), String.valueOf(r.get("message")));
        // Only the first target is returned, because each push sends exactly one source id.
        return ((List<Map<String, Object>>) r.get("targets")).get(0);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> row(Map<String, Object> bill) {
        return ((List<Map<String, Object>>) bill.get("billentry")).get(0);
    }

    @Test
    void pushesFillDefaultValues() {
        MsbdTestData.load(DATA);

        Map<String, Object> po = push("conm_purcontract", "pm_purorderbill", 21);
        // Contract 21 has no settlement currency, so the order is expected to carry CNY at rate 1;
        // settleorg comes out as O100 for org 100.
        assertEquals(List.of("210", "O100", "CNY", "1"), List.of(po.get("biztype"), po.get("settleorg"),
            po.get("currency"), po.get("exchangerate")));
        // Receive limits equal the row quantities (baseqty 20 for both base bounds, qty 2 for the
        // upper qty bound), so no tolerance is added by default.
        assertEquals(List.of("LT1", "O100", "20", "20", "2"), List.of(row(po).get("linetype"),
            row(po).get("entrysettleorg"), row(po).get("receivebaseqtyup"), row(po).get("receivebaseqtydown"),
            row(po).get("receiveqtyup")));

        Map<String, Object> so = push("conm_salcontract", "sm_salorder", 22);
        // Header totals come from the single ROWS line: 113 with tax and 13 tax.
        assertEquals(List.of("210", "CNY", "113", "13"), List.of(so.get("biztype"), so.get("currency"),
            so.get("totalallamount"), so.get("totaltaxamount")));
        // The row owner defaults to O100 and the local-currency row amount stays 113 because the
        // rate is 1.
        assertEquals(List.of("O100", "113"), List.of(row(so).get("owner"), row(so).get("curamountandtax")));

        // 结算币别美元：按汇率表取美元对人民币的汇率，本位币金额随之换算
        Map<String, Object> usd = push("conm_salcontract", "sm_salorder", 25);
        // Local-currency total is 113 × 7.1 = 802.3, with settlecurrency reported by its number
        // USD.
        assertEquals(List.of("USD", "7.1", "113", "802.3"), List.of(usd.get("settlecurrency"), usd.get("exchangerate"),
            usd.get("totalallamount"), usd.get("curtotalallamount")));

        Map<String, Object> pc = push("pm_purorderbill", "conm_purcontract", 5);
        // Contract from purchase order 5 gets category CG1 and type T1, the purchase-side records
        // marked default. Party P1 is the default party of org 100, and its name fills party1st.
        assertEquals(List.of("CG1", "T1", "P1", "本公司", "A"), List.of(pc.get("category"), pc.get("type"),
            pc.get("contparties"), pc.get("party1st"), pc.get("signstatus")));
        // 当前用户在本组织采购组下的业务员与业务组
        assertEquals(List.of("OP-CG", "CG01", "OP-CG", "CG01"), List.of(po.get("operator"), po.get("operatorgroup"),
            pc.get("operator"), pc.get("operatorgroup")));

        Map<String, Object> sc = push("sm_salorder", "conm_salcontract", 23);
        // Sales contract from sales order 23: the company party's name goes to party2nd and its
        // contacts value to contactperson2nd.
        assertEquals(List.of("CG2", "T2", "本公司", "张三", "C"), List.of(sc.get("category"), sc.get("type"),
            sc.get("party2nd"), sc.get("contactperson2nd"), sc.get("signstatus")));

        // 源单没有组织：缺省值不处理
        assertNull(push("conm_purcontract", "pm_purorderbill", 24).get("biztype"));
    }

    @Test
    void salesOrderFromContractWithoutOrgIsPushed() {
        // Adds SC-3 (id 26) without an org to the base fixture. The push must still report success
        // (push asserts it), while no operator is filled.
        MsbdTestData.load(DATA, "{\"conm_salcontract\": [{\"id\": 26, \"billno\": \"SC-3\", \"billtype\": 54, \"istax\": true,"
            + " \"billentry\": " + ROWS + "}]}");
        assertNull(push("conm_salcontract", "sm_salorder", 26).get("operator"));
    }

    @Test
    void contractFromOrderWithoutExchangeTypeGetsTheIndirectRate() {
        // Adds currency 3 with a rate row whose quotetype is "1" and whose direct value 0.9
        // differs from indirectexrate 1.1111. Orders 27 and 28 both settle in currency 3 with an
        // empty exchangetype.
        MsbdTestData.load(DATA, "{\"bd_currency\": [{\"id\": 3, \"number\": \"HKD\", \"name\": \"港币\", \"amtprecision\": 2}],"
            + "\"bd_exrate\": [{\"id\": 522, \"exratetable\": 501, \"orgcur\": 3, \"cur\": 1, \"excval\": 0.9,"
            + " \"indirectexrate\": 1.1111, \"quotetype\": \"1\", \"effectdate\": \"2026-01-01\"}],"
            + "\"sm_salorder\": [{\"id\": 27, \"billno\": \"SO-10\", \"org\": 100, \"billtype\": 51, \"istax\": true,"
            + " \"settlecurrency\": 3, \"exchangetype\": \"\", \"exratedate\": \"2026-06-01\", \"billentry\": " + ROWS + "}],"
            + "\"pm_purorderbill\": [{\"id\": 28, \"billno\": \"PO-10\", \"org\": 100, \"billtype\": 52, \"istax\": true,"
            + " \"settlecurrency\": 3, \"exchangetype\": \"\", \"exratedate\": \"2026-06-01\", \"billentry\": " + ROWS + "}]}");
        Map<String, Object> sc = push("sm_salorder", "conm_salcontract", 27);
        // The contract takes 1.1111, the indirect rate, not excval 0.9, and exchangetype is set to
        // "1". The purchase-side push below expects the same three values.
        assertEquals(List.of("HKD", "1.1111", "1"), List.of(sc.get("settlecurrency"), sc.get("exchangerate"), sc.get("exchangetype")));
        Map<String, Object> pc = push("pm_purorderbill", "conm_purcontract", 28);
        assertEquals(List.of("HKD", "1.1111", "1"), List.of(pc.get("settlecurrency"), pc.get("exchangerate"), pc.get("exchangetype")));
    }
}
