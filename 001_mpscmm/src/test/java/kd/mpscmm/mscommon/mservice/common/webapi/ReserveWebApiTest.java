/*
 * Drives the reserve web API services through ScenarioRunner's webapi step. Release mapping and
 * rule data are reloaded before each test. The single test runs reserve, release, reserve again
 * and remove in order, and each step's assertions depend on the records left by the steps before
 * it.
 */
package kd.mpscmm.mscommon.mservice.common.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.ScenarioRunner;
import kd.mpscmm.msbd.reserve.ReserveTestData;

/**
 * 预留 Web API（启动器的 webapi 步骤）：自动预留（参数校验、按单预留）、按释放规则释放、解除单据的预留记录。
 */
class ReserveWebApiTest {

    /**
     * Declares the release bill entity, mapping 803 from sm_salorder that copies the bill number,
     * entries and the three quantity fields, and enabled release rule RL1 that matches the
     * materiel field to billentry.material.
     */
    private static final String RELEASE = """
        {"bos_entityobject": [{"id": "msmod_releasebill", "number": "msmod_releasebill", "name": "释放单"}],
         "sbs_billfieldmapping": [{"id": 803, "number": "SO-REL", "name": "销售订单释放映射", "sourcebill": "sm_salorder",
           "targetobj": "msmod_releasebill", "isenable": true, "colsmap": [{"targetobjcol": "billno", "sourcebillcol": "billno"},
           {"targetobjcol": "entryentity", "sourcebillcol": "billentry"}, {"targetobjcol": "entryentity.qty", "sourcebillcol": "billentry.qty"},
           {"targetobjcol": "entryentity.baseqty", "sourcebillcol": "billentry.baseqty"},
           {"targetobjcol": "entryentity.qty2nd", "sourcebillcol": "billentry.auxqty"}]}],
         "msmod_release_rule": [{"id": 950, "number": "RL1", "name": "销售释放", "release_bill": "sm_salorder", "enable": "1",
           "rule_entry": [{"std_inv_col": "物料", "std_inv_col_no": "materiel", "release_col": "物料", "release_col_no": "billentry.material"}]}]}
        """;

    /**
     * Joined with the short service name to form the class name that the webapi step loads.
     */
    private static final String PKG = "kd.mpscmm.mscommon.mservice.common.webapi.";

    @BeforeEach
    void saveData() {
        ReserveTestData.load(RELEASE);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> webapi(String api, String data) throws Exception {
        // The data argument is spliced in as raw JSON, so callers pass a JSON literal.
        // OrderedField keeps its keys in the order written.
        return (Map<String, Object>) ScenarioRunner.step(JSON.parseObject("{\"webapi\": \"" + PKG + api + "\", \"params\": {\"data\": "
            + data + "}}", Feature.OrderedField));
    }

    @Test
    void autoReserveThenReleaseThenRemove() throws Exception {
        // Without billids, the call returns success false and a message that names the missing
        // parameter.
        Map<String, Object> noIds = webapi("AutoReserveApiService", "{\"formid\": \"sm_salorder\"}");
        assertEquals(false, noIds.get("success"));
        assertEquals("单据标识参数billIds不能为空。", noIds.get("message"));

        Map<String, Object> auto = webapi("AutoReserveApiService", "{\"formid\": \"sm_salorder\", \"billids\": [7, 9]}");
        assertEquals(true, auto.get("success"));
        // The data field is itself a JSON string, so it is parsed again into a list with one
        // result per bill id, in request order.
        List<Map<String, Object>> results = JSON.parseObject((String) auto.get("data"), List.class);
        assertEquals("FullSuccess", results.get(0).get("reserveResultType"));
        assertEquals("Failed", results.get(1).get("reserveResultType"));
        // Bill 9 fails, so only SO-1's records exist: 6 on balance 501 and 2 on 502.
        assertEquals(List.of("SO-1/501/6", "SO-1/502/2"), ReserveTestData.records());

        Map<String, Object> release = webapi("ReleaseReserveApiService", "{\"formid\": \"sm_salorder\", \"billids\": [7]}");
        assertEquals("预留释放成功。", release.get("data"));
        // The release keeps SO-1's records but drops their quantities to 0.
        assertEquals(List.of("SO-1/501/0", "SO-1/502/0"), ReserveTestData.records());

        webapi("AutoReserveApiService", "{\"formid\": \"sm_salorder\", \"billids\": [8]}");
        // contains is used, and the full list is passed as the failure message to show what was
        // actually present.
        assertTrue(ReserveTestData.records().contains("SO-2/501/5"), String.valueOf(ReserveTestData.records()));
        Map<String, Object> remove = webapi("RemoveReserveApiService", "{\"formid\": \"sm_salorder\", \"billids\": [8]}");
        assertEquals("预留记录解除成功。", remove.get("data"));
        // Removing bill 8 deletes SO-2's records, and SO-1's zeroed records remain.
        assertEquals(List.of("SO-1/501/0", "SO-1/502/0"), ReserveTestData.records());
    }
}
