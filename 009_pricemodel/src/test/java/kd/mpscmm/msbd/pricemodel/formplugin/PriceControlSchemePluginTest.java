/*
 * Covers two sides of the price-control forms: licence refusals when listing or opening quote and
 * price-control forms, and scheme editing. For editing, the plugin is driven by hand through its
 * lifecycle starting after the check. Only one organisation and two bill types are seeded.
 */
package kd.mpscmm.msbd.pricemodel.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.host.Database;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.host.ScenarioRunner;

/**
 * 许可校验：取价方案、取价策略列表和限价方案在替身许可服务下拒绝打开。校验之后的限价方案编辑从校验之后开始（不经过校验）：
 * 未选来源单据时选字段提示，选了来源单据和限价单据后自动匹配同名字段。
 */
class PriceControlSchemePluginTest {

    static final String DATA = """
        {"context": {"userId": 1, "orgId": 100}, "data": {
          "bos_org": [{"id": 100, "number": "O1", "name": "org"}],
          "bos_entityobject": [{"id": "pm_purorderbill", "number": "pm_purorderbill", "name": "采购订单"},
            {"id": "sm_salorder", "number": "sm_salorder", "name": "销售订单"}]}}
        """;

    @BeforeEach
    void saveData() {
        Database.clear();
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
    }

    /**
     * Runs one scenario step and casts the returned description to a map.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> step(String json) throws Exception {
        return (Map<String, Object>) ScenarioRunner.step(JSON.parseObject(json, Feature.OrderedField));
    }

    @Test
    void licenceGatesRefuse() throws Exception {
        // Each refusal message names the application whose licence is missing: sales for
        // sm_quotescheme and the pms_ forms, purchase for pm_quotestrategy.
        assertEquals(List.of("error: 没有在“财务+供应链+制造”分组中。销售管理应用许可，请联系管理员"),
            step("{\"list\": \"sm_quotescheme\"}").get("messages"));
        assertEquals(List.of("error: 没有在“财务+供应链+制造”分组中。采购管理应用许可，请联系管理员"),
            step("{\"list\": \"pm_quotestrategy\"}").get("messages"));
        // Opening a form, unlike listing, also closes it, reported as closed=true next to the
        // message.
        Map<String, Object> scheme = step("{\"form\": \"pms_pricecontrolscheme\"}");
        assertEquals(true, scheme.get("closed"));
        assertEquals(List.of("error: 没有在“财务+供应链+制造”分组中。销售管理应用许可，请联系管理员"), scheme.get("messages"));
        Map<String, Object> strategy = step("{\"form\": \"pms_pricecontrolstrategy\"}");
        assertEquals(true, strategy.get("closed"));
        // The strategy form repeats the scheme form's message exactly.
        assertEquals(scheme.get("messages"), strategy.get("messages"));
    }

    @Test
    void behindTheCheckFieldsAreMatched() {
        // Opens a new scheme form with a null primary key; the plugin under test is then attached
        // by hand.
        HostView v = (HostView) FormHost.open("msbd_pricecontrolscheme", null);
        PriceControlSchemePlugin p = new PriceControlSchemePlugin();
        p.setView(v);
        // setView comes before the plugin joins the view, and registering it as a model change
        // listener lets the setValue calls below reach it.
        v.getPlugins().add(p);
        ((AbstractFormDataModel) v.getModel()).addDataModelChangeListener(p);
        EventObject e = new EventObject(v);
        // Lifecycle calls run in form order: register listeners, then create new data, then bind
        // data.
        p.registerListener(e);
        p.afterCreateNewData(e);
        p.afterBindData(e);

        ((Control) v.getControl("sourcesignname")).click();
        // Clicking the source-field picker before controlsource is set yields only a tip.
        assertEquals(List.of("tip: 请先选择限价来源单据。"), v.describe().get("messages"));

        v.getModel().setValue("controlsource", "pm_purorderbill");
        v.getModel().setValue("controlentity", "sm_salorder");
        // A mapping row must exist before sourcesign can be set on row 0.
        v.getModel().createNewEntryRow("mappingentry");
        v.getModel().setValue("sourcesign", "billentry.material", 0);
        ((Toolbar) v.getControl("advcontoolbarap")).itemClick("btnautomatch", null);
        // Auto-match copied the same field path, billentry.material, into controlsign on row 0.
        assertEquals("billentry.material", v.getModel().getValue("controlsign", 0));
        // The new scheme's org holds organisation 100, the context organisation of the seed.
        assertEquals(100L, ((kd.bos.dataentity.entity.DynamicObject) v.getModel().getValue("org")).getPkValue());
    }
}
