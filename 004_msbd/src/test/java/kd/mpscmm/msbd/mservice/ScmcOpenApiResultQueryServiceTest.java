/*
 * Calls the OpenAPI result-query service through ScenarioRunner with a unique key and checks the
 * reply map. For a known key, the data entry is JSON text holding the main task's status and
 * stored response. An empty key gives status false with a fixed message, and an unknown key gives
 * status false with error code "999".
 */
package kd.mpscmm.msbd.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Database;
import kd.bos.host.ScenarioRunner;

/**
 * 供应链OpenApi结果查询接口：按幂等因子返回主任务的状态与响应报文；幂等因子为空或不存在时失败。
 */
class ScmcOpenApiResultQueryServiceTest {

    private static final String DATA = """
        {"context": {"userId": 1, "orgId": 100}, "data": {
          "msbd_apiproxycfg": [{"id": 12, "number": "PURIN_ASYNC", "name": "async", "async": true}],
          "msbd_apimaintask": [
            {"id": 501, "apiproxy": 12, "uniquekey": "U-DONE", "status": "SUC", "responseparam": "ok"},
            {"id": 502, "apiproxy": 12, "uniquekey": "U-PART", "status": "PARTSUC", "responseparam": "part"}]}}
        """;

    @BeforeEach
    void saveData() {
        Database.clear();
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> query(String uniquekey) throws Exception {
        // Builds the api/method/params command that the runner dispatches to queryApiInvokeResult;
        // the key is inserted into the JSON text as given.
        return (Map<String, Object>) ScenarioRunner.step(JSON.parseObject("{\"api\": \"" + ScmcOpenApiResultQueryService.class.getName()
            + "\", \"method\": \"queryApiInvokeResult\", \"params\": {\"uniquekey\": \"" + uniquekey + "\"}}", Feature.OrderedField));
    }

    @Test
    void answersStatusAndResponseByUniqueKey() throws Exception {
        // data is JSON text, not a nested map, hence the second parse.
        JSONObject done = JSON.parseObject((String) query("U-DONE").get("data"));
        assertEquals("SUC", done.getString("status"));
        assertEquals("ok", done.getString("responseparam"));
        // A partly successful main task is reported with its PARTSUC status unchanged.
        assertEquals("PARTSUC", JSON.parseObject((String) query("U-PART").get("data")).getString("status"));

        Map<String, Object> blank = query("");
        assertEquals(false, blank.get("status"));
        assertEquals("查询幂等因子不能为空，请确认参数信息。", blank.get("message"));
        Map<String, Object> none = query("U-NONE");
        assertEquals(false, none.get("status"));
        assertEquals("999", none.get("errorCode"));
    }
}
