/*
 * Drives calculation-strategy forms through their dialogs. A formula is built from tree nodes and
 * operator buttons and syntax-checked before the dialog closes. A result field is picked from the
 * bill's field tree. Formula rows whose process factor another formula uses cannot be deleted.
 * Dialogs come from the parent's getShownForms in the order they were shown.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.advanceprice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.TreeView;
import kd.bos.host.Database;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.host.ScenarioRunner;

/** 计算策略：公式对话框（树节点、运算符、语法检查、翻译）与取价字段对话框。 */
class PriceCalStrategyPluginTest {

    @BeforeEach
    void saveData() {
        Database.clear();
        // G1 and P1 are scheme groups named last deal and cost. CS-3's second formula produces P1
        // and its third formula uses P1.
        assertEquals(0, ScenarioRunner.run(JSON.parseObject("""
            {"data": {"bos_entityobject": [{"id": "pm_purorderbill", "number": "pm_purorderbill", "name": "PO"}],
              "msbd_quoteschemegroup": [{"id": 901, "number": "G1", "name": "last deal", "status": "C", "pricesource": "A"},
                {"id": 902, "number": "P1", "name": "cost", "status": "C", "pricesource": "B"}],
              "msbd_calculationstrategy": [{"id": 952, "number": "CS-2", "quoteentity": {"id": "pm_purorderbill"},
                "factor": [{"quoteschemegroup": {"number": "G1"}}]},
                {"id": 953, "number": "CS-3", "quoteentity": {"id": "pm_purorderbill"}, "factor": [{"quoteschemegroup": {"number": "G1"}}],
                "calformula": [{"formula": "G1"}, {"formula": "G1 * 2", "processfactor": {"number": "P1"}}, {"formula": "P1 + 1"}]}]}}
            """, Feature.OrderedField)));
    }

    @Test
    void formulaAndResultField() {
        HostView v = (HostView) FormHost.open("msbd_calculationstrategy", 952L);
        v.getModel().createNewEntryRow("calformula");
        v.getControl("formulades").click();
        // The first shown form is the formula dialog, opened with v as parent so OK writes back
        // into the new row.
        HostView formula = FormHost.open(v.getShownForms().get(0), v);
        TreeView tree = formula.getControl("tv_fields");
        tree.treeNodeClick("0", "G1");
        // Node G1 followed by the multiplication button leaves the expression ending in an
        // operator, so OK reports a syntax error and the dialog stays open.
        formula.getControl("btnmultiplication").click();
        formula.getControl("btnok").click();
        assertTrue(formula.describe().get("messages").toString().contains("表达式有语法错误"));
        assertFalse(formula.describe().containsKey("closed"));

        // Setting fexpression replaces the whole text, so the next two clicks make it 1.1 times
        // G1.
        formula.getModel().setValue("fexpression", "1.1");
        formula.getControl("btnmultiplication").click();
        tree.treeNodeClick("0", "G1");
        formula.getControl("btnok").click();
        // The description shows the group's name instead of its number, G1 becoming last deal,
        // with the spacing exactly as asserted.
        assertEquals("1.1 *  last deal ", v.getModel().getValue("formulades", 0));

        v.getControl("quotesignname").click();
        // The field dialog is the second shown form, index 1.
        HostView field = FormHost.open(v.getShownForms().get(1), v);
        ((TreeView) field.getControl("tv_fields")).treeNodeClick("billentry", "price");
        field.getControl("btnok").click();
        assertEquals("billentry.price", v.getModel().getValue("quotesign", 0));
        // Save succeeds with the new row carrying both a formula and a result field.
        assertTrue(v.invokeOperation("save").isSuccess());
    }

    @Test
    void referencedProcessFactorIsNotDeleted() {
        HostView v = (HostView) FormHost.open("msbd_calculationstrategy", 953L);
        ((AbstractGrid) v.getControl("calformula")).selectRows(new int[] {0, 1}, 1);
        // Rows 0 and 1 are deleted together, but row 1 defines P1, which row 2 uses. The delete is
        // refused as a whole, so all three rows remain, including row 0.
        v.getModel().deleteEntryRows("calformula", new int[] {0, 1});
        assertEquals(3, v.getModel().getEntryRowCount("calformula"));
        assertTrue(v.describe().get("messages").toString().contains("已被计算公式使用"));
    }
}
