/*
 * Tests the read side of the change log against the shared scheme and bill fixtures. Submitting
 * change bill 200 puts source bill 100 into a changing state. The log written by that submit is
 * then read back by version, by field per entry row, as a tree, and as styles on open forms. The
 * field map is built once and reused to mark the source form, while the change bill is marked from
 * its own map, looked up by both the source id and the change bill id. Every read depends on the
 * submit step running first.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import static kd.mpscmm.msbd.changemodel.ChangeModelTestData.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.changemodel.ChangeModelTestData;
import kd.mpscmm.msbd.changemodel.business.xlog.builder.XlogTreeBuilder;

/**
 * 其他应用调用的日志帮助类：源单是否变更中、最新日志版本、各行变更字段、变更树，以及在源单和变更单上标出变更字段。
 */
class XlogHelperTest {

    @BeforeEach
    void saveData() {
        ChangeModelTestData.load(ChangeModelTestData.SCHEME, ChangeModelTestData.BILLS);
    }

    @Test
    @SuppressWarnings("unchecked")
    void logHelpersReadTheChangeLog() throws Exception {
        // Before any submit the source has no change in progress, which shows that the fixtures
        // start unchanged.
        assertFalse(XlogHelper.isBillChanging(100L, "conm_purcontract"));
        // Sets qty on row 0 and the header totalamount, then submits; this creates the log rows
        // read below.
        step("{\"form\": \"conm_xpurcontract\", \"pk\": 200, \"set\": {\"qty@0\": 12, \"totalamount\": 170}, \"click\": [\"submit\"]}");
        assertTrue(XlogHelper.isBillChanging(100L, "conm_purcontract"));
        // The first submitted change is recorded as srcbillversion 1.
        assertEquals(1, XlogHelper.getLatestVersion(100L, "plat_xbilllog").get("srcbillversion"));

        // The map is keyed by entry name, with HEAD for header fields, and then by row id; row 0
        // of billentry has id 1001 here, so its qty is found under that key.
        Map<String, Map<String, List<String>>> fields = XlogHelper.getLogFieldsMap(100L, "plat_xbilllog", false);
        // Header fields sit under a single inner key, so the test takes the first value instead of
        // naming the key.
        assertEquals(List.of("totalamount"), fields.get("HEAD").values().iterator().next());
        assertEquals(List.of("qty"), fields.get("billentry").get("1001"));

        // The tree builder gets the row id to sequence map of the loaded source; a non-empty child
        // list shows the latest version produced nodes.
        TreeNode tree = new XlogTreeBuilder(100L, "conm_purcontract",
            XlogHelper.getEntryIdSeqMap(BusinessDataServiceHelper.loadSingle(100L, "conm_purcontract")), "plat_xbilllog")
            .buildLastestVerTree();
        assertTrue(tree.getChildren() != null && !tree.getChildren().isEmpty());

        IFormView source = FormHost.open("conm_purcontract", 100L);
        // Marking writes styles into the host view's controls, which describe() exposes: a header
        // field gets a style on its own control, and an entry field gets a cellStyles item of the
        // form field@row followed by the style value.
        ChangeContentHelper.markChangeField(source, fields);
        Map<String, Object> controls = (Map<String, Object>) ((HostView) source).describe().get("controls");
        assertTrue(String.valueOf(controls.get("totalamount")).contains("#ffebd2"), String.valueOf(controls));
        assertEquals(Map.of("cellStyles", List.of("qty@0 #ffebd2")), controls.get("billentry"));

        BillShowParameter xBillShow = new BillShowParameter();
        xBillShow.setFormId("conm_xpurcontract");
        xBillShow.setPkId(200L);
        // Before the change bill view is opened and marked, it is given the scheme's entry and
        // operation map as the XBillEntryAndOp custom parameter.
        xBillShow.setCustomParam("XBillEntryAndOp",
            ChangeModelHelper.getXBillEntryAndOp(BusinessDataServiceHelper.loadSingle(1L, "plat_changemodel")));
        HostView xBill = FormHost.open(xBillShow, null);
        // The log is looked up by source id 100 and change bill id 200 together, so only this
        // change bill's fields are marked.
        ChangeContentHelper.markChangeField4XBill(xBill, XlogHelper.getXBillLogFieldsMap(100L, 200L, "plat_xbilllog"));
        assertEquals(Map.of("cellStyles", List.of("qty@0 #ffebd2")), ((Map<String, Object>) xBill.describe().get("controls")).get("billentry"));
    }

    @Test
    void logOfFieldsNoLongerOnTheBillReadsAsEmpty() {
        // Adds a log for bill 100 whose only field, oldfield, is not a field of the bill; the
        // scheme, the bills and this log are loaded together.
        ChangeModelTestData.load(ChangeModelTestData.SCHEME, ChangeModelTestData.BILLS,
            "{\"plat_xbilllog\": [{\"id\": 9001, \"srcbillid\": 100, \"entryentity\": [{\"fieldkey\": \"oldfield\"}]}]}");
        // With that log in place, the row id to sequence map for bill 100 is expected to come back
        // empty.
        assertEquals(Map.of(), XlogHelper.getEntryIdSeqMap(BusinessDataServiceHelper.loadSingle(100L, "conm_purcontract")));
    }
}
