/*
 * Loads the shared scheme data, then saves change schemes for purchase contracts through the JSON
 * step runner and checks three outcomes. A second enabled type A scheme is refused with a message
 * naming the bill. A disabled one saves. A type C batch scheme that maps only two of the change
 * bill's source fields is refused.
 */
package kd.mpscmm.msbd.changemodel.validator;

import static kd.mpscmm.msbd.changemodel.ChangeModelTestData.step;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.mpscmm.msbd.changemodel.ChangeModelTestData;

/**
 * 变更方案保存的校验：同一单据同一变更类型只能有一个可用方案（停用的可保存）；批量变更方案须映射源单四个字段。
 */
class ChangeModelValidatorsTest {

    @BeforeEach
    void saveData() {
        ChangeModelTestData.load(ChangeModelTestData.SCHEME);
    }

    private static Map<String, Object> save(String scheme) throws Exception {
        return step("{\"operate\": \"save\", \"entity\": \"plat_changemodel\", \"data\": [" + scheme + "]}");
    }

    @Test
    void oneEnabledSchemePerBillAndBatchSchemesMapTheSource() throws Exception {
        Map<String, Object> dup = save("{\"number\": \"CM2\", \"changetype\": \"A\", \"srcbill\": \"conm_purcontract\"}");
        assertEquals(false, dup.get("success"));
        assertEquals(List.of("Error [ChangeModelUniqueValidator]: “采购合同”已存在可用的变更方案，请修改。"), dup.get("messages"));
        assertEquals(true, save("{\"number\": \"CM3\", \"changetype\": \"A\", \"srcbill\": \"conm_purcontract\", \"enable\": \"0\"}").get("success"));

        Map<String, Object> batch = save("{\"number\": \"CM4\", \"changetype\": \"C\", \"srcbill\": \"conm_purcontract\","
            + " \"batchxbill\": \"msbd_batxbilltpl\", \"mappingentity\": [{\"targetfield\": \"xsbillno\", \"sourcefield\": \"billno\"},"
            + " {\"targetfield\": \"xsbillid\", \"sourcefield\": \"id\"}]}");
        // Only xsbillno and xsbillid are mapped, so the message lists the two still missing,
        // xsbillentryseq and xsbillentryid, in that order.
        assertEquals(List.of("Error [ChangeModelBcValidator]: 请在字段映射中维护变更单字段[xsbillentryseq,xsbillentryid]的映射关系。"),
            batch.get("messages"));
    }
}
