/*
 * Loads an extra material, a configuration code and three sales orders, then submits each stored
 * order by id and compares the messages. Orders 7 and 8 differ only in row 2's material name and
 * row 1's base quantity. Order 9 carries a rate fault and a configuration fault. Only order 8 is
 * expected to pass and end in bill status B.
 */
package kd.mpscmm.msbd.opvalidate.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msbd.MsbdTestData;

/**
 * 销售订单提交时 007 的校验器（metadata 里按 customparameter 注册）：一次性物料须填物料名称，
 * 箱与个的数量须按换算率一致，折扣率不超过 100，配置号须属于该物料；改正后提交成功。
 */
class SalesBillSubmitValidatorsTest {

    /**
     * materialName is pasted into the JSON as is, so callers pass the literal null or a quoted
     * string. Row 1 converts 2 of unit 12 into baseQty of unit 11.
     */
    private static String order(long id, String materialName, int baseQty) {
        return "{\"id\": " + id + ", \"billno\": \"SO-" + id + "\", \"org\": 100, \"billtype\": 51, \"biztype\": 41,"
            + " \"billentry\": [{\"material\": 1, \"linetype\": 31, \"unit\": 12, \"qty\": 2, \"baseunit\": 11,"
            + " \"baseqty\": " + baseQty + ", \"priceandtax\": 50, \"amountandtax\": 100},"
            + " {\"material\": 2, \"materialname\": " + materialName + ", \"linetype\": 32, \"unit\": 11, \"qty\": 4,"
            + " \"baseunit\": 11, \"baseqty\": 4, \"priceandtax\": 5, \"amountandtax\": 20}]}";
    }

    @Test
    void submitValidatorsReportEachFault() {
        // Configuration code 91 belongs to material 1, yet order 9 uses it on material 3, and
        // order 9's row 1 has a rate of 120.
        MsbdTestData.load("{\"bd_material\": [{\"id\": 3, \"number\": \"M3\", \"name\": \"Gearbox\", \"baseunit\": 11,"
            + " \"configproperties\": \"2\", \"serviceattribute\": [{\"number\": \"1001\"}]}],"
            + " \"bd_configuredcode\": [{\"id\": 91, \"number\": \"CC1\", \"name\": \"配置1\", \"material\": 1}],"
            + " \"sm_salorder\": [" + order(7, "null", 15) + ", " + order(8, "\"Nut, one-off\"", 20) + ","
            + " {\"id\": 9, \"billno\": \"SO-9\", \"org\": 100, \"billtype\": 51, \"biztype\": 41, \"istax\": true,"
            + " \"billentry\": [{\"material\": 1, \"linetype\": 31, \"unit\": 11, \"qty\": 2, \"baseunit\": 11, \"baseqty\": 2,"
            + " \"priceandtax\": 5, \"discounttype\": \"A\", \"discountrate\": 120, \"amountandtax\": 10},"
            + " {\"material\": 3, \"configuredcode\": 91, \"linetype\": 31, \"unit\": 11, \"qty\": 1, \"baseunit\": 11,"
            + " \"baseqty\": 1, \"priceandtax\": 50, \"amountandtax\": 50}]}]}");

        OperationResult bad = OperationServiceHelper.executeOperate("submit", "sm_salorder", new Object[] {7L},
            OperateOption.create());
        // Order 7 fails twice: row 2 has no name, and baseqty 15 disagrees with the 20 that order
        // 8 shows to be consistent for 2 of unit 12.
        assertEquals(List.of("物料明细：第2行品类物料的物料名称不允许为空。",
            "SO-7，物料明细第1行，物料：Bolt(M1)，“计量单位”与“基本单位”换算结果不一致。"),
            IsPresentValidatorTest.messages(bad));

        assertEquals(List.of("SO-9,物料明细第1行,“单位折扣(率)”不能大于100%。", "物料明细第2行，物料“M3”和配置号“CC1”不匹配，请检查数据。"),
            IsPresentValidatorTest.messages(OperationServiceHelper.executeOperate("submit", "sm_salorder", new Object[] {9L},
            OperateOption.create())));

        OperationResult good = OperationServiceHelper.executeOperate("submit", "sm_salorder", new Object[] {8L},
            OperateOption.create());
        assertTrue(good.isSuccess(), IsPresentValidatorTest.messages(good).toString());
        assertEquals("B", QueryServiceHelper.queryOne("sm_salorder", "billstatus",
            new QFilter[] {new QFilter("id", "=", 8L)}).getString("billstatus"));
    }
}
