/*
 * Drives the data control scheme form and list through the JSON step runner over a cleared
 * database holding one model mapping from msbd_cusmaterctrl and one scheme, S10. The form test
 * opens the business entity F7, then sets fields, clicks save and reads back operations, stored
 * values and control state. The list test reads the displayed rows.
 */
package kd.mpscmm.msbd.datacontrol.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Database;
import kd.bos.host.ScenarioRunner;

/**
 * 数据管控方案表单与列表：业务实体 F7 只列出有数据管控模型映射的实体，选实体带出映射、下拉项与默认输入条件，保存适用区域；
 * 列表显示返回对象的名称。
 */
class DataCtrlSchemePluginTest {

    /**
     * Mapping 701 targets the model and maps org, material and controltype; the combo item
     * assertions below are checked against these three columns.
     */
    static final String DATA = """
        {"context": {"userId": 1, "orgId": 100}, "data": {
          "bos_entityobject": [{"id": "msbd_datactrlmodel", "number": "msbd_datactrlmodel", "name": "数据管控模型"},
            {"id": "msbd_cusmaterctrl", "number": "msbd_cusmaterctrl", "name": "客户物料管控"},
            {"id": "sm_salorder", "number": "sm_salorder", "name": "销售订单"}],
          "sbs_billfieldmapping": [{"id": 701, "number": "DCM-CTRL", "name": "客户物料管控映射", "targetobj": "msbd_datactrlmodel",
            "sourcebill": "msbd_cusmaterctrl", "isenable": true,
            "colsmap": [{"targetobjcol": "org", "sourcebillcol": "org"}, {"targetobjcol": "material", "sourcebillcol": "material"},
              {"targetobjcol": "controltype", "sourcebillcol": "controltype"}]}],
          "msbd_datactrlscheme": [{"id": 901, "number": "S10", "name": "组织可销物料", "datactrlentity": "msbd_cusmaterctrl",
            "entitymapping": 701, "returnobject": "material", "entryentity": [{"inputcondition": "org", "outputresult": "material"}]}]}}
        """;

    @BeforeEach
    void saveData() {
        Database.clear();
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> step(String json) throws Exception {
        return (Map<String, Object>) ScenarioRunner.step(JSON.parseObject(json, Feature.OrderedField));
    }

    @Test
    @SuppressWarnings("unchecked")
    void entityChangeFillsMappingAndSaveKeepsArea() throws Exception {
        Map<String, Object> f7 = step("{\"form\": \"msbd_datactrlscheme\", \"f7\": \"datactrlentity\"}");
        // sm_salorder exists as an entity but no mapping names it as source, so only
        // msbd_cusmaterctrl appears in the F7 filter. The filter text doubles as the failure
        // message.
        assertTrue(String.valueOf(f7.get("shownForms")).contains("id in ('msbd_cusmaterctrl')"), String.valueOf(f7.get("shownForms")));

        // Only the entity, return object and first row's output are set; the mapping, the row's
        // input condition and the area are left for the form to fill.
        Map<String, Object> saved = step("{\"form\": \"msbd_datactrlscheme\", \"set\": {\"number\": \"S20\", \"name\": \"华东\","
            + " \"datactrlentity\": {\"number\": \"msbd_cusmaterctrl\"}, \"returnobject\": \"material\", \"outputresult@0\": \"material\"},"
            + " \"click\": \"save\"}");
        assertEquals(List.of("save: success"), saved.get("operations"));
        Map<String, Object> values = (Map<String, Object>) saved.get("values");
        assertEquals("DCM-CTRL", values.get("entitymapping"));
        assertEquals("org", ((List<Map<String, Object>>) values.get("entryentity")).get(0).get("inputcondition"));
        // No area was chosen, so an empty filterRow list is stored.
        assertEquals("{\"filterRow\":[]}", values.get("areajson_tag"));
        Map<String, Object> controls = (Map<String, Object>) saved.get("controls");
        String output = String.valueOf(((Map<String, Object>) controls.get("outputresult")).get("comboItems"));
        // Material and org are offered as outputs with their names, but controltype, although
        // mapped, is not.
        assertTrue(output.contains("material:物料") && output.contains("org:组织") && !output.contains("controltype"), output);
    }

    @Test
    @SuppressWarnings("unchecked")
    void listShowsReturnObjectName() throws Exception {
        Map<String, Object> list = step("{\"list\": \"msbd_datactrlscheme\"}");
        List<Map<String, Object>> rows = (List<Map<String, Object>>) list.get("rows");
        // The list shows the return object's name rather than its key, material.
        assertEquals("物料", rows.get(0).get("returnobject"));
    }
}
