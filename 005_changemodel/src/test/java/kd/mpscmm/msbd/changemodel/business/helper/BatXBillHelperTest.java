/*
 * Loads one enabled batch change scheme for msbd_batxbilltpl on top of the shared bill fixtures,
 * then checks how the helper reads that scheme and logs a change. The scheme's mapping rows name
 * the source fields billno, qty and id, and only the qty row sets canlog and canenable. The test
 * reads the source field list and the fields that may not be changed. It then edits one load of
 * source bill 100 and has recChangeLog compare it with a second, unedited load of the same bill.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.changemodel.ChangeModelTestData;

/**
 * 批量变更帮助类：按批量变更方案取源单字段与不可改字段，批量改后的源单与改前比较记已变更日志。
 */
class BatXBillHelperTest {

    @BeforeEach
    void saveData() {
        // Only the qty mapping row sets canlog and canenable, so qty is the one field the log
        // assertion below can report.
        ChangeModelTestData.load(ChangeModelTestData.BILLS, "{\"plat_changemodel\": [{\"id\": 2, \"number\": \"CM-B\", \"enable\": \"1\","
            + " \"changetype\": \"C\", \"srcbill\": \"conm_purcontract\", \"batchxbill\": \"msbd_batxbilltpl\", \"xbilllog\": \"plat_xbilllog\","
            + " \"mappingentity\": [{\"targetfield\": \"xsbillno\", \"sourcefield\": \"billno\"},"
            + " {\"targetfield\": \"qty\", \"sourcefield\": \"qty\", \"canlog\": true, \"canenable\": true},"
            + " {\"targetfield\": \"xsbillid\", \"sourcefield\": \"id\"}]}]}");
    }

    @Test
    void batchChangeIsLoggedAgainstTheSource() {
        DynamicObject scheme = ChangeModelHelper.getChangeModel4BatchXBill("msbd_batxbilltpl");
        // The returned list is split and sorted through a TreeSet, so the check does not depend on
        // the order in which the helper joins the source fields.
        assertEquals("billno,id,qty", String.join(",", new java.util.TreeSet<>(List.of(BatXBillHelper.getSrcFieldsByChangeModel(scheme).split(",")))));
        assertEquals(List.of("xsbillid"), List.of(BatXBillHelper.getUnEnableProps("msbd_batxbilltpl")));

        // Two separate loads of bill 100 give a before object and an after object; only the second
        // is edited, so the first stays as the baseline.
        DynamicObject src = BusinessDataServiceHelper.loadSingle(100L, "conm_purcontract");
        DynamicObject changed = BusinessDataServiceHelper.loadSingle(100L, "conm_purcontract");
        // Row index 1 of billentry holds qty 5 in the fixture, as the expected log line qty:5>8
        // shows.
        changed.getDynamicObjectCollection("billentry").get(1).set("qty", new BigDecimal("8"));
        BatXBillHelper.recChangeLog(List.of(src), List.of(changed), null);

        List<String> log = new ArrayList<>();
        // Log rows are picked by srcbillversion 1 and flattened to "status field:before>after", so
        // one changed field yields exactly one line.
        for (DynamicObject row : QueryServiceHelper.query("plat_xbilllog", "srcbillversion,changestatus,entryentity.fieldkey,"
            + "entryentity.beforevalue,entryentity.aftervalue", new QFilter[] {new QFilter("srcbillversion", "=", 1)}, null)) {
            log.add(row.getString("changestatus") + " " + row.getString("entryentity.fieldkey") + ":"
                + row.getString("entryentity.beforevalue") + ">" + row.getString("entryentity.aftervalue"));
        }
        assertEquals(List.of("C qty:5>8"), log);
    }
}
