/*
 * Each test starts from one seeded scenario: three sales orders, one fixed filter scheme, a role,
 * two apps, and a bill-stats card with three items stored on the system scheme. The first test
 * opens the desk, takes the card it shows and reads the rendered tiles. It then adds a fourth item
 * through the card's config dialog and checks that both the card and the desk's cache pick it up.
 * The second test opens the form picker and the custom-parameter dialog on their own and checks
 * what each returns when confirmed.
 */
package kd.mpscmm.msbd.workbench.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.host.Database;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.host.ScenarioRunner;
import kd.bos.list.BillList;

/**
 * 卡片：单据统计卡片按过滤方案计数、按字段求和（千元、两位小数），方案已删时提示；配置界面新增统计项回到卡片；
 * 自定义卡片选择表单（只列指定目录下的非扩展表单，非管理员只列其角色有菜单权限的应用的表单）与默认参数。
 */
class WorkBenchBillStatsListPluginTest {

    /**
     * Orders 7 and 9 have status C, so a filter on billstatus = C matches two of the three. The
     * scheme field is JSON inside a JSON string, so its quotes are escaped twice in the text
     * block. Layout entry "1001" is the card id that the conf row added in saveData refers to. Of
     * the three form rows, only msbd_card_sales is type "0" and sits under the app whose menu form
     * also appears in the role's entries. That matches the single row the picker test expects.
     */
    private static final String DATA = """
        {"context": {"userId": 2, "orgId": 100, "userName": "张三"},
         "data": {
          "sm_salorder": [{"id": 7, "billno": "SO-1", "billstatus": "C", "totalallamount": 1234567.891},
                          {"id": 8, "billno": "SO-2", "billstatus": "A", "totalallamount": 100},
                          {"id": 9, "billno": "SO-3", "billstatus": "C", "totalallamount": 10}],
          "bos_filterscheme": [{"id": "FS1", "formid": "sm_salorder", "schemename": "已审核", "isfixed": "1", "userid": 0,
              "scheme": "{\\"filterRow\\":[{\\"fieldName\\":\\"billstatus\\",\\"compareType\\":\\"=\\",\\"value\\":[{\\"value\\":\\"C\\"}]}]}"}],
          "bos_user": [{"id": 2, "number": "u2", "name": "张三"}],
          "perm_role": [{"id": 71, "number": "R1", "name": "销售员", "users": [2], "entryentity": [{"entitynum": "sm_salorder", "permitem": "47150e89000000ac"}]}],
          "bos_devportal_bizapp": [{"id": "/JJVQ13HQZAJ", "number": "sm", "name": "销售管理", "menuentry": [{"menuid": "M100", "menuname": "销售订单", "formid": "sm_salorder"}]},
                                   {"id": "/JJVO8XV9MVB", "number": "pm", "name": "采购管理", "menuentry": [{"menuid": "M200", "menuname": "采购订单", "formid": "pm_purorderbill"}]}],
          "bos_formmeta": [{"id": "msbd_card_sales", "number": "msbd_card_sales", "name": "销售看板", "inheritpath": "3UG=3CWH7BPC/A1", "type": "0", "bizappid": "/JJVQ13HQZAJ"},
                           {"id": "msbd_card_sales_ext", "number": "msbd_card_sales_ext", "name": "销售看板扩展", "inheritpath": "3UG=3CWH7BPC/A1", "type": "2", "bizappid": "/JJVQ13HQZAJ"},
                           {"id": "msbd_card_purchase", "number": "msbd_card_purchase", "name": "采购看板", "inheritpath": "3UG=3CWH7BPC/A1", "type": "0", "bizappid": "/JJVO8XV9MVB"}],
          "msbd_wrokbench_scheme": [{"id": 801, "number": "SYS", "name": "系统方案", "schemetype": "0", "formnum": "msbd_workbench_tpl",
              "ismultiorg": "1", "enable": true, "isedit": true, "layout": "[{\\"i\\": \\"1001\\", \\"x\\": 0, \\"y\\": 0, \\"w\\": 6, \\"h\\": 4}]"}]}}""";

