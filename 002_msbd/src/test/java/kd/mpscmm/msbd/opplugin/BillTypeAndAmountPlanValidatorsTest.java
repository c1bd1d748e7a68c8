/*
 * Builds an in-memory pm_purorderbill from JSON with HostData.newObject and runs save or submit on
 * it through OperationServiceHelper. The error and validation messages are collected as a plain
 * string list.
 */
package kd.mpscmm.msbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msbd.MsbdTestData;

/**
 * 002 的校验器（在 msbd 的 pm_purorderbill 扩展里注册）：保存时单据类型须属于采购订单；
 * 组织参数 famountplancheck 打开时，提交须付款计划合计等于价税合计。
 */
class BillTypeAndAmountPlanValidatorsTest {

    private static OperationResult run(String op, String json) {
        DynamicObject bill = HostData.newObject("pm_purorderbill", JSON.parseObject(json));
        return OperationServiceHelper.executeOperate(op, "pm_purorderbill", new DynamicObject[] {bill},
            OperateOption.create());
    }

    private static List<String> messages(OperationResult r) {
        return r.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    /**
     * One-line order: qty 6 at priceandtax 5 gives amountandtax and totalallamount 30. There is a
     * single payment plan row for planned.
     */
    private static String order(long billType, int planned) {
        return "{\"billno\": \"PO-1\", \"org\": 100, \"billtype\": " + billType + ", \"biztype\": 41, \"totalallamount\": 30,"
            + " \"billentry\": [{\"material\": 1, \"linetype\": 31, \"unit\": 11, \"qty\": 6, \"baseunit\": 11, \"baseqty\": 6,"
            + " \"priceandtax\": 5, \"amountandtax\": 30}], \"purbillentry_pay\": [{\"payamount\": " + planned + "}]}";
    }

    @Test
    void billTypeOnSaveAndPayPlanOnSubmit() {
        MsbdTestData.load();
        // Billtype 51 is rejected on save with one message.
        assertEquals(List.of("单据类型与单据实体不一致。"), messages(run("save", order(51, 30))));

        // The check is enabled for org 100 under one application id. After that, submit compares
        // the plan total against 30: planned 20 fails and planned 30 passes.
        SystemParamServiceHelper.setAppParameter("/JJVO8XV9MVB", 100, "famountplancheck", true);
        assertEquals(List.of("付款计划的付款金额合计与单据的总价税合计一致才能通过，请修改后重试。"),
            messages(run("submit", order(52, 20))));
        OperationResult good = run("submit", order(52, 30));
        // On failure the collected messages become the assertion text.
        assertTrue(good.isSuccess(), messages(good).toString());
    }
}
