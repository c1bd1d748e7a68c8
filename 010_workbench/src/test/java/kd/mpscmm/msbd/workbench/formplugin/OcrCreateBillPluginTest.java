/*
 * Runs the photo-to-receipt flow end to end. Image files are put in the temporary file cache and
 * attached to the scanner form, whose confirm operation returns one recognition result per image.
 * Those results go as a custom parameter to the create-bill form, which fills its entry rows.
 * confirmgen then pushes down from the purchase order and leaves the generated receipts as return
 * data. The seed includes a learned mapping from NUT-X to material 42 and a purchase order with
 * two lines. The test also checks that a newly recognized value is stored as a mapping.
 */
package kd.mpscmm.msbd.workbench.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.host.Database;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.host.ScenarioRunner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 拍照生成收货单：影像识别（OCR、提示词服务）返回识别结果；生成界面按识别结果匹配物料、单位、仓库，
 * 由采购订单下推收货单并回填数量、重算；学习识别值到基础资料的映射。识别不到的图片返回失败信息。
 */
class OcrCreateBillPluginTest {

    private static final String DATA = """
        {"data": {
          "bos_org": [{"id": 100, "number": "O1", "name": "总部"}],
          "bd_measureunits": [{"id": 21, "number": "PCS", "name": "个"}],
          "bd_warehouse": [{"id": 31, "number": "W1", "name": "原料仓"}],
          "bd_material": [{"id": 41, "number": "M1", "name": "螺栓", "baseunit": 21, "masterid": 41},
                          {"id": 42, "number": "M2", "name": "螺母", "baseunit": 21}],
          "bd_materialinventoryinfo": [{"id": 141, "number": "M1", "name": "螺栓", "masterid": 41},
                                       {"id": 142, "number": "M2", "name": "螺母", "masterid": 42}],
          "im_warehousesetup": [{"id": 91, "org": 100, "warehouse": 31, "startstatus": "B"}],
          "msbd_ocr_resultmap": [{"id": 71, "groupkey": "bd_material", "ocrresult": "NUT-X", "finalresult": 42}],
          "pm_purorderbill": [{"id": 501, "billno": "PO-1", "billstatus": "C", "org": 100, "billentry": [
              {"id": 5011, "material": 41, "unit": 21, "baseunit": 21, "qty": 10, "price": 2, "priceandtax": 2.26, "taxrate": 13},
              {"id": 5012, "material": 42, "unit": 21, "baseunit": 21, "qty": 20, "price": 1, "priceandtax": 1.13, "taxrate": 13}]}]}}""";

    /**
     * Two blocks separated by a blank line describe two receipt lines against PO-1; the second
     * names its material only by the value held in the learned mapping. The backslash sequences
     * are JSON escapes.
     */
    private static final String RECEIPT = "ordernum: PO-1\\nmaterial: 螺栓\\nqty: 5\\nunit: 个\\nwarehouse: 原料仓\\n\\n"
        + "ordernum: PO-1\\nmaterial: NUT-X\\nqty: 2\\nunit: 个\\nwarehouse: 原料仓";

    @BeforeEach
    void saveData() {
        Database.clear();
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
    }

    /**
     * Saves the text as UTF-8 bytes in the common temporary file cache and returns the URL the
     * scanner attachment points to.
     */
    private static String upload(String name, String text) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name,
            text.getBytes(java.nio.charset.StandardCharsets.UTF_8), 3600);
    }

    @Test
    @SuppressWarnings("unchecked")
    void photoBecomesPurchaseReceipt() {
        HostView scanner = (HostView) FormHost.open("msbd_ocr_imagescanner", null);
        AttachmentPanel panel = scanner.getControl("attachmentpanelap");
        // The receipt text is passed through JSON parsing first so the escaped newlines become
        // real line breaks in the uploaded file.
        panel.getAttachmentData().add(Map.of("url", upload("r1.png", JSON.parseObject("{\"t\":\"" + RECEIPT + "\"}").getString("t"))));
        // A file holding only spaces has nothing to recognize; the second result must report
        // failure while the first succeeds.
        panel.getAttachmentData().add(Map.of("url", upload("blank.png", "  ")));
        assertTrue(scanner.invokeOperation("confirm").isSuccess());
        // returnData is converted to a JSON array so each result can be read as a JSON object and
        // passed on unchanged.
        JSONArray results = (JSONArray) JSON.toJSON(scanner.describe().get("returnData"));
        assertEquals(2, results.size());
        assertFalse(results.getJSONObject(1).getBooleanValue("success"));

        FormShowParameter p = new FormShowParameter();
        p.setFormId("msbd_ocr_createbill");
        p.setCustomParam("identifyresult", results);
        HostView create = FormHost.open(p, null);
        // The two results give three rows; row 2 is deleted before generating, so only the rows
        // matched to M1 and M2 remain.
        assertEquals(3, create.getModel().getEntryRowCount("entryentity"));
        assertEquals("M1", ((DynamicObject) create.getModel().getValue("material", 0)).getString("number"));
        // 已学习的映射：NUT-X -> 螺母
        assertEquals("M2", ((DynamicObject) create.getModel().getValue("material", 1)).getString("number"));
        create.getModel().deleteEntryRow("entryentity", 2);

        assertTrue(create.invokeOperation("confirmgen").isSuccess());
        // The receipts are read straight from the form's private return field, since confirmgen
        // hands them back only there.
        List<DynamicObject> receipts = (List<DynamicObject>) getReturn(create);
        assertEquals(1, receipts.size());
        DynamicObject entry = receipts.get(0).getDynamicObjectCollection("billentry").get(0);
        assertEquals("PO-1", entry.getString("srcbillnumber"));
        // The receipt entry holds 141, the inventory info record whose master id is 41, rather
        // than the base material 41 on the order line.
        assertEquals(141L, entry.getLong("material.id"));
        assertEquals(0, entry.getBigDecimal("qty").compareTo(new java.math.BigDecimal("5")));
        assertEquals(31L, entry.getLong("warehouse.id"));
        // 按数量重算：金额 5 x 2，价税合计 5 x 2.26
        assertEquals(0, entry.getBigDecimal("amount").compareTo(new java.math.BigDecimal("10")));
        assertEquals(0, entry.getBigDecimal("amountandtax").compareTo(new java.math.BigDecimal("11.30")));
        // 重算不清空分录主键
        assertNotEquals(0L, entry.getLong("id"));
        // 新识别值学习为映射
        assertEquals(41L, QueryServiceHelper.queryOne("msbd_ocr_resultmap", "finalresult",
            new QFilter[] {new QFilter("ocrresult", "=", "螺栓")}).getLong("finalresult"));
    }

    /**
     * Reads HostView's private returnData field by reflection; any reflection failure is rethrown
     * as IllegalStateException so the test fails loudly.
     */
    private static Object getReturn(HostView v) {
        try {
            java.lang.reflect.Field f = HostView.class.getDeclaredField("returnData");
            f.setAccessible(true);
            return f.get(v);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
