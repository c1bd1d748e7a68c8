/*
 * Drives the material reserve bill form msmod_reservebill through ReserveTestData.step scenarios.
 * Each step JSON opens the form, adds a billentry row, sets fields as name@row, optionally clicks
 * a field or runs an operation, and returns messages or query rows. The fixture has one material
 * with two inventory-info rows, 201 with a 30-day shelf life and 202 with a 1-month shelf life,
 * plus the box-to-piece conversion the quantity check relies on.
 */
package kd.mpscmm.msbd.reserve.form;

import static kd.mpscmm.msbd.reserve.ReserveTestData.step;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.mpscmm.msbd.reserve.ReserveTestData;

/**
 * 物料预占单：选物料带出单位、数量换算基本数量、按保质期算到期日（月末生产日期不被反算改动）；未选物料录数量、未启用批号主档选批号被拦下。
 */
class ReserveBillEditPluginTest {

    /**
     * Unit 10 (PCS) has precision 0 and unit 11 (BOX) precision 2; the conversion numerator 12
     * over denominator 1 makes one box 12 pieces.
     */
    static final String DATA = """
        {"context": {"userId": 1, "orgId": 100}, "data": {
          "bos_org": [{"id": 100, "number": "O100", "name": "总部"}],
          "bd_measureunits": [{"id": 10, "number": "PCS", "name": "个", "precision": 0, "precisionaccount": "1"},
            {"id": 11, "number": "BOX", "name": "箱", "precision": 2, "precisionaccount": "1"}],
          "bd_material": [{"id": 1, "number": "M1", "name": "螺栓", "baseunit": 10, "masterid": 1}],
          "bd_materialinventoryinfo": [{"id": 201, "number": "M1", "name": "螺栓", "masterid": 1, "inventoryunit": 11,
            "enableshelflifemgr": true, "shelflife": 30, "shelflifeunit": "day", "calculationforenddate": "0"},
            {"id": 202, "number": "M1", "name": "螺栓", "masterid": 1, "inventoryunit": 11,
            "enableshelflifemgr": true, "shelflife": 1, "shelflifeunit": "month", "calculationforenddate": "0"}],
          "bd_measureunitconv": [{"number": "C1", "name": "箱-个", "material": 1, "measureunitid": 11, "desmuid": 10,
            "numerator": 12, "denominator": 1}]}}
        """;

    @BeforeEach
    void saveData() {
        // Saved again before each test so every form scenario starts from this fixture.
        ReserveTestData.save(DATA);
    }

    @Test
    @SuppressWarnings("unchecked")
    void materialFillsUnitsQuantitiesAndDates() throws Exception {
        // Clicking lotnumber on a fresh row gives only a tip, because the lot master file is not
        // enabled.
        Map<String, Object> lot = (Map<String, Object>) step("{\"form\": \"msmod_reservebill\", \"addrow\": \"billentry\", \"click\": \"lotnumber\"}");
        assertEquals(List.of("tip: 未启用批号主档。"), lot.get("messages"));
        Map<String, Object> noMaterial = (Map<String, Object>) step(
            "{\"form\": \"msmod_reservebill\", \"addrow\": \"billentry\", \"set\": {\"qty@0\": 2}}");
        assertEquals(List.of("error: 请先选择物料信息。"), noMaterial.get("messages"));

        // Material 201 brings inventory unit 11 and base unit 10. Two boxes give 2 × 12 = 24 base
        // units, and the 30-day shelf life puts the expiry 30 days after the production date.
        step("{\"form\": \"msmod_reservebill\", \"addrow\": \"billentry\", \"set\": {\"billno\": \"RB-1\", \"org\": 100,"
            + " \"material@0\": 201, \"qty@0\": 2, \"producedate@0\": \"2026-01-01\"}, \"op\": \"save\"}");
        assertEquals("[{\"billentry.unit\":11,\"billentry.qty\":\"2\",\"billentry.baseunit\":10,\"billentry.baseqty\":\"24\","
            + "\"billentry.expirydate\":\"2026-01-31 00:00:00\"}]", JSON.toJSONString(step("{\"query\": \"msmod_reservebill\","
            + " \"fields\": \"billentry.unit,billentry.qty,billentry.baseunit,billentry.baseqty,billentry.expirydate\"}")));
    }

    @Test
    void producedDateAtMonthEndStaysAsEntered() throws Exception {
        // 保质期 1 个月：生产日期 1 月 31 日算出到期 2 月 28 日，不再反算回生产日期
        step("{\"form\": \"msmod_reservebill\", \"addrow\": \"billentry\", \"set\": {\"billno\": \"RB-2\", \"org\": 100,"
            + " \"material@0\": 202, \"qty@0\": 2, \"producedate@0\": \"2026-01-31\"}, \"op\": \"save\"}");
        // The whole row is compared as one JSON string, so field order and date format must match
        // exactly.
        assertEquals("[{\"billentry.producedate\":\"2026-01-31 00:00:00\",\"billentry.expirydate\":\"2026-02-28 00:00:00\"}]",
            JSON.toJSONString(step("{\"query\": \"msmod_reservebill\", \"fields\": \"billentry.producedate,billentry.expirydate\"}")));
    }
}
