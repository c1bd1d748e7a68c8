/*
 * Each test seeds only system scheme 801 with card 1001 and opens the desk as user 2. The scheme
 * the desk chose is read from page cache key pgCache_currentScheme. Saved personal schemes are
 * found by querying type "1" schemes created by that user. Desk actions go through the grid
 * container's itemClick with an action key and a params map. The dialog chain goes through
 * ScenarioRunner.step, whose returned map lists the desk's child forms and its final page cache.
 */
package kd.mpscmm.msbd.workbench.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.ext.form.container.GridContainer;
import kd.bos.form.control.TreeMenu;
import kd.bos.host.Database;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.host.ScenarioRunner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.workbench.util.CardUtils;

/**
 * 工作台桌面：按用户取方案（无个人方案时用共享给其用户组、角色的方案，再用系统方案）并显示卡片；另存个人方案，再次另存时确认覆盖；
 * 添加卡片、选单据配置单据统计卡片、修改卡片标题的对话框从桌面打开，结果记入卡片配置；收藏菜单打开。
 */
class WorkBenchTplFormPluginTest {

    /**
     * 801 has no shares, so a fresh desk can only fall back to it.
     */
    private static final String DATA = """
        {"context": {"userId": 2, "orgId": 100, "userName": "张三"},
         "data": {
          "bos_user": [{"id": 1, "number": "admin", "name": "管理员"}, {"id": 2, "number": "u2", "name": "张三"}],
          "msbd_wrokbench_scheme": [{"id": 801, "number": "SYS", "name": "系统方案", "schemetype": "0",
              "formnum": "msbd_workbench_tpl", "ismultiorg": "1", "enable": true, "isedit": true, "creator": 1,
              "layout": "[{\\"i\\": \\"1001\\", \\"x\\": 0, \\"y\\": 0, \\"w\\": 6, \\"h\\": 4}]"}],
          "msbd_workbenchcardconf": [{"id": 901, "scheme": 801, "cardid": "1001", "cardtype": "msbd_card_billstats_list",
              "cardtitle": "单据统计", "config": "{\\"cardType\\":\\"msbd_card_billstats_list\\",\\"cardtitle\\":\\"单据统计\\"}"}]}}""";

    /**
     * Width 8. The second save replaces every "8" with "4", and the width is the only 8 in this
     * string, so only the width changes.
     */
    private static final String LAYOUT = "[{\"i\": \"1001\", \"x\": 0, \"y\": 0, \"w\": 8, \"h\": 4}]";

    @BeforeEach
    void saveData() {
        Database.clear();
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
        CardUtils.removeShareIdsCache("msbd"); // the share cache outlives the data
    }

    /**
     * The creator is the context user, so this lists that user's own personal schemes.
     */
    private static List<DynamicObject> userSchemes() {
        return QueryServiceHelper.query("msbd_wrokbench_scheme", "id,name,layout",
            new QFilter[] {new QFilter("schemetype", "=", "1"), new QFilter("creator", "=", 2L)});
    }

    @Test
    void opensSystemSchemeAndSavesUserScheme() {
        HostView desk = (HostView) FormHost.open("msbd_workbench_tpl", null);
        assertEquals("801", desk.getPageCache().get("pgCache_currentScheme"));
        assertTrue(String.valueOf(desk.getShownForms()).contains("msbd_card_billstats_list"));

        GridContainer grid = desk.getControl("gridcontainerap");
        // Type "1" stores the layout as a personal scheme named after the user and switches the
        // desk to it.
        grid.itemClick("saveAsSchemeType", null, Map.of("type", "1", "layout", LAYOUT));
        List<DynamicObject> mine = userSchemes();
        assertEquals(1, mine.size());
        assertEquals("张三的工作台个性方案", mine.get(0).getString("name"));
        assertEquals(String.valueOf(mine.get(0).getLong("id")), desk.getPageCache().get("pgCache_currentScheme"));

        // 已有个人方案：另存时先确认覆盖
        grid.itemClick("saveAsSchemeType", null, Map.of("type", "1", "layout", LAYOUT.replace("8", "4")));
        assertTrue(String.valueOf(desk.describe().get("confirms")).contains("您已有个人方案，确定要覆盖它吗？"));
        // Yes overwrites the existing scheme instead of adding another, so the count stays 1 and
        // the layout now holds width 4.
        desk.answer("Yes");
        assertEquals(1, userSchemes().size());
        assertTrue(userSchemes().get(0).getString("layout").contains("\"w\": 4"));
    }

