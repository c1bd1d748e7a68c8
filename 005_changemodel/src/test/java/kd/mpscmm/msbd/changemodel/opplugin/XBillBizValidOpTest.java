/*
 * Runs a change bill through save, submit, audit and bizvalid in one scripted step. It then reads
 * the source bill, the change log, the history and the attachments to check that the change was
 * written back. Row 0's qty is raised, existing row 1 is deleted, and a new row is added with
 * material 11 and qty 3. A text attachment is uploaded when the bill is saved. logRows from
 * XBillSubmitOpTest is reused to flatten the log.
 */
package kd.mpscmm.msbd.changemodel.opplugin;

import static kd.mpscmm.msbd.changemodel.ChangeModelTestData.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.changemodel.ChangeModelTestData;

/**
 * 变更单生效：修改行回写、删除行移除、新增行加到源单，源单升版本并标为已变更；日志记为已变更且保留变更明细；
 * 履历生效；变更单保存时上传的附件复制到源单。
 */
class XBillBizValidOpTest {

    @BeforeEach
    void saveData() {
        ChangeModelTestData.load(ChangeModelTestData.SCHEME, ChangeModelTestData.BILLS);
    }

    @Test
    void bizValidWritesTheChangeBack() throws Exception {
        // The attachment panel receives one file named 合同.txt with the text 第二版; the operations
        // list must report save, submit, audit and bizvalid in that order.
        Map<String, Object> form = step("{\"form\": \"conm_xpurcontract\", \"pk\": 200, \"addrow\": \"billentry\","
            + " \"set\": {\"attachmentpanel\": [{\"name\": \"合同.txt\", \"text\": \"第二版\"}], \"qty@0\": 12, \"amount@0\": 120, \"material@2\": 11, \"qty@2\": 3, \"amount@2\": 30, \"totalamount\": 150},"
            + " \"deleterow\": {\"entry\": \"billentry\", \"row\": 1}, \"click\": [\"save\", \"submit\", \"audit\"], \"op\": \"bizvalid\"}");
        assertEquals(List.of("save: success", "submit: success", "audit: success", "bizvalid: success"), form.get("operations"));

        DynamicObject src = BusinessDataServiceHelper.loadSingle(100L, "conm_purcontract");
        // After the write-back, the source bill's version is 2 and its changestatus is C.
        assertEquals("2", src.getString("version"));
        assertEquals("C", src.getString("changestatus"));
        List<String> rows = new ArrayList<>();
        // Each remaining source row is rendered as material number, x, then qty with trailing
        // zeros stripped, so a stored 12.00 prints as 12.
        for (DynamicObject row : src.getDynamicObjectCollection("billentry")) {
            rows.add(row.getDynamicObject("material").getString("number") + "x" + row.getBigDecimal("qty").stripTrailingZeros());
        }
        // Row 1 is gone and the new row is appended after row 0; material 11 shows the number M1.
        assertEquals(List.of("M1x12", "M1x3"), rows);

        QFilter thisBill = new QFilter("xbillid", "=", 200L);
        assertEquals("C", QueryServiceHelper.queryOne("plat_xbilllog", "changestatus", new QFilter[] {thisBill}).getString("changestatus"));
        List<String> log = XBillSubmitOpTest.logRows(thisBill);
        // The log keeps the edit from 10 to 12, an entry for the deleted row starting with qty:5>,
        // and an entry for the added row ending with >3.
        assertTrue(log.contains("qty:10>12") && log.contains("qty:5>") && log.contains("qty:>3"), log.toString());
        // The history record for change bill 200 has xvalidstatus B.
        assertEquals("B", QueryServiceHelper.queryOne("msbd_changeresume", "xvalidstatus",
            new QFilter[] {thisBill}).getString("xvalidstatus"));
        // The source's attachmentpanel holds exactly one file, described as written back from
        // PC-1_1, whose stored bytes read back as the uploaded UTF-8 text.
        List<Map<String, Object>> copied = AttachmentServiceHelper.getAttachments("conm_purcontract", 100L, "attachmentpanel");
        assertEquals(1, copied.size());
        assertEquals("由变更单PC-1_1反写生成。", copied.get(0).get("description"));
        assertEquals("第二版", new String(FileServiceFactory.getAttachmentFileService()
            .getInputStream((String) copied.get(0).get("url")).readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
    }
}
