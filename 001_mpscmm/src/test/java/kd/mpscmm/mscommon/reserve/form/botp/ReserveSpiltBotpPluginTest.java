/*
 * Checks that pushing a sales order to a sales outbound bill splits the target rows by the order's
 * reserve records. Setup loads outbound and release-model entities with mappings 805 and 806, then
 * appends a unit2nd column pair to mapping 802 from the reserve test data. The test reserves order
 * 7 through a service step, runs the convert step, and reads the entries of the first target bill.
 */
package kd.mpscmm.mscommon.reserve.form.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ScenarioRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.reserve.ReserveTestData;

/**
 * 下推拆分：销售订单下推销售出库，目标行按源单预留记录拆分并带出供应的仓库；无预留的单据不拆分。
 */
class ReserveSpiltBotpPluginTest {

    /**
     * Mapping 805 copies outbound header and row fields, including warehouse, into the release
     * model. Mapping 806 maps release rows onto the standard inventory fields, and warehouse is
     * among the fields it maps.
     */
    private static final String EXTRA = """
        {"bos_entityobject": [{"id": "im_saloutbill", "number": "im_saloutbill", "name": "销售出库单"},
           {"id": "msmod_releasebill", "number": "msmod_releasebill", "name": "释放模型"}],
         "sbs_billfieldmapping": [
           {"id": 805, "number": "OUT-REL", "name": "销售出库释放", "sourcebill": "im_saloutbill", "targetobj": "msmod_releasebill",
            "isenable": true, "colsmap": [{"targetobjcol": "billno", "sourcebillcol": "billno"}, {"targetobjcol": "org", "sourcebillcol": "org"},
            {"targetobjcol": "entryentity", "sourcebillcol": "billentry"},
            {"targetobjcol": "entryentity.material", "sourcebillcol": "billentry.material"},
            {"targetobjcol": "entryentity.unit", "sourcebillcol": "billentry.unit"}, {"targetobjcol": "entryentity.qty", "sourcebillcol": "billentry.qty"},
            {"targetobjcol": "entryentity.baseunit", "sourcebillcol": "billentry.baseunit"},
            {"targetobjcol": "entryentity.baseqty", "sourcebillcol": "billentry.baseqty"},
            {"targetobjcol": "entryentity.qty2nd", "sourcebillcol": "billentry.qty2nd"},
            {"targetobjcol": "entryentity.warehouse", "sourcebillcol": "billentry.warehouse"}]},
           {"id": 806, "number": "REL-STD", "name": "释放模型-标准库存", "sourcebill": "msmod_releasebill", "targetobj": "msmod_std_inv_field",
            "isenable": true, "colsmap": [{"targetobjcol": "billentry", "sourcebillcol": "entryentity"}, {"targetobjcol": "org", "sourcebillcol": "org"},
            {"targetobjcol": "materiel", "sourcebillcol": "entryentity.material"}, {"targetobjcol": "warehouse", "sourcebillcol": "entryentity.warehouse"},
            {"targetobjcol": "unit", "sourcebillcol": "entryentity.unit"}, {"targetobjcol": "baseunit", "sourcebillcol": "entryentity.baseunit"}]}]}
        """;

    @BeforeEach
    void saveData() {
        ReserveTestData.load(EXTRA);
        // Mapping 802 must already exist after load. It is loaded, extended with unit2nd → unit2nd
        // and saved back before any push runs.
        DynamicObject invMap = BusinessDataServiceHelper.loadSingle(802L, "sbs_billfieldmapping");
        DynamicObject unit2nd = invMap.getDynamicObjectCollection("colsmap").addNew();
        unit2nd.set("targetobjcol", "unit2nd");
        unit2nd.set("sourcebillcol", "unit2nd");
        SaveServiceHelper.save(new DynamicObject[] {invMap});
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> pushRows(long orderId) throws Exception {
        // Converts a single order with the named rule sm_salorder_im_saloutbill; OrderedField
        // keeps the step keys in order.
        Map<String, Object> r = (Map<String, Object>) ScenarioRunner.step(JSON.parseObject("{\"convert\": {\"rule\":"
            + " \"sm_salorder_im_saloutbill\", \"source\": \"sm_salorder\", \"target\": \"im_saloutbill\", \"ids\": [" + orderId + "]}}",
            Feature.OrderedField));
        // Only the first target bill is read, so the test relies on one order producing one
        // outbound bill.
        Map<String, Object> target = ((List<Map<String, Object>>) r.get("targets")).get(0);
        return (List<Map<String, Object>>) target.get("billentry");
    }

    @Test
    void pushSplitsRowsByReserveRecords() throws Exception {
        // Reserves order 7 through the generic service step, passing the bill as an entity/id
        // pair.
        ScenarioRunner.step(JSON.parseObject("{\"service\": \"mpscmm.msbd.ReserveService\", \"method\": \"reserveByBill\","
            + " \"args\": [{\"entity\": \"sm_salorder\", \"id\": 7}]}", Feature.OrderedField));
        assertEquals(List.of("SO-1/501/6", "SO-1/502/2"), ReserveTestData.records());
        List<Map<String, Object>> rows = pushRows(7);
        assertEquals(2, rows.size());
        // The rows follow the reserve records: 6 from warehouse 31 and then 2 from warehouse 32.
        // Base quantity comes back as a string and warehouse as a Long.
        assertEquals(List.of("6", 31L), List.of(rows.get(0).get("baseqty"), rows.get(0).get("warehouse")));
        assertEquals(List.of("2", 32L), List.of(rows.get(1).get("baseqty"), rows.get(1).get("warehouse")));

        // Order 8 has no reservation here, so its single row of 5 is not split.
        List<Map<String, Object>> plain = pushRows(8);
        assertEquals(1, plain.size());
        assertEquals("5", plain.get(0).get("baseqty"));
    }
}
