/*
 * Checks what submitting change bill 200 does, using scheme 1 from the shared fixtures. The test
 * first adds a condition rule to the scheme and puts submit into validoptype, so a submit without
 * changereason is refused. It then saves and submits with a reason, and reads back the source
 * status, the log and the history. Last, it saves a second change bill, 201, with the same
 * changebillno for source 100 and expects its submit to be refused. logRows is shared with
 * XBillBizValidOpTest.
 */
package kd.mpscmm.msbd.changemodel.opplugin;

import static kd.mpscmm.msbd.changemodel.ChangeModelTestData.step;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ServiceSteps;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.ChangeModelTestData;

/**
 * 变更单提交：先按方案的校验规则检查（未填变更原因不能提交），源单标为变更中，记变更中日志（只记有差异的可记日志字段）和变更履历（含第 0 版）；
 * 同一源单另一张同号变更单不能再提交。
 */
class XBillSubmitOpTest {

    @BeforeEach
    void saveData() {
        ChangeModelTestData.load(ChangeModelTestData.SCHEME, ChangeModelTestData.BILLS);
    }

    /**
     * Queries one field of an entity and returns its values as strings in query order; fields must
     * name a single field, because each row is read back with getString(fields), and a null filter
     * queries without conditions.
     */
    private static List<String> column(String entity, String fields, QFilter filter, String order) {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, filter == null ? null : new QFilter[] {filter}, order)) {
            out.add(row.getString(fields));
        }
        return out;
    }

    @Test
    void submitMarksTheSourceAndLogsTheDifferences() throws Exception {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(1L, "plat_changemodel");
        scheme.set("validoptype", "submit,bizvalid");
        DynamicObject rule = scheme.getDynamicObjectCollection("validentity").addNew();
        // The rule is stored as JSON whose _Type_ names ConditionValidation; this is the same
        // shape that convertStringToValidate reads back in the designer test.
        rule.set("validconditionjson_tag", "{\"_Type_\": \"kd.bos.metadata.entity.validation.ConditionValidation\", \"Enabled\": true,"
            + " \"Description\": \"变更原因必填\", \"Message\": \"请填写变更原因。\", \"Expression\": \"changereason is not null\"}");
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        // ServiceSteps.reset runs after the scheme save and before the submit step.
        ServiceSteps.reset();
        // Submitting through the operation service without changereason fails with the rule's
        // message, reported under ConditionValidator.
        assertEquals(List.of("Error [ConditionValidator]: 请填写变更原因。"),
            step("{\"operate\": \"submit\", \"entity\": \"conm_xpurcontract\", \"ids\": [200]}").get("messages"));

        Map<String, Object> form = step("{\"form\": \"conm_xpurcontract\", \"pk\": 200, \"set\": {\"qty@0\": 12, \"amount@0\": 120,"
            + " \"totalamount\": 170, \"changereason\": \"加量\"}, \"click\": [\"save\", \"submit\"]}");
        assertEquals(List.of("save: success", "submit: success"), form.get("operations"));
        // After the submit, the source's changestatus reads B.
        assertEquals("B", QueryServiceHelper.queryOne("conm_purcontract", "changestatus", null).getString("changestatus"));
        QFilter thisBill = new QFilter("xbillid", "=", 200L);
        assertEquals(List.of("B"), column("plat_xbilllog", "changestatus", thisBill, null));
        // Only the changed fields are logged: totalamount from 150 to 170, then the row's qty and
        // amount.
        assertEquals(List.of("totalamount:150>170", "qty:10>12", "amount:100>120"), logRows(thisBill));
        // Ordered by currentchangenumber, the history holds the numbers 0 and 1 after this single
        // submit.
        assertEquals(List.of("0", "1"), column("msbd_changeresume", "currentchangenumber", null, "currentchangenumber"));

        // Bill 201 has the same changebillno PC-1_1 and the same source 100 as bill 200, whose
        // change is still pending.
        step("{\"operate\": \"save\", \"entity\": \"conm_xpurcontract\", \"data\": [{\"id\": 201, \"changebillno\": \"PC-1_1\", \"changereason\": \"再改\","
            + " \"sourcebillid\": 100, \"sourcebillentity\": \"conm_purcontract\"}]}");
        Map<String, Object> second = step("{\"operate\": \"submit\", \"entity\": \"conm_xpurcontract\", \"ids\": [201]}");
        // The refusal comes back as a single message, not as a validator entry in messages.
        assertEquals("不能选择正在变更的数据进行变更操作。", second.get("message"));
    }

    /**
     * Flattens each log entry row of the bills the filter selects to fieldkey:before>after;
     * XBillBizValidOpTest uses it too.
     */
    static List<String> logRows(QFilter filter) {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("plat_xbilllog",
            "entryentity.fieldkey,entryentity.beforevalue,entryentity.aftervalue", new QFilter[] {filter}, null)) {
            out.add(row.getString("entryentity.fieldkey") + ":" + row.getString("entryentity.beforevalue") + ">"
                + row.getString("entryentity.aftervalue"));
        }
        return out;
    }
}
