/*
 * Calls public helpers in kd.mpscmm.msbd.business.helper by "Class.method" through a call step
 * with JSON arguments and compares the results with the DATA fixture. helpersOtherAppsCall walks
 * several helpers in one pass: operator-group parameter and lookups, unit conversion, bill totals,
 * exchange rates, invoice business type, kit BOM expansion and field mapping. The other tests
 * cover discount derivation from an amount without tax, operator-group type checking, and dropping
 * kit BOM entries that are not valid today.
 */
package kd.mpscmm.msbd.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msbd.MsbdTestData;

/**
 * 其他应用调用的公共 helper，按场景的 call 步骤调用：参数（销售/采购应用不串）、业务组、单位换算、金额合计、汇率、
 * 发票业务类型、配套 BOM 展开（未审核的报错）、字段映射。
 */
class SharedHelpersTest {

    /**
     * Fixture: sales group XS01 (type XSZ, org 100) with operator OP1 for user 1. KB-1 is audited
     * (status C) and has one entry at 2 per 1. KB-2 has status A and no entries. Mapping FM1 has
     * one column with an empty source. Sales order 7 has two rows of 113 and 11.3 with tax.
     */
    private static final String DATA = "{"
        + "\"bd_currency\": [{\"id\": 2, \"number\": \"USD\", \"name\": \"美元\", \"amtprecision\": 2}],"
        + "\"bd_exrate\": [{\"id\": 521, \"exratetable\": 501, \"orgcur\": 2, \"cur\": 1, \"excval\": 7.1, \"quotetype\": \"0\","
        + "  \"effectdate\": \"2026-01-01\"}],"
        + "\"bos_user\": [{\"id\": 1, \"number\": \"u1\", \"name\": \"张三\"}],"
        + "\"bd_operatorgroup\": [{\"id\": 201, \"number\": \"XS01\", \"name\": \"销售一组\", \"operatorgrouptype\": \"XSZ\","
        + "  \"createorg\": 100, \"enable\": \"1\", \"status\": \"C\"}],"
        + "\"bd_operator\": [{\"id\": 211, \"number\": \"OP1\", \"name\": \"张三\", \"operatorgrpid\": 201, \"operatorid\": 1,"
        + "  \"opergrptype\": \"XSZ\", \"invalid\": false}],"
        + "\"bd_invoicebiztype\": [{\"id\": 1533341968170710016, \"number\": \"001\", \"name\": \"标准发票业务\"}],"
        + "\"bos_entityobject\": [{\"id\": \"msbd_quotamodel\", \"number\": \"msbd_quotamodel\", \"name\": \"配额\"}],"
        + "\"sbs_billfieldmapping\": [{\"id\": 231, \"number\": \"FM1\", \"targetobj\": \"msbd_quotamodel\", \"sourcebill\": \"pm_purorderbill\","
        + "  \"isenable\": true, \"colsmap\": [{\"targetobjcol\": \"material\", \"sourcebillcol\": \"billentry.material\", \"selectvalue\": \"0\"},"
        + "  {\"targetobjcol\": \"qty\", \"sourcebillcol\": \"\", \"selectvalue\": \"0\"}]}],"
        + "\"msbd_kitbom\": [{\"id\": 251, \"number\": \"KB-1\", \"name\": \"螺栓套装\", \"status\": \"C\", \"enable\": \"1\", \"createorg\": 100,"
        + "  \"material\": 1, \"createtime\": \"2026-01-02\", \"entry\": [{\"entrymaterial\": 2, \"entryunit\": 11, \"entryqtytype\": \"A\","
        + "  \"entryqtynumerator\": 2, \"entryqtydenominator\": 1, \"entryvaliddate\": \"2026-01-01\", \"entryinvaliddate\": \"2099-12-31\"}]},"
        + "  {\"id\": 252, \"number\": \"KB-2\", \"name\": \"草稿\", \"status\": \"A\", \"enable\": \"1\", \"material\": 2}],"
        + "\"sm_salorder\": [{\"id\": 7, \"billno\": \"SO-1\", \"org\": 100, \"billentry\": [{\"material\": 1, \"amount\": 100,"
        + "  \"taxamount\": 13, \"amountandtax\": 113}, {\"material\": 2, \"amount\": 10, \"taxamount\": 1.3, \"amountandtax\": 11.3}]}]}";

