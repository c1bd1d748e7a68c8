/*
 * Saves scheme 801 through its form and checks that each group and user entry becomes a relation
 * row. Reopening the scheme must read those rows back into its tabs. The F7 check fires the group
 * field's before-select event on a bare list parameter and reads the filter added to it. The
 * second test saves a new scheme and follows the relation's reference back to its number.
 */
package kd.mpscmm.msbd.workbench.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.Database;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.host.ScenarioRunner;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工作台方案共享：保存时把用户组、用户写入关系表，重新打开时回填页签；用户组 F7 排除已选的组。
 */
class WorkBenchSchemeEditPluginTest {

    private static final String DATA = """
        {"data": {
          "bos_user": [{"id": 1, "number": "admin", "name": "管理员"}, {"id": 2, "number": "u2", "name": "张三"}],
          "bos_usergroup": [{"id": 11, "number": "UG1", "name": "仓管"}, {"id": 12, "number": "UG2", "name": "销售"}],
          "msbd_wrokbench_scheme": [{"id": 801, "number": "S1", "name": "共享方案", "schemetype": "2",
              "formnum": "msbd_workbench_tpl", "enable": true, "isedit": true, "creator": 1}]}}""";

    @BeforeEach
    void saveData() {
        Database.clear();
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
    }

    @Test
    void savesShareRelationsAndFiltersChosenGroups() {
        HostView scheme = (HostView) FormHost.open("msbd_wrokbench_scheme", 801L);
        // createNewEntryRow returns the new row's index, which setValue needs in order to target
        // that row.
        scheme.getModel().setValue("groupid", 11L, scheme.getModel().createNewEntryRow("usergroup"));
        scheme.getModel().setValue("userid", 2L, scheme.getModel().createNewEntryRow("userentryentity"));
        assertTrue(scheme.invokeOperation("save").isSuccess());

        // group.number reads through the reference: group 11 has number UG1.
        DynamicObjectCollection groups = QueryServiceHelper.query("msbd_scheme_group", "scheme,group.number", null);
        assertEquals(1, groups.size());
        assertEquals("UG1", groups.get(0).getString("group.number"));
        assertEquals(1, QueryServiceHelper.query("msbd_scheme_users", "users", null).size());

        HostView again = (HostView) FormHost.open("msbd_wrokbench_scheme", 801L);
        assertEquals(1, again.getModel().getEntryRowCount("usergroup"));
        assertEquals(1, again.getModel().getEntryRowCount("userentryentity"));

        ListShowParameter f7 = new ListShowParameter();
        f7.setCloseCallBack(new CloseCallBack(again.getControl("groupid"), "groupid"));
        BasedataEdit edit = again.getControl("groupid");
        // Group 11 is already in the reopened usergroup tab, so the filter must exclude that id.
        edit.fireBeforeF7Select(new BeforeF7SelectEvent(edit, null, -1, f7));
        assertEquals("[id not in (11)]", String.valueOf(f7.getListFilterParameter().getQFilters()));
    }

    @Test
    void newSchemeRelationsPointToIt() {
        // A null id opens a blank scheme. The relation must point at the id assigned during save,
        // checked through its number S2.
        HostView scheme = (HostView) FormHost.open("msbd_wrokbench_scheme", null);
        scheme.getModel().setValue("number", "S2");
        scheme.getModel().setValue("schemetype", "2");
        scheme.getModel().setValue("groupid", 12L, scheme.getModel().createNewEntryRow("usergroup"));
        assertTrue(scheme.invokeOperation("save").isSuccess());
        DynamicObjectCollection groups = QueryServiceHelper.query("msbd_scheme_group", "scheme.number", null);
        assertEquals("S2", groups.get(0).getString("scheme.number"));
    }
}
