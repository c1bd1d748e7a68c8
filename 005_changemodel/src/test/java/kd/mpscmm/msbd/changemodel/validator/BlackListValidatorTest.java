/*
 * Saves a type A white list for purchase contracts through the JSON step runner. It checks that
 * the save validator refuses a field already on that bill's black list and accepts a set of fields
 * that avoids it.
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
 * 白名单不能放进同一单据黑名单里的字段（黑、白名单同在 msbd_changewhitelist，按类型区分）。
 */
class BlackListValidatorTest {

    @BeforeEach
    void saveData() {
        ChangeModelTestData.load();
    }

    /**
     * The fields argument is spliced in raw as the JSON array of entry rows, so callers pass rows
     * such as {fieldid: qty}.
     */
    private static Map<String, Object> saveWhiteList(String fields) throws Exception {
        return step("{\"operate\": \"save\", \"entity\": \"msbd_changewhitelist\", \"data\": [{\"number\": \"WL2\","
            + " \"type\": \"A\", \"changebill\": \"conm_purcontract\", \"entryentity\": " + fields + "}]}");
    }

    @Test
    void whiteListRefusesABlackListedField() throws Exception {
        Map<String, Object> refused = saveWhiteList("[{\"fieldid\": \"qty\"}, {\"fieldid\": \"billno\"}]");
        // Row 2 is named because billno is the second entry, while qty in row 1 passes.
        assertEquals(List.of("Error [BlackListValidator]: “变更字段”第2行,“billno”已在黑名单中存在，请修改。"), refused.get("messages"));
        assertEquals(true, saveWhiteList("[{\"fieldid\": \"qty\"}, {\"fieldid\": \"price\"}]").get("success"));
    }
}
