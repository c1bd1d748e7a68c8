/*
 * Checks the quote scheme group form and its operations. A bill field chosen in the field dialog
 * becomes the group's quotesign, and the new group then saves and submits. Submit validation is
 * run on a badly seeded group, and unaudit on a group that a calculation strategy lists as a
 * factor.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.advanceprice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.TreeView;
import kd.bos.host.Database;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.host.ScenarioRunner;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** 取价方案组：选择取价单据字段作为价格来源；提交校验编码与数值字段；反审核提示被引用。 */
class PriceSchemeGroupPluginTest {

    @BeforeEach
    void saveData() {
        Database.clear();
        // G1 is audited and referenced by CS-1. 2bad is unaudited, its number starts with a digit
        // and its quotesign is a material field, giving its submit two problems to report.
        assertEquals(0, ScenarioRunner.run(JSON.parseObject("""
            {"data": {"bos_entityobject": [{"id": "pm_purorderbill", "number": "pm_purorderbill", "name": "PO"}],
              "msbd_quoteschemegroup": [
                {"id": 901, "number": "G1", "status": "C", "quoteentity": {"id": "pm_purorderbill"}, "mulprice": "C"},
                {"id": 902, "number": "2bad", "status": "A", "quoteentity": {"id": "pm_purorderbill"}, "mulprice": "A",
                 "pricesource": "C", "quotesign": "billentry.material"}],
              "msbd_calculationstrategy": [{"id": 951, "number": "CS-1", "factor": [{"quoteschemegroup": {"number": "G1"}}]}]}}
            """, Feature.OrderedField)));
    }

    @Test
    void billFieldSubmitAndUnaudit() {
        HostView v = (HostView) FormHost.open("msbd_quoteschemegroup", null);
        v.getModel().setValue("number", "G3");
        v.getModel().setValue("quoteentity", "pm_purorderbill");
        v.getModel().setValue("mulprice", "A");
        v.getModel().setValue("pricesource", "C");
        // The picker opens as the first shown form and, after OK, writes the chosen path into
        // quotesign.
        v.getControl("quotesignname").click();
        HostView dialog = FormHost.open(v.getShownForms().get(0), v);
        ((TreeView) dialog.getControl("tv_fields")).treeNodeClick("billentry", "price");
        dialog.getControl("btnok").click();
        assertEquals("billentry.price", v.getModel().getValue("quotesign"));
        assertTrue(v.invokeOperation("save").isSuccess());
        // Save and then submit both succeed for the new group G3.
        assertTrue(v.invokeOperation("submit").isSuccess());

        OperationResult bad = OperationServiceHelper.executeOperate("submit", "msbd_quoteschemegroup", new Object[] {902L}, null);
        assertFalse(bad.isSuccess());
        // Both errors arrive under the first validate error of record 902, one for the number and
        // one for the field.
        assertEquals(2, bad.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().size());

        OperationResult unaudit = OperationServiceHelper.executeOperate("unaudit", "msbd_quoteschemegroup", new Object[] {901L}, null);
        // Unaudit of 901 is refused with a message naming the calculation strategy, because CS-1
        // lists G1 as a factor.
        assertTrue(unaudit.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage().contains("计算策略"));
    }
}