    @Test
    void groupSchemeComesBeforeSystemSchemeUntilDefaultIsSet() {
        // User 2 is in group 11 and scheme 80000000002 is shared to it, so the user has a shared
        // scheme but no personal one.
        String group = """
            {"data": {
              "bos_usergroup": [{"id": 11, "number": "UG1", "name": "仓管"}],
              "msbd_group_user": [{"id": 1, "group": 11, "user": 2}],
              "msbd_wrokbench_scheme": [{"id": 80000000002, "number": "GRP", "name": "仓管共享方案", "schemetype": "2",
                  "formnum": "msbd_workbench_tpl", "ismultiorg": "1", "enable": true, "creator": 1, "layout": "[]"}],
              "msbd_scheme_group": [{"id": 1, "scheme": 80000000002, "group": 11}]}}""";
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(group, Feature.OrderedField)));
        HostView desk = (HostView) FormHost.open("msbd_workbench_tpl", null);
        assertEquals("80000000002", desk.getPageCache().get("pgCache_currentScheme"));

        GridContainer grid = desk.getControl("gridcontainerap");
        // Once 801 is set as default, a new desk opens on it even though the group share remains.
        grid.itemClick("setDefaultScheme", null, Map.of("schemeId", "801"));
        assertEquals("801", ((HostView) FormHost.open("msbd_workbench_tpl", null)).getPageCache().get("pgCache_currentScheme"));
        // 共享方案不能在桌面删除
        grid.itemClick("deleteScheme", null, Map.of("schemeId", "80000000002"));
        assertTrue(String.valueOf(desk.describe().get("messages")).contains("当前页面只能删除个性方案。"));

        // 共享给角色的方案（平台生成的方案号）：持有该角色的用户每次打开都用它，第二次从共享方案缓存取
        assertEquals(0, ScenarioRunner.run(JSON.parseObject("""
            {"context": {"userId": 3, "orgId": 100}, "data": {"bos_user": [{"id": 3, "number": "u3", "name": "李四"}],
              "perm_role": [{"number": "R1", "name": "仓管员", "users": [3]}],
              "msbd_wrokbench_scheme": [{"number": "ROLE", "name": "仓管员共享方案", "schemetype": "2",
                  "formnum": "msbd_workbench_tpl", "ismultiorg": "1", "enable": true, "creator": 1, "layout": "[]"}],
              "msbd_scheme_role": [{"scheme": {"number": "ROLE"}, "roles": {"number": "R1"}}]}}""", Feature.OrderedField)));
        // The role scheme row was seeded without an id, so its generated id is looked up by
        // number. The relation rows refer to scheme and role by number too. The context is now
        // user 3, who holds R1.
        String role = QueryServiceHelper.queryOne("msbd_wrokbench_scheme", "id", new QFilter[] {new QFilter("number", "=", "ROLE")})
            .getString("id");
        assertEquals(role, ((HostView) FormHost.open("msbd_workbench_tpl", null)).getPageCache().get("pgCache_currentScheme"));
        // The second open must still give the role scheme, this time through the share cache that
        // BeforeEach clears.
        assertEquals(role, ((HostView) FormHost.open("msbd_workbench_tpl", null)).getPageCache().get("pgCache_currentScheme"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void desktopDialogsAddABillCardAndRenameACard() throws Exception {
        // The script's keys, including the #2, #3 and #4 repeats, are kept in the order written by
        // OrderedField. LAYOUT is embedded as a JSON string so the params value is a string, as in
        // the other tests.
        Map<String, Object> desk = (Map<String, Object>) ScenarioRunner.step(JSON.parseObject("""
            {"form": "msbd_workbench_tpl",
             "child": {"click": "vectorap", "child": {}, "closeChild": "[zh_CN=本月订单]"},
             "item": [{"key": "addCard", "params": {"layout": "[]"}}], "child#2": {},
             "closeChild": {"cardType": "msbd_card_billstatsconfig"},
             "child#3": {"click": "formname", "child": {}, "closeChild": {"cache_sel_appNum": "sm", "cache_sel_formnum": "sm_salorder",
               "cache_sel_menuid": "M100"}, "set": {"numtitle": "订单数", "cardtitle": "销售订单"}, "click#2": "btn_finish"},
             "item#2": "saveas", "child#4": {}, "item#3": [{"key": "saveAsSchemeType", "params": {"type": "1", "layout": %s}}]}"""
            .formatted(JSON.toJSONString(LAYOUT)), Feature.OrderedField));
        List<String> opened = ((List<Map<String, Object>>) desk.get("children")).stream().map(c -> (String) c.get("form")).toList();
        // These are only the desk's direct children, in order. The rename dialog opened from the
        // card and the picker opened from the config form are not listed.
        assertEquals(List.of("msbd_card_billstats_list", "msbd_card_addnew", "msbd_card_billstatsconfig", "msbd_scheme_saveas"), opened);
        String cards = String.valueOf(((Map<String, Object>) desk.get("pageCache")).get("cache_allCardConfig"));
        // The plain title typed in the config form is kept in [zh_CN=...] form.
        assertTrue(cards.contains("sm_salorder") && cards.contains("[zh_CN=订单数]"), cards);
        // The rename made before saving must be carried over to the card conf row of the new
        // personal scheme.
        assertEquals("本月订单", QueryServiceHelper.queryOne("msbd_workbenchcardconf", "cardtitle",
            new QFilter[] {new QFilter("scheme", "=", userSchemes().get(0).getLong("id"))}).getString("cardtitle"));
    }

    @Test
    void favouriteMenuOpensItsForm() {
        // Only M100 is registered for app sm, so the later click on M404 finds no menu and reports
        // the failure.
        AppMetadataCache.addMenu("sm", new AppMenuInfo("M100", "销售订单", "sm_salorder"));
        HostView desk = (HostView) FormHost.open("msbd_workbench_tpl", null);
        TreeMenu menu = desk.getControl("favoritemenu");
        menu.treeMenuClick("sm", "M100");
        assertTrue(String.valueOf(desk.getShownForms()).contains("formId=sm_salorder"));
        menu.treeMenuClick("sm", "M404");
        assertTrue(String.valueOf(desk.describe().get("messages")).contains("查询菜单信息失败"));
    }
}
