/*
 * Drives the quote factor form directly through the form host. Clicking the factor field is
 * refused until a quote bill is chosen; after that the click opens a field picker, and its
 * returned value lands in the entry row. Audit operations then check that only one audited,
 * enabled factor may exist per quote bill. Seed factor 501 is audited and 502 is submitted, both
 * enabled for the same bill, which is why the first audit of 502 fails.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Database;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.host.ScenarioRunner;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** 取价因素：选择取价单据的可更新字段；审核时同一取价单据只允许一条已审核可用的记录。 */
class QuoteFactorPluginTest {

    @BeforeEach
    void saveData() {
        Database.clear();
        assertEquals(0, ScenarioRunner.run(JSON.parseObject("""
            {"data": {"bos_entityobject": [{"id": "pm_purorderbill", "number": "pm_purorderbill", "name": "PO"}],
              "plat_quotefactor": [
                {"id": 501, "number": "QF-1", "status": "C", "enable": "1", "quotebill": {"id": "pm_purorderbill"}},
                {"id": 502, "number": "QF-2", "status": "B", "enable": "1", "quotebill": {"id": "pm_purorderbill"}}]}}
            """, Feature.OrderedField)));
    }

    @Test
    void pickFieldThenAudit() {
        HostView v = (HostView) FormHost.open("plat_quotefactor", null);
        // quotebill is still empty here, so the click must only add a message.
        v.getControl("quotefactorname").click();
        assertTrue(v.describe().get("messages").toString().contains("请先选择取价单据"));

        v.getModel().setValue("quotebill", "pm_purorderbill");
        // An entry row must exist because the picked field is written into row 0.
        v.getModel().createNewEntryRow("entryentity");
        v.getControl("quotefactorname").click();
        FormShowParameter shown = v.getShownForms().get(0);
        assertEquals("botp_selectfield", shown.getFormId());
        // The tree handed to the picker must include the price field of the chosen bill.
        assertTrue(String.valueOf((Object) shown.getCustomParam("treenodes")).contains("\"id\":\"price\""));
        CloseCallBack cb = shown.getCloseCallBack();
        // Simulates the picker closing with the selected field key, which the plugin's close
        // handler writes into quotefactornumber of row 0.
        v.fireClosed(cb, "billentry.price");
        assertEquals("billentry.price", v.getModel().getValue("quotefactornumber", 0));

        // 502 cannot be audited while 501 is audited for the same bill; after 501 is unaudited the
        // same audit succeeds.
        OperationResult r = OperationServiceHelper.executeOperate("audit", "plat_quotefactor", new Object[] {502L}, null);
        assertFalse(r.isSuccess());
        OperationServiceHelper.executeOperate("unaudit", "plat_quotefactor", new Object[] {501L}, null);
        assertTrue(OperationServiceHelper.executeOperate("audit", "plat_quotefactor", new Object[] {502L}, null).isSuccess());
    }
}
