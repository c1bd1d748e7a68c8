/*
 * Checks the delete operation on task-log schemes when some of them are listed in a combined
 * scheme's entry rows. A referenced scheme stays and yields an error message, while an
 * unreferenced scheme in the same request is deleted. Each test starts from a cleared database
 * reseeded from DATA.
 */
package kd.mpscmm.msbd.partitiontask.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Database;
import kd.bos.host.ScenarioRunner;

/**
 * 删除分批任务方案：被组合方案引用的方案不能删除，未被引用的照常删除。
 */
class PartitionSchemeRefValidatorTest {

    /**
     * Schemes 501 and 502 both sit in combined scheme CB1's entry rows, while 503 is referenced
     * nowhere, so 503 is the only one a delete can remove.
     */
    static final String DATA = """
        {"context": {"userId": 1, "orgId": 100}, "data": {
          "msbd_tasklogscheme": [{"id": 501, "number": "PT1", "name": "库存同步"}, {"id": 502, "number": "PT2", "name": "价格重算"},
            {"id": 503, "number": "PT3", "name": "旧方案"}],
          "msbd_combinscheme": [{"id": 601, "number": "CB1", "name": "月结",
            "entryentity": [{"scheme": 501, "execorder": 1}, {"scheme": 502, "execorder": 2}]}]}}
        """;

    @BeforeEach
    void saveData() {
        Database.clear();
        // ScenarioRunner.run must return 0 for the seed to count as loaded; any other value fails
        // setup before the test body runs.
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
    }

    @Test
    @SuppressWarnings("unchecked")
    void referencedSchemeIsKept() throws Exception {
        Map<String, Object> r = (Map<String, Object>) ScenarioRunner.step(JSON.parseObject(
            "{\"operate\": \"delete\", \"entity\": \"msbd_tasklogscheme\", \"ids\": [501, 503]}", Feature.OrderedField));
        // Of 501 and 503 deleted together, only 503 comes back in successPkIds, as a Long, hence
        // List.of(503L).
        assertEquals(List.of(503L), r.get("successPkIds"));
        assertEquals(List.of("Error [PartitionSchemeRefValidator]: 编码为PT1的方案已被组合方案CB1引用,不允许删除！"), r.get("messages"));
        // Ordered by number, PT1 survives the refused delete and PT2 remains because it was never
        // in the request, while PT3 is gone.
        assertEquals(List.of(Map.of("number", "PT1"), Map.of("number", "PT2")), ScenarioRunner.step(JSON.parseObject(
            "{\"query\": \"msbd_tasklogscheme\", \"fields\": \"number\", \"order\": \"number\"}")));
    }
}
