/*
 * Walks a purchase order's pricing process: view it for a selected entry, recalculate its factors,
 * change one factor, return the price to the bill, then refetch prices, which clears saved
 * processes. Seeded process 991 holds entry 131 of PO-N with factors G1 and FEE and two formulas,
 * P1 = G1 + FEE and price = P1 * 1.1. A final check calls the formula executor directly.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.advanceprice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.form.control.EntryGrid;
import kd.bos.host.Database;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.host.ScenarioRunner;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.service.formulaexecutor.PriceFormulaCalculateExpr;
import kd.mpscmm.msbd.pricemodel.business.service.formulaexecutor.PriceFormulaExecutor;

/** 定价过程：从采购订单查看分录的定价过程，改因子、重新计算（PriceProcessService + 公式），返回单据；重新取价删除旧过程。 */
class PricingProcessPluginTest {

    @BeforeEach
    void saveData() {
        Database.clear();
        // QS-1 matches on material and sorts by biztime, and G1 uses it with a filter on
        // billstatus C. PO-H1 (M1 at 10) and the later PO-H2 (M1 at 12) are audited, while PO-N
        // itself has status A.
        assertEquals(0, ScenarioRunner.run(JSON.parseObject("""
            {"context": {"userId": 1, "orgId": 100}, "data": {
              "bos_org": [{"id": 100, "number": "O1", "name": "org"}],
              "bd_material": [{"id": 1, "number": "M1", "name": "Bolt"}, {"id": 2, "number": "M2", "name": "Nut"}],
              "bos_entityobject": [{"id": "pm_purorderbill", "number": "pm_purorderbill", "name": "采购订单"}],
              "plat_quotescheme": [{"id": 701, "number": "QS-1", "name": "last deal", "status": "C", "enable": "1", "quoteentity": {"id": "pm_purorderbill"}, "pricesourceentity": {"id": "pm_purorderbill"}, "entryentity": [{"quotesign": "billentry.material", "sourcesign": "billentry.material", "matchflag": "A"}], "entryresult": [{"quotesignr": "billentry.price", "sourcesignr": "billentry.price", "schemegroupprice": true}], "pricesortentity": [{"sortsign": "biztime", "order": "B"}]}],
              "msbd_quoteschemegroup": [{"id": 901, "number": "G1", "name": "last deal", "status": "C", "enable": "1", "quoteentity": {"id": "pm_purorderbill"}, "mulprice": "A", "pricesource": "A", "quotesign": "billentry.price", "entry": [{"quotescheme": {"number": "QS-1"}, "pricesourceprecon_tag": "{\\"filterCondition\\":{\\"filterRow\\":[{\\"fieldName\\":\\"billstatus\\",\\"compareType\\":\\"=\\",\\"value\\":[{\\"value\\":\\"C\\"}]}]}}"}]}, {"id": 902, "number": "FEE", "name": "fee", "status": "C", "enable": "1", "quoteentity": {"id": "pm_purorderbill"}, "mulprice": "C", "quotesign": ""}, {"id": 903, "number": "P1", "name": "cost", "status": "C", "enable": "1", "quoteentity": {"id": "pm_purorderbill"}, "mulprice": "A", "pricesource": "B"}],
              "msbd_calculationstrategy": [{"id": 951, "number": "CS-1", "name": "cs", "status": "C", "enable": "1", "quoteentity": {"id": "pm_purorderbill"}, "factor": [{"quoteschemegroup": {"number": "G1"}, "required": true}, {"quoteschemegroup": {"number": "FEE"}}]}],
              "plat_quotestrategy": [{"id": 801, "number": "QST-1", "name": "qst", "status": "C", "enable": "1", "createorg": {"number": "O1"}, "pricecoverrule": "B", "conditionentryentity": [{"quotebill": {"id": "pm_purorderbill"}}], "calentry": [{"calstrategy": {"number": "CS-1"}}]}],
              "pm_purorderbill": [{"id": 11, "billno": "PO-H1", "billstatus": "C", "org": {"number": "O1"}, "biztime": "2026-11-01", "billentry": [{"id": 111, "material": {"number": "M1"}, "qty": 1, "price": 10}]}, {"id": 12, "billno": "PO-H2", "billstatus": "C", "org": {"number": "O1"}, "biztime": "2026-11-20", "billentry": [{"id": 121, "material": {"number": "M1"}, "qty": 1, "price": 12}]}, {"id": 13, "billno": "PO-N", "billstatus": "A", "org": {"number": "O1"}, "biztime": "2026-12-01", "billentry": [{"id": 131, "material": {"number": "M1"}, "qty": 3}, {"id": 132, "material": {"number": "M2"}, "qty": 4}]}],
              "msbd_pricingprocess": [{"id": 991, "billno": "PO-N", "org": {"number": "O1"}, "billid": 13, "entryid": 131, "material": {"number": "M1"}, "qty": 3, "quoteentity": {"id": "pm_purorderbill"}, "calstrategy": {"number": "CS-1"}, "quotestrategy": {"number": "QST-1"}, "factor": [{"quoteschemegroup": {"number": "G1"}, "required": true, "price": 10, "result": "10.00", "quotesuccess": "是"}, {"quoteschemegroup": {"number": "FEE"}, "price": 2, "result": "2.00"}], "calformula": [{"processfactor": {"number": "P1"}, "formula": "G1 + FEE", "formulades": "last deal + fee"}, {"quotesign": "billentry.price", "quotesignname": "物料明细.单价", "formula": "P1 * 1.1", "formulades": "cost * 1.1"}]}]}}
            """, Feature.OrderedField)));
    }