    private static Object call(String method, String args) {
        // The package prefix is added here, so method must be given as "Class.method".
        return MsbdTestData.step("{\"call\": \"kd.mpscmm.msbd.business.helper." + method + "\", \"args\": " + args + "}");
    }

    @SuppressWarnings("unchecked")
    @Test
    void helpersOtherAppsCall() {
        MsbdTestData.load(DATA);
        // The flag is set under one application id for org 100 only. The two asserts below show sm
        // reading true while pm reads false, so the parameter does not carry over to the other
        // application.
        SystemParamServiceHelper.setAppParameter("/JJVQ13HQZAJ", 100, "foperatorgroupisolate", true);
        assertEquals(true, call("OperatorGroupHelper.isOperatorGroupIsolate", "[100, \"sm\"]"));
        assertEquals(false, call("OperatorGroupHelper.isOperatorGroupIsolate", "[100, \"pm\"]"));
        // Group 201 is the only group of org 100 with type XSZ.
        assertEquals(List.of(201L), call("OperatorGroupHelper.getAllOperatorGroupByOrg", "[100, \"XSZ\"]"));
        Map<String, Map<String, Object>> def = (Map<String, Map<String, Object>>) call(
            "OperatorGroupHelper.getDefaultOperatorAndGroupByOrg", "[100, 1, \"XSZ\"]");
        // Defaults for user 1 in org 100 and type XSZ come back as a map keyed operator and
        // operatorgroup, each holding the record's fields.
        assertEquals(List.of("OP1", "XS01"), List.of(def.get("operator").get("number"), def.get("operatorgroup").get("number")));

        // Converting 3 of unit 12 to unit 11 for material 1 gives 30, so one unit 12 counts as ten
        // unit 11 for that material.
        assertEquals("30", call("MaterialHelper.getDesQtyConv", "[1, {\"entity\": \"bd_measureunits\", \"id\": 12}, 3,"
            + " {\"entity\": \"bd_measureunits\", \"id\": 11}, false]"));
        // The unit pair is accepted for material 1 but rejected for material 2, so the check
        // depends on the material.
        assertEquals(true, call("MaterialHelper.checkUnit", "[1, 11, 12]"));
        assertEquals(false, call("MaterialHelper.checkUnit", "[2, 11, 12]"));

        // Total with tax is the sum of the entry rows: 113 + 11.3 = 124.3.
        assertEquals("124.3", ((Map<String, Object>) call("BillAmountHelper.calcTotalAmount",
            "[{\"entity\": \"sm_salorder\", \"id\": 7}]")).get("totalallamount"));
        // Org 100 resolves to rate table 501 and base currency 1, the same ids the single rate row
        // uses.
        assertEquals(Map.of("exchangeRateTableID", 501L, "baseCurrencyID", 1L),
            call("CurrencyHelper.getCurrencyAndExRateTable", "[100]"));
        // Currency 2 to currency 1 on table 501 returns the row's excval, 7.1, as a string.
        assertEquals("7.1", ((Map<String, Object>) call("CurrencyHelper.getExChangeRateMap",
            "[2, 1, 501, \"2026-06-01\"]")).get("exchangerate"));
        // With both arguments null the helper still returns a record, the one numbered 001.
        assertEquals("001", ((Map<String, Object>) call("InvoiceBiztypeHelper.getInvoiceBizType", "[null, null]"))
            .get("number"));

        // KB-1 expands to M2 at qty 2 (numerator 2 over denominator 1) with an empty option map.
        Map<String, Object> bom = (Map<String, Object>) call("SCMCBomHelper.expandOneKitBOM", "[251, {}]");
        assertEquals("M2 2", ((List<Map<String, Object>>) bom.get("entryDataList")).stream()
            .map(e -> e.get("entryMaterialNumber") + " " + e.get("qty")).findFirst().orElse(null));
        // An unaudited BOM gives a resultMsg that names its number rather than an exception.
        assertEquals("BOM编码[KB-2]，未找到可用的BOM数据。",
            ((Map<String, Object>) call("SCMCBomHelper.expandOneKitBOM", "[252, {}]")).get("resultMsg"));

        // Only the material column appears; the qty column, whose source field is empty, is left
        // out of the map.
        assertEquals(Map.of("material", "billentry.material"),
            call("FieldMapHelper.getFieldMapBySrcEntity", "[\"pm_purorderbill\"]"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void amountWithoutTaxAndDiscountRateDerivesTheDiscountAmount() {
        MsbdTestData.load();
        // 录入不含税金额 90、数量 10、税率 13%、折扣率 10%：单价 10，含税单价 11.3，折扣额 = 11.3 × 10 × 10%
        Map<String, Object> r = (Map<String, Object>) call("BillAmountHelper.calAmount", "[{\"inputamount\": true,"
            + " \"tax\": false, \"qty\": 10, \"amount\": 90, \"taxRate\": 13, \"discountType\": \"A\", \"discountRate\": 10}]");
        // Worked through: the amount 90 is after a 10% discount on qty 10, so the gross price is
        // 90 / 10 / 0.9 = 10. The price with tax is 10 × 1.13 = 11.3, and the discount is 11.3 ×
        // 10 × 10% = 11.3.
        assertEquals(List.of("10", "11.3", "11.3"), List.of(r.get("price"), r.get("priceandtax"), r.get("discountamount")));
    }

    @Test
    void operatorGroupOfAnotherTypeIsNotValid() {
        MsbdTestData.load(DATA);
        // Group 201 passes for its own type XSZ and fails for CGZ, so the type has to match as
        // well as the org.
        assertEquals(true, call("OperatorGroupHelper.checkOperatorGroupByOrg", "[100, \"XSZ\", 201]"));
        assertEquals(false, call("OperatorGroupHelper.checkOperatorGroupByOrg", "[100, \"CGZ\", 201]"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void kitBomLeavesOutEntriesNotValidToday() {
        // KB-3 has two entries for material 2. One has qty 5 and a validity range that ended long
        // ago. The other has qty 2 and an invalid date equal to LocalDate.now().
        MsbdTestData.load(DATA, "{\"msbd_kitbom\": [{\"id\": 253, \"number\": \"KB-3\", \"name\": \"换过料的套装\","
            + " \"status\": \"C\", \"enable\": \"1\", \"material\": 1, \"entry\": ["
            + " {\"entrymaterial\": 2, \"entryunit\": 11, \"entryqtytype\": \"A\", \"entryqtynumerator\": 5, \"entryqtydenominator\": 1,"
            + "  \"entryvaliddate\": \"2020-01-01\", \"entryinvaliddate\": \"2020-12-31\"},"
            + " {\"entrymaterial\": 2, \"entryunit\": 11, \"entryqtytype\": \"A\", \"entryqtynumerator\": 2, \"entryqtydenominator\": 1,"
            + "  \"entryvaliddate\": \"2020-01-01\", \"entryinvaliddate\": \"" + java.time.LocalDate.now() + "\"}]}]}");
        Map<String, Object> bom = (Map<String, Object>) call("SCMCBomHelper.expandOneKitBOM", "[253, {}]");
        // Only the qty-2 entry remains, so an entry whose invalid date is today still counts as
        // valid.
        assertEquals(List.of("M2 2"), ((List<Map<String, Object>>) bom.get("entryDataList")).stream()
            .map(e -> e.get("entryMaterialNumber") + " " + e.get("qty")).toList());
    }
}
