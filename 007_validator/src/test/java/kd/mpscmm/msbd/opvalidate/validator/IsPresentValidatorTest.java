/*
 * Saves sales orders built in memory from JSON and collects every error or validation message,
 * which the submit tests also reuse for in-order comparison.
 */
package kd.mpscmm.msbd.opvalidate.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostData;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msbd.MsbdTestData;

/**
 * 销售订单保存时的赠品校验：非赠品行有折扣而价税合计为 0 时报错，该行勾选赠品后可保存。
 */
class IsPresentValidatorTest {

    static OperationResult save(String entity, String json) {
        DynamicObject bill = HostData.newObject(entity, JSON.parseObject(json));
        return OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] {bill}, OperateOption.create());
    }

    static List<String> messages(OperationResult r) {
        return r.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    void discountedRowThatIsNoGiftNeedsATotal() {
        MsbdTestData.load();
        // Row 1 totals 2 × 5 = 10 less a discount amount of 10, giving 0. %s sets its gift flag.
        // Row 2 is a plain row totalling 5.
        String rows = "[{\"material\": 1, \"qty\": 2, \"priceandtax\": 5, \"discounttype\": \"C\", \"discountamount\": 10,"
            + " \"amountandtax\": 0, \"ispresent\": %s}, {\"material\": 1, \"qty\": 1, \"priceandtax\": 5, \"amountandtax\": 5}]";
        OperationResult bad = save("sm_salorder", "{\"billno\": \"SO-1\", \"billentry\": " + String.format(rows, false) + "}");
        assertFalse(bad.isSuccess());
        // Only row 1 is reported, as row 2 has no discount.
        assertEquals(List.of("第1行，折扣额不为0但价税合计为0，请重新编辑或勾选为“赠品”。"), messages(bad));

        // The same rows with row 1 marked as a gift now save.
        OperationResult gift = save("sm_salorder", "{\"billno\": \"SO-2\", \"billentry\": " + String.format(rows, true) + "}");
        assertTrue(gift.isSuccess(), messages(gift).toString());
    }
}