    @BeforeEach
    void saveData() {
        Database.clear();
        // OrderedField keeps each object's keys in the order they are written.
        JSONObject data = JSON.parseObject(DATA, Feature.OrderedField);
        // Item keys become the tile suffixes read by tile(). Item 2 has an empty scheme, so it
        // covers every order. Item 3 names a scheme id that has no row.
        Map<String, Object> items = Map.of(
            "1", Map.of("entityid", "sm_salorder", "filterschema", "FS1", "datatype", "count", "numtitle", "[zh_CN=已审核订单]"),
            "2", Map.of("entityid", "sm_salorder", "filterschema", "", "datatype", "sum", "sumfield", "totalallamount",
                "unit", "1000", "scale", "2", "numtitle", "[zh_CN=订单金额]"),
            "3", Map.of("entityid", "sm_salorder", "filterschema", "GONE", "datatype", "count", "numtitle", "[zh_CN=已删方案]"));
        // The items map is serialized into the config string. The whole card config is then
        // serialized again in the next statement, so it sits in the conf row as a JSON string
        // value, not as a nested object.
        String config = JSON.toJSONString(Map.of("cardType", "msbd_card_billstats_list", "cardtitle", "单据统计",
            "config", JSON.toJSONString(items)));
        // Card id 1001 and scheme 801 tie this row to the system scheme's layout entry, so the
        // desk shows this card.
        data.getJSONObject("data").put("msbd_workbenchcardconf", JSON.parseArray("[{\"id\": 901, \"scheme\": 801, \"cardid\": \"1001\","
            + " \"cardtype\": \"msbd_card_billstats_list\", \"cardtitle\": \"单据统计\", \"config\": " + JSON.toJSONString(config) + "}]"));
        assertEquals(0, ScenarioRunner.run(data));
    }

    /**
     * Looks up the control named iconap plus the item key. String.valueOf turns a missing tile
     * into "null", so the assertion fails and prints that value instead of throwing.
     */
    private static String tile(HostView card, String index) {
        return String.valueOf(((Map<?, ?>) card.describe().get("controls")).get("iconap" + index));
    }

    @Test
    void cardCountsAndSumsAndTakesNewItem() {
        HostView desk = (HostView) FormHost.open("msbd_workbench_tpl", null);
        List<FormShowParameter> shown = desk.getShownForms();
        // The card is the last form the desk showed. Opening it with the desk as parent lets its
        // later callbacks reach the desk's page cache.
        HostView card = FormHost.open(shown.get(shown.size() - 1), desk);
        // The trailing comma stops a count such as 20 from matching.
        assertTrue(tile(card, "1").contains("caption=2,"), tile(card, "1"));
        // 1234567.891 + 100 + 10 = 1234677.891. Divided by unit 1000 that is 1234.677891, rounded
        // to scale 2 it is 1234.68, and with grouping it shows as 1,234.68.
        assertTrue(tile(card, "2").contains("caption=1,234.68,"), tile(card, "2"));
        assertTrue(tile(card, "3").contains("引用的方案已经删除，暂不计算。"), tile(card, "3"));

        ((Control) card.getControl("addbtn")).click();
        HostView config = FormHost.open(card.getShownForms().get(0), card);
        config.getModel().setValue("formname", "销售订单");
        config.getModel().setValue("formnum", "sm_salorder");
        config.getModel().setValue("filterschema", "FS1");
        ((Control) config.getControl("btn_finish")).click();
        // Three seeded items give 3. The added item raises it to 4, and its tile takes 4 as
        // suffix. Since it reuses FS1, it counts the same two orders.
        assertEquals("4", card.getPageCache().get("maxCount"));
        assertTrue(tile(card, "4").contains("caption=2,"), tile(card, "4"));
        assertTrue(desk.getPageCache().get("cache_allCardConfig").contains("FS1"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void customCardFormAndDefaultParams() {
        HostView picker = (HostView) FormHost.open("msbd_card_customformlist", null);
        BillList list = picker.getControl("billlistap");
        assertEquals(1, list.getRows().size());
        ((Control) picker.getControl("btn_ok")).click();
        assertTrue(String.valueOf(picker.describe().get("messages")).contains("请先选择表单！"));
        // Number and name are set by hand because the returned map takes formNum from the number
        // and formName from the name.
        kd.bos.entity.datamodel.ListSelectedRow row = new kd.bos.entity.datamodel.ListSelectedRow("msbd_card_sales");
        row.setNumber("msbd_card_sales");
        row.setName("销售看板");
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        rows.add(row);
        list.setSelectedRows(rows);
        ((Control) picker.getControl("btn_ok")).click();
        assertEquals(Map.of("formNum", "msbd_card_sales", "formName", "销售看板"), picker.describe().get("returnData"));

        FormShowParameter p = new FormShowParameter();
        p.setFormId("msbd_card_customparam");
        // Existing parameters arrive as a JSON string. The org entry fills row 0, so the row
        // created below is row 1, which is why paramvalue is set at index 1.
        p.setCustomParam("params", "{\"org\":\"100\"}");
        HostView params = FormHost.open(p, null);
        params.getModel().setValue("paramname", "days", params.getModel().createNewEntryRow("entryentity"));
        params.getModel().setValue("paramvalue", "7", 1);
        ((Control) params.getControl("btnok")).click();
        assertEquals(Map.of("org", "100", "days", "7"), params.describe().get("returnData"));
    }
}
