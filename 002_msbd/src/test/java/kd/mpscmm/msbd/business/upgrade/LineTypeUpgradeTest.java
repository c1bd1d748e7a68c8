/*
 * Runs the two line-type upgrade services through upgrade steps, one on sales orders and one on
 * purchase orders. It reads each entry's material and line-type numbers back with a query step
 * ordered by entry seq. A call with an empty entry table name is expected to throw.
 */
package kd.mpscmm.msbd.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.mpscmm.msbd.MsbdTestData;

/**
 * 行类型修复升级：LineTypeUpgradeService（SQL，按物料类型）修销售订单，LineTypeUpgradeMicroService（ORM，按物料业务属性）
 * 修采购订单；已有行类型的行不动，参数缺失时报错。
 */
class LineTypeUpgradeTest {

    /**
     * Both orders use biztype 41. The sales order's third row already has linetype 32; every other
     * row starts without one.
     */
    private static final String DATA = "{"
        + "\"sm_salorder\": [{\"id\": 41, \"billno\": \"SO-U1\", \"biztype\": 41, \"billentry\": [{\"material\": 1},"
        + "  {\"material\": 2}, {\"material\": 1, \"linetype\": 32}]}],"
        + "\"pm_purorderbill\": [{\"id\": 43, \"billno\": \"PO-U1\", \"biztype\": 41, \"billentry\": [{\"material\": 1},"
        + "  {\"material\": 2}]}]}";

    @SuppressWarnings("unchecked")
    private static List<String> lineTypes(String entity) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> r : (List<Map<String, Object>>) MsbdTestData.step("{\"query\": \"" + entity
            + "\", \"fields\": \"billentry.material.number,billentry.linetype.number\", \"order\": \"billentry.seq\"}")) {
            // One string per entry row, material number:line-type number, in seq order.
            out.add(r.get("billentry.material.number") + ":" + r.get("billentry.linetype.number"));
        }
        return out;
    }

    @Test
    void emptyLineTypesAreFilledFromTheMaterial() {
        MsbdTestData.load(DATA);
        // The SQL variant takes table and column names as plain strings: bill table, material
        // column, material table, biztype column and entry table, then a final "false".
        assertEquals(Map.of("success", true), MsbdTestData.step("{\"upgrade\": \"" + LineTypeUpgradeService.class.getName()
            + "\", \"method\": \"doUpdate\", \"args\": [\"scm\", \"t_sm_salorder\", \"FMATERIALID\", \"t_bd_material\","
            + " \"FBIZTYPEID\", \"t_sm_salorder_billentry\", \"false\"]}"));
        // Rows 1 and 2 are filled from their materials (M1 → LT1, M2 → LT2). Row 3 keeps its
        // existing line type 32, shown here as LT2.
        assertEquals(List.of("M1:LT1", "M2:LT2", "M1:LT2"), lineTypes("sm_salorder"));

        // The ORM variant takes entity and field keys instead, with an empty map as its second
        // argument.
        assertEquals(Map.of("success", true), MsbdTestData.step("{\"upgrade\": \""
            + LineTypeUpgradeMicroService.class.getName() + "\", \"method\": \"doUpdate\", \"args\": [\"scm\", {},"
            + " \"pm_purorderbill\", \"billentry\", \"material\", \"biztype\", \"t_pm_purorderbill_billentry\", \"null\", \"false\"]}"));
        assertEquals(List.of("M1:LT1", "M2:LT2"), lineTypes("pm_purorderbill"));

        // Same call as the first upgrade but with an empty entry table name.
        assertThrows(IllegalStateException.class, () -> MsbdTestData.step("{\"upgrade\": \""
            + LineTypeUpgradeService.class.getName() + "\", \"method\": \"doUpdate\", \"args\": [\"scm\", \"t_sm_salorder\","
            + " \"FMATERIALID\", \"t_bd_material\", \"FBIZTYPEID\", \"\", \"false\"]}"));
    }
}
