/*
 * Checks the validators of the batch change template msbd_batxbilltpl through operation steps.
 * Bill 401 has one entry row with changestatus B and one with A, and bill 402 has a single row
 * with A. The test tries unaudit, then bizvalid on chosen rows, then saves with large row counts.
 */
package kd.mpscmm.msbd.changemodel.validator;

import static kd.mpscmm.msbd.changemodel.ChangeModelTestData.step;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.mpscmm.msbd.changemodel.ChangeModelTestData;

/**
 * 批量变更单模板：有已生效明细不能反审核、所选明细已生效不能再生效，一次最多 1000 行明细。
 */
class BatXBillTplValidatorsTest {

    @BeforeEach
    void saveData() {
        ChangeModelTestData.load("{\"msbd_batxbilltpl\": ["
            + "{\"id\": 401, \"billno\": \"BX-1\", \"billstatus\": \"C\", \"entryentity\": [{\"id\": 4011, \"changestatus\": \"B\"},"
            + " {\"id\": 4012, \"changestatus\": \"A\"}]},"
            + "{\"id\": 402, \"billno\": \"BX-2\", \"billstatus\": \"C\", \"entryentity\": [{\"id\": 4021, \"changestatus\": \"A\"}]}]}");
    }

    private static String rows(int n) {
        // Builds a JSON array of n identical entry rows, each with changestatus A and qty 1.
        return "[" + String.join(",", java.util.Collections.nCopies(n, "{\"changestatus\": \"A\", \"qty\": 1}")) + "]";
    }

    @Test
    void validRowsBlockUnauditAndValidAndBatchesStopAt1000Rows() throws Exception {
        Map<String, Object> unaudit = step("{\"operate\": \"unaudit\", \"entity\": \"msbd_batxbilltpl\", \"ids\": [401, 402]}");
        // Of 401 and 402, only 402 is unaudited; 401 is refused, and it is the bill holding row
        // 4011 with status B.
        assertEquals(List.of(402L), unaudit.get("successPkIds"));
        assertEquals(List.of("Error [BatXBillTplUnAuditValidator]: 存在变更明细行变更状态为已生效，无法反审核。"), unaudit.get("messages"));
        // bizvalid on 401, limited through the selectRows option to row 4012 (status A), succeeds.
        assertEquals(true, step("{\"operate\": \"bizvalid\", \"entity\": \"msbd_batxbilltpl\", \"ids\": [401],"
            + " \"option\": {\"selectRows\": \"4012\"}}").get("success"));
        // With 4011 also in the selection, the same operation is refused.
        assertEquals(List.of("Error [BatXBillTplValidValidator]: 存在变更明细行变更状态为已生效，无法生效。"),
            step("{\"operate\": \"bizvalid\", \"entity\": \"msbd_batxbilltpl\", \"ids\": [401], \"option\": {\"selectRows\": \"4011,4012\"}}")
                .get("messages"));
        // 501 rows and 500 rows are each under 1000 but add up to 1001 in one save, and the save
        // is refused, so the limit counts rows across the whole batch.
        Map<String, Object> tooMany = step("{\"operate\": \"save\", \"entity\": \"msbd_batxbilltpl\", \"data\": ["
            + "{\"billno\": \"BX-3\", \"entryentity\": " + rows(501) + "}, {\"billno\": \"BX-4\", \"entryentity\": " + rows(500) + "}]}");
        assertEquals("变更明细行暂时最多支持批量变更1000行，请修改。", tooMany.get("message"));
        // A single bill with exactly 1000 rows saves, so 1000 rows is allowed and 1001 is not.
        assertEquals(true, step("{\"operate\": \"save\", \"entity\": \"msbd_batxbilltpl\", \"data\": ["
            + "{\"billno\": \"BX-5\", \"entryentity\": " + rows(1000) + "}]}").get("success"));
    }
}
