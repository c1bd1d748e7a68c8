/*
 * Tests the total-reserve balance list and report against an in-memory scenario. Each case reloads
 * the fixture with the total-reserve setting switched on or off, and initialised or not. It then
 * drives the list or the report through ScenarioRunner or FormHost. Finally it checks the
 * messages, the computed available quantities and the forms opened by hyperlinks. The fixture
 * holds two aggregate rows: material 1 with 10 on hand and 3 locked, and material 2 with 5 on hand
 * and no lock fields.
 */
package kd.mpscmm.msbd.reserve.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.host.Database;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.host.ReportHost;
import kd.bos.host.ScenarioRunner;

/**
 * 总量预留余额列表与报表：未启用/未初始化时不查数据并提示；可用 = 数量 − 预留；预留数量联查预留记录；报表按物料过滤，
 * 报表行显示可用数量，行联查预留记录。
 */
class AggregateFormsTest {

    /**
     * Format template. The first %s takes the enable flag as a bare JSON boolean. The second sits
     * inside quotes, so isinit is stored as a string such as "0" or "1". Row 4002 has no
     * lockbaseqty, and the tests expect its available quantity to equal its full 5.
     */
    private static final String DATA = """
        {"context": {"userId": 1, "orgId": 100}, "data": {
          "bos_org": [{"id": 100, "number": "O100", "name": "总部"}],
          "bd_material": [{"id": 1, "number": "M1", "name": "螺栓"}, {"id": 2, "number": "M2", "name": "螺母"}],
          "msmod_total_reserveset": [{"id": 1406552222187325440, "number": "TOTAL", "dim": ",materiel,baseunit,", "isenable": %s, "isinit": "%s"}],
          "msmod_reserveaggre": [{"id": 4001, "org": 100, "material": 1, "baseqty": 10, "qty": 10, "lockbaseqty": 3, "lockqty": 3},
            {"id": 4002, "org": 100, "material": 2, "baseqty": 5, "qty": 5}]}}
        """;

    /**
     * Clears the database, loads the fixture with the given flags (the run must return 0), then
     * opens the aggregate list in one step. The actions text is spliced raw after the list key, so
     * it must be empty or start with a comma to stay valid JSON.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> list(boolean enabled, String init, String actions) throws Exception {
        Database.clear();
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA.formatted(enabled, init), Feature.OrderedField)));
        return (Map<String, Object>) ScenarioRunner.step(JSON.parseObject("{\"list\": \"msmod_reserveaggre\"" + actions + "}",
            Feature.OrderedField));
    }

    @Test
    @SuppressWarnings("unchecked")
    void listShowsAvailableOnlyWhenEnabledAndInitialised() throws Exception {
        // Disabled setting: an error message and an empty row list, so no data is queried.
        Map<String, Object> off = list(false, "0", "");
        assertEquals(List.of("error: 未启用总量预留。"), off.get("messages"));
        assertEquals(List.of(), off.get("rows"));
        // Enabled but isinit is "0": a different message that asks for initialisation.
        Map<String, Object> notInit = list(true, "0", "");
        assertEquals(List.of("error: 总量预留设置启用后未完成初始化，请进行初始化。"), notInit.get("messages"));

        // Selects row 4001 and clicks the lockbaseqty hyperlink on the first row.
        Map<String, Object> on = list(true, "1", ", \"select\": [4001], \"hyperlink\": {\"field\": \"lockbaseqty\", \"row\": 0}");
        List<Map<String, Object>> rows = (List<Map<String, Object>>) on.get("rows");
        // Available is quantity minus locked: 10 − 3 = 7 for row 4001, and 5 − 0 = 5 for row 4002.
        assertEquals("7", rows.get(0).get("avbbaseqty"));
        assertEquals("5", rows.get(1).get("avbbaseqty"));
        // The locked-quantity hyperlink opens the reserve record list filtered to the clicked
        // aggregate's id.
        assertTrue(String.valueOf(on.get("shownForms")).contains("billFormId=msmod_reserve_record, filter=[aggregateid = 4001]"));
    }

    @Test
    void reportChecksSettingsAndFiltersMaterials() throws Exception {
        // Called only to reload the fixture with the setting disabled; the returned list is
        // ignored.
        list(false, "0", "");
        HostView off = (HostView) FormHost.open("msmod_reserveaggre_rpt", null);
        // With total reserve disabled, the report query returns null and leaves an error on the
        // view.
        assertNull(ReportHost.query(off.getPlugins(), new ReportQueryParam(), null));
        assertEquals(List.of("error: 未启用总量预留。"), off.describe().get("messages"));

        list(true, "1", "");
        HostView on = (HostView) FormHost.open("msmod_reserveaggre_rpt", null);
        // The material filter is multi-select, so it is set as an array of ids.
        on.getModel().setValue("material", new Object[] {1L});
        ReportQueryParam param = new ReportQueryParam();
        ReportHost.query(on.getPlugins(), param, null);
        // The query plugin turns the selected materials into a custom filter on the query
        // parameter.
        assertEquals("[material in (1)]", String.valueOf(param.getCustomFilter()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void reportListsFilteredAggregatesWithAvailableAndLinksRecords() throws Exception {
        list(true, "1", "");
        // In one step: sets the filter to material 1, runs the query, then clicks the first report
        // row. Only the aggregate for material 1 should be listed.
        Map<String, Object> d = (Map<String, Object>) ScenarioRunner.step(JSON.parseObject("{\"form\": \"msmod_reserveaggre_rpt\","
            + " \"set\": {\"material\": [1]}, \"query\": true, \"hyperlink\": {\"grid\": \"reportlistap\", \"row\": 0}}",
            Feature.OrderedField));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ((Map<String, Object>) d.get("values")).get("reportlistap");
        assertEquals(1, rows.size());
        assertEquals("7", rows.get(0).get("avbbaseqty"));
        assertTrue(String.valueOf(d.get("shownForms")).contains("billFormId=msmod_reserve_record, filter=[aggregateid = 4001]"));
    }
}