    @Test
    void viewRecalculateReturnAndRefetch() {
        HostView bill = (HostView) FormHost.open("pm_purorderbill", 13L);
        bill.invokeOperation("viewpricing");
        // Without a selected entry row, viewpricing only reports a message.
        assertTrue(bill.describe().get("messages").toString().contains("请先选择物料明细分录行"));
        ((EntryGrid) bill.getControl("billentry")).selectRows(0, true);
        // Row 0 is entry 131, the entry the seeded process belongs to.
        bill.invokeOperation("viewpricing");
        // The pricing-process form is the first shown form, opened with the bill as parent so
        // returndata can write back.
        HostView process = FormHost.open(bill.getShownForms().get(0), bill);
        process.invokeOperation("recalculate");
        // Recalculation refetches G1. PO-N is filtered out by status, and of the two M1 prices the
        // later PO-H2 price of 12 replaces the saved 10. compareTo ignores BigDecimal scale,
        // unlike equals.
        assertEquals(0, new BigDecimal("12").compareTo((BigDecimal) process.getModel().getValue("price", 0)));
        process.getModel().setValue("result", "3", 1);
        // With FEE set to 3 on factor row 1, the price formula gives (12 + 3) * 1.1 = 16.5.
        assertEquals(0, new BigDecimal("16.5").compareTo((BigDecimal) process.getModel().getValue("priceresult", 1)));
        process.invokeOperation("returndata");
        // returndata asks for confirmation, and Yes writes 16.5 into the price of the bill's first
        // entry.
        process.answer("Yes");
        assertEquals(0, new BigDecimal("16.5").compareTo((BigDecimal) bill.getModel().getValue("price", 0)));

        HostView again = (HostView) FormHost.open("pm_purorderbill", 13L);
        // gainprice on a freshly opened copy also asks for confirmation. After Yes, no pricing
        // process rows remain at all, not only the one for entry 131.
        again.invokeOperation("gainprice");
        again.answer("Yes");
        assertEquals(0, QueryServiceHelper.query("msbd_pricingprocess", "id", null).size());
        // 公式结果为长整数时也按 BigDecimal 返回
        Object big = PriceFormulaExecutor.create(PriceFormulaCalculateExpr.create("x", "10000000000 + 1"))
            .calculate(new HashMap<>()).get("x");
        // 10000000000 already exceeds the int range, and assertEquals uses BigDecimal.equals,
        // which also compares scale, so the result must be exactly 10000000001 with scale 0.
        assertEquals(new BigDecimal("10000000001"), big);
    }
}
