/*
 * Calls DataSetXHelper.orderByWithSubtotal through a call step with a field list, unsorted rows,
 * sort fields org and material, and org as the subtotal group. It compares the returned row order
 * as flat strings.
 */
package kd.mpscmm.msbd.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.mpscmm.msbd.MsbdTestData;

/**
 * 报表小计排序（OrderBySubtotalFunction）：每组的小计行排在本组明细之后，合计行最后；没有 linetype 字段时只排序。
 */
class DataSetXHelperTest {

    @SuppressWarnings("unchecked")
    private static List<String> call(String fields, String rows) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> r : (List<Map<String, Object>>) MsbdTestData.step("{\"call\": \""
            + DataSetXHelper.class.getName() + ".orderByWithSubtotal\", \"args\": [{\"fields\": " + fields + ", \"rows\": "
            + rows + "}, [\"org\", \"material\"], [\"org\"]]}")) {
            // Each row becomes org/material/qty, plus /linetype only when the returned row has
            // that key, so the output also shows whether the linetype column survived.
            out.add(r.get("org") + "/" + r.get("material") + "/" + r.get("qty") + (r.containsKey("linetype") ? "/" + r.get("linetype") : ""));
        }
        return out;
    }

    @Test
    void subtotalRowsFollowTheirGroup() {
        // Rows are passed shuffled. Detail rows (linetype 0) of each org come first, then that
        // org's subtotal row (1), and the grand total row (2) comes last.
        assertEquals(List.of("O1/M1/3/0", "O1/M2/4/0", "O1/null/7/1", "O2/M1/5/0", "O2/null/5/1", "null/null/12/2"),
            call("[\"org\", \"material\", \"qty:decimal\", \"linetype\"]", "[[\"O2\", \"M1\", 5, \"0\"],"
                + " [\"O1\", null, 7, \"1\"], [null, null, 12, \"2\"], [\"O1\", \"M2\", 4, \"0\"], [\"O2\", null, 5, \"1\"],"
                + " [\"O1\", \"M1\", 3, \"0\"]]"));
        // With no linetype field the rows are only sorted, by org and then material.
        assertEquals(List.of("O1/M1/3", "O1/M2/4", "O2/M1/5"), call("[\"org\", \"material\", \"qty:decimal\"]",
            "[[\"O2\", \"M1\", 5], [\"O1\", \"M2\", 4], [\"O1\", \"M1\", 3]]"));
    }
}
