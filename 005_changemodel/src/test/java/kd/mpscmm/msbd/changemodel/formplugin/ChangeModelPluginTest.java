/*
 * Exercises the change scheme designer form plat_changemodel, through scripted steps and through a
 * host view opened directly. The F7 pickers are checked by the filters they open with: the change
 * bill picker only gives a tip until a source bill is set, and after that it is narrowed to one
 * bill. Saving after auto field matching fills mappingentity from the bill tree and sets, row by
 * row, whether canenable is open. A revise scheme is checked for its defaults and its custom
 * parameter, and a rule editor round trip stores a validation rule as JSON on a row.
 */
package kd.mpscmm.msbd.changemodel.formplugin;

import static kd.mpscmm.msbd.changemodel.ChangeModelTestData.step;
import static kd.mpscmm.msbd.changemodel.ChangeModelTestData.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Toolbar;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.changemodel.ChangeModelTestData;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;

/**
 * 变更方案设计器：变更单据只能选有白名单的单据，先选变更单据才能选变更单，变更单只能选继承它的单据；按单据树生成并自动匹配字段映射，白名单字段可变更、黑名单字段不可；
 * 反写条件按源单字段树设置；修订方案的可修订字段与自定义参数；在规则编辑器里加校验规则。
 */
class ChangeModelPluginTest {

    @BeforeEach
    void saveData() {
        // Loads only the default fixtures; each test builds its own scheme through the form.
        ChangeModelTestData.load();
    }

