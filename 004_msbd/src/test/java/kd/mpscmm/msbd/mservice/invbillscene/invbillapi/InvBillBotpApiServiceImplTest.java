/*
 * Submits one synchronous two-item request and checks what the scene plugin built. Item one pushes
 * PO-1 into a single target bill whose three lines split entry 2001 into 4 and 6 and take entry
 * 2003 whole. Amounts and tax are recomputed from the source prices, and the header comment is
 * carried over. Item two carries a biztime that is not in yyyy-MM-dd form, so its sub-task fails
 * with the date-format message and leaves no bill.
 */
package kd.mpscmm.msbd.mservice.invbillscene.invbillapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Database;
import kd.bos.host.ScenarioRunner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据转换场景插件：按请求下推采购订单生成采购入库单，按来源行拆行并重算金额税额，保存、提交、审核；日期格式错误的子任务失败。
 */
class InvBillBotpApiServiceImplTest {

    /**
     * PO-1 is tax-inclusive at rate 13. Entry 2001 has price 5 and price with tax 5.65; entry 2003
     * has price 3 and price with tax 3.39.
     */
    private static final String DATA = """
        {"context": {"userId": 1, "orgId": 100}, "data": {
          "msbd_apiproxycfg": [{"id": 11, "number": "PURIN_SYNC", "name": "sync", "bizscenes": "BOTP", "billstatus": "C",
            "async": false, "joblimit": 10,
            "scenesplugin": "kd.mpscmm.msbd.mservice.invbillscene.invbillapi.InvBillBotpApiServiceImpl"}],
          "pm_purorderbill": [
            {"id": 1001, "billno": "PO-1", "billstatus": "C", "istax": true,
             "billentry": [{"id": 2001, "qty": 10, "price": 5, "priceandtax": 5.65, "taxrate": 13},
                           {"id": 2003, "qty": 5, "price": 3, "priceandtax": 3.39, "taxrate": 13}]},
            {"id": 1002, "billno": "PO-2", "billstatus": "C", "billentry": [{"id": 2002, "qty": 3, "price": 2}]}]}}
        """;

    /**
     * PI-1 takes 4 + 6 = 10 from entry 2001 and 5 from entry 2003, each matching the order line's
     * quantity. PI-2's biztime is in a different layout, which is meant to fail.
     */
    private static final String SUBMIT = """
        {"api": "kd.mpscmm.msbd.mservice.ScmcOpenApiService", "method": "invokeScmcOpenApi",
         "params": {"uniquekey": "U-INV", "scenescode": "PURIN_SYNC", "batchid": "im_purinbill",
           "params": {"srcbilltype": "pm_purorderbill", "tarbilltype": "im_purinbill", "botpid": "pm_purorderbill_im_purinbill",
             "billidmatchkey": "billno", "entryidmatchkey": "billentry.id", "entryidkey": "billentry",
             "data": [
               {"srcsysbillid": "PO-1", "dirsrcbillid": 1001,
                "billinfo": {"billno": "PI-1", "biztime": "2026-12-01", "comment": "split",
                  "billentry": [{"qty": 4, "multitenant_extra": {"relationentryid": 2001}},
                                {"qty": 6, "multitenant_extra": {"relationentryid": 2001}},
                                {"qty": 5, "multitenant_extra": {"relationentryid": 2003}}]}},
               {"srcsysbillid": "PO-2", "dirsrcbillid": 1002,
                "billinfo": {"billno": "PI-2", "biztime": "02/12/2026", "billentry": [{"qty": 1, "multitenant_extra": {"relationentryid": 2002}}]}}]}}}
        """;

    @BeforeEach
    void saveData() {
        Database.clear();
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
    }

    @Test
    @SuppressWarnings("unchecked")
    void pushesSplitsRecalculatesAndAudits() throws Exception {
        ScenarioRunner.step(JSON.parseObject(SUBMIT, Feature.OrderedField));

        // Exactly one bill is expected, because the date failure on item two must not leave a PI-2
        // behind.
        DynamicObject[] bills = BusinessDataServiceHelper.load("im_purinbill", "id,billno,billstatus,comment,billentry.qty,"
            + "billentry.srcbillentryid,billentry.amount,billentry.taxamount,billentry.amountandtax", new QFilter[0]);
        assertEquals(1, bills.length);
        DynamicObject bill = bills[0];
        assertEquals("PI-1", bill.getString("billno"));
        // The test expects billstatus "C" once the push has finished.
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("split", bill.getString("comment"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
        assertEquals(3, rows.size());
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            // Picks the entry-2001 line with quantity 4.
            if (row.getLong("srcbillentryid") == 2001L && row.getBigDecimal("qty").compareTo(new BigDecimal("4")) == 0) {
                // compareTo is used instead of equals so that scale (20 versus 20.00) does not
                // matter. Amount is 4 × 5 = 20, and tax is 4 × 5.65 − 20 = 22.6 − 20 = 2.6.
                assertEquals(0, new BigDecimal("20").compareTo(row.getBigDecimal("amount")));
                assertEquals(0, new BigDecimal("2.6").compareTo(row.getBigDecimal("taxamount")));
            }
            // Partial sums are 22.6 for the line with 4, 33.9 for the line with 6, and 16.95 for
            // the line with 5.
            total = total.add(row.getBigDecimal("amountandtax"));
        }
        // 4*5.65 + 6*5.65 + 5*3.39
        assertEquals(0, new BigDecimal("73.45").compareTo(total));

        // Ordering by fid is relied on to match item order: the first row is PO-1's sub-task and
        // the second is PO-2's.
        List<Map<String, Object>> subs = (List<Map<String, Object>>) ScenarioRunner.step(JSON.parseObject(
            "{\"sql\": \"select fstatus, fresult from t_msbd_apisubtask order by fid\"}"));
        assertEquals("SUC", subs.get(0).get("fstatus"));
        assertEquals("FAIL", subs.get(1).get("fstatus"));
        assertEquals("日期必须符合 yyyy-MM-dd格式。", subs.get(1).get("fresult"));
    }
}