    @Test
    @SuppressWarnings("unchecked")
    void changeSchemeMapsTheBillTreeByTheLists() throws Exception {
        // Opening the xbill picker with no srcbill set yields only a tip and opens no lookup.
        Map<String, Object> noSrc = step("{\"form\": \"plat_changemodel\", \"f7\": \"xbill\"}");
        assertEquals(List.of("tip: 选择变更单前，请先选择变更单据。"), noSrc.get("messages"));
        // The srcbill picker opens filtered to a fixed id list, here only conm_purcontract.
        assertTrue(String.valueOf(step("{\"form\": \"plat_changemodel\", \"f7\": \"srcbill\"}").get("shownForms"))
            .contains("filter=[id in ('conm_purcontract')]"));
        // Once srcbill is set, the xbill picker narrows to conm_xpurcontract; shown forms come
        // back as text, so the filter is matched as a substring.
        assertTrue(String.valueOf(step("{\"form\": \"plat_changemodel\", \"set\": {\"srcbill\": \"conm_purcontract\"}, \"f7\": \"xbill\"}")
            .get("shownForms")).contains("filter=[id in ('conm_xpurcontract')]"));
        // 反写条件：按源单的字段树（基础资料字段只带编码、名称）打开条件设置
        String wbCondition = String.valueOf(step("{\"form\": \"plat_changemodel\", \"set\": {\"srcbill\": \"conm_purcontract\"},"
            + " \"click\": \"wbcondition\"}").get("shownForms"));
        // Finding contparties.number in the text of the shown msbd_condition form confirms that
        // the field tree came from conm_purcontract.
        assertTrue(wbCondition.contains("formId=msbd_condition") && wbCondition.contains("\"id\":\"contparties.number\""), wbCondition);

        // The fields are filled, btn_automatchfield is pressed and then save is clicked, in that
        // order, so the mapping rows exist by the time save runs.
        Map<String, Object> form = step("{\"form\": \"plat_changemodel\", \"set\": {\"number\": \"CM1\", \"name\": \"采购合同变更\","
            + " \"srcbill\": \"conm_purcontract\", \"xbill\": \"conm_xpurcontract\", \"xbilllog\": \"plat_xbilllog\"},"
            + " \"item\": \"btn_automatchfield\", \"click\": \"save\"}");
        assertEquals(List.of("save: success"), form.get("operations"));
        Map<String, Object> controls = (Map<String, Object>) form.get("controls");
        // After save, the rowcancel control is both visible and enabled.
        assertEquals(Map.of("visible", true, "enable", true), controls.get("rowcancel"));
        Map<String, Object> canEnable = (Map<String, Object>) controls.get("canenable");
        // The enable state of canenable is set per row: row 0, which maps billno, is locked, while
        // row 2, the header total, is open.
        assertEquals(false, canEnable.get("enable@0"));
        assertEquals(true, canEnable.get("enable@2"));
        // Mapping rows follow bill tree order, so billno comes first and the header total third;
        // display names are the entity caption, a dot, then the field caption.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) values(form).get("mappingentity");
        assertEquals("billno", rows.get(0).get("sourcefield"));
        assertEquals("单据头.金额合计", rows.get(2).get("targetfieldname"));
        // The check does not fix the position of the qty row, so the row is found by searching
        // instead of by index.
        assertTrue(rows.stream().anyMatch(r -> "qty".equals(r.get("sourcefield")) && "物料明细.数量".equals(r.get("sourcefieldname"))));
        // Exactly one scheme is stored for conm_xpurcontract after the save.
        assertEquals(1, QueryServiceHelper.query("plat_changemodel", "id",
            new QFilter[] {new QFilter("xbill", "=", "conm_xpurcontract")}).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void reviseSchemeTakesReviseFieldsAndCustomParameters() throws Exception {
        // changetype B makes this a revise scheme; clicking barcusparm opens the custom parameter
        // form, and closeChild hands back a billentry JSON array as its result.
        Map<String, Object> form = step("{\"form\": \"plat_changemodel\", \"set\": {\"changetype\": \"B\", \"srcbill\": \"conm_purcontract\"},"
            + " \"item\": \"barcusparm\", \"closeChild\": [{\"name\": \"billentry\", \"type\": \"jsonarray\", \"val\": \"{}\"}]}");
        Map<String, Object> values = values(form);
        // The revise type fills updatetype and validoptype with revise and revisevalid, although
        // the test never sets them.
        assertEquals("revise", values.get("updatetype"));
        assertEquals("revisevalid", values.get("validoptype"));
        // The first revisefields row is qty, taken from the source bill chosen above.
        assertEquals("qty", ((List<Map<String, Object>>) values.get("revisefields")).get(0).get("revisefield"));
        // The value returned from the child form is kept as text in customparameter_tag.
        assertTrue(String.valueOf(values.get("customparameter_tag")).contains("\"name\":\"billentry\""));
        assertTrue(String.valueOf(form.get("shownForms")).contains("formId=msbd_customparameter"));
    }

    @Test
    void ruleEditorAddsAValidationRule() {
        // Opened with no pk, so this is a new, unsaved scheme.
        HostView view = (HostView) FormHost.open("plat_changemodel", null);
        // Both bills are set as bos_entityobject records before the toolbar click; the editor's
        // MetaContext then includes changereason from the change bill.
        view.getModel().setValue("srcbill", BusinessDataServiceHelper.loadSingle("conm_purcontract", "bos_entityobject"));
        view.getModel().setValue("xbill", BusinessDataServiceHelper.loadSingle("conm_xpurcontract", "bos_entityobject"));
        ((Toolbar) view.getControl("tbar_validcondition")).itemClick("btnadd", null);
        // The editor is the last form the view has shown.
        FormShowParameter editor = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("plat_validationedit", editor.getFormId());
        assertTrue(String.valueOf((Object) editor.getCustomParam("MetaContext")).contains("Key=changereason"));

        ConditionValidation rule = new ConditionValidation();
        rule.setDescription(new LocaleString("变更原因必填"));
        rule.setMessage(new LocaleString("请填写变更原因。"));
        rule.setExpression("changereason is not null");
        // Firing the editor's close callback with the rule stands for the user confirming it; the
        // plugin copies the description to desc and serialises the rule into
        // validconditionjson_tag on row 0.
        view.fireClosed(editor.getCloseCallBack(), rule);
        assertEquals("变更原因必填", view.getModel().getValue("desc", 0));
        // convertStringToValidate turns that JSON back into a rule, and the rule comes back
        // enabled although the test never set Enabled.
        ConditionValidation saved = ChangeModelHelper.convertStringToValidate((String) view.getModel().getValue("validconditionjson_tag", 0));
        assertEquals("changereason is not null", saved.getExpression());
        assertTrue(saved.getEnabled());
    }
}
