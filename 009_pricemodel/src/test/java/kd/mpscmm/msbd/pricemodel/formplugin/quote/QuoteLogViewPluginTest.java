/*
 * Seeds a full pricing setup, then queries the quote log report through the report host with
 * different filters. The setup covers a scheme, scheme groups, a calculation strategy, a strategy
 * and purchase orders, plus three log rows. Logs 61 and 62 are normal entries for rows 131 (M1)
 * and 132 (M2) of bill 13; 63 is an exception entry with no bill or row. filter builds the filter
 * items the report plugin reads, and ids collects the id column of a result. The test checks that
 * a query without a bill filter is stopped with a message, and that a full query returns all three
 * logs and shows the first row's detail. It also checks that a material filter keeps the exception
 * log.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.host.Database;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.host.ReportHost;
import kd.bos.host.ScenarioRunner;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** 取价日志报表：按组织、取价单据、日期、物料查询正常与异常日志，显示首行的取价详情。 */
class QuoteLogViewPluginTest {

    @BeforeEach
    void saveData() {
        Database.clear();
        // Logs point at bill rows through quotebillid and quotebillentryid, and logjson_tag holds
        // the detail text the report shows for the selected row; log 63 has logtype B and zero
        // ids.
        assertEquals(0, ScenarioRunner.run(JSON.parseObject("""
            {"context": {"userId": 1, "orgId": 100}, "data": {
              "bos_org": [{"id": 100, "number": "O1", "name": "org"}],
              "bos_user": [{"id": 1, "number": "admin", "name": "admin", "isadmin": true}],
              "bd_material": [{"id": 1, "number": "M1", "name": "Bolt"}, {"id": 2, "number": "M2", "name": "Nut"}],
              "bos_entityobject": [{"id": "pm_purorderbill", "number": "pm_purorderbill", "name": "采购订单"}],
              "plat_quotescheme": [{"id": 701, "number": "QS-1", "name": "last deal", "status": "C", "enable": "1", "quoteentity": {"id": "pm_purorderbill"}, "pricesourceentity": {"id": "pm_purorderbill"}, "entryentity": [{"quotesign": "billentry.material", "sourcesign": "billentry.material", "matchflag": "A"}], "entryresult": [{"quotesignr": "billentry.price", "sourcesignr": "billentry.price", "schemegroupprice": true}], "pricesortentity": [{"sortsign": "biztime", "order": "B"}]}],
              "msbd_quoteschemegroup": [{"id": 901, "number": "G1", "name": "last deal", "status": "C", "enable": "1", "quoteentity": {"id": "pm_purorderbill"}, "mulprice": "A", "pricesource": "A", "quotesign": "billentry.price", "entry": [{"quotescheme": {"number": "QS-1"}, "pricesourceprecon_tag": "{\\"filterCondition\\":{\\"filterRow\\":[{\\"fieldName\\":\\"billstatus\\",\\"compareType\\":\\"=\\",\\"value\\":[{\\"value\\":\\"C\\"}]}]}}"}]}, {"id": 902, "number": "FEE", "name": "fee", "status": "C", "enable": "1", "quoteentity": {"id": "pm_purorderbill"}, "mulprice": "C", "quotesign": ""}, {"id": 903, "number": "P1", "name": "cost", "status": "C", "enable": "1", "quoteentity": {"id": "pm_purorderbill"}, "mulprice": "A", "pricesource": "B"}],
              "msbd_calculationstrategy": [{"id": 951, "number": "CS-1", "name": "cs", "status": "C", "enable": "1", "quoteentity": {"id": "pm_purorderbill"}, "factor": [{"quoteschemegroup": {"number": "G1"}, "required": true}, {"quoteschemegroup": {"number": "FEE"}}]}],
              "plat_quotestrategy": [{"id": 801, "number": "QST-1", "name": "qst", "status": "C", "enable": "1", "createorg": {"number": "O1"}, "pricecoverrule": "B", "conditionentryentity": [{"quotebill": {"id": "pm_purorderbill"}}], "calentry": [{"calstrategy": {"number": "CS-1"}, "quotetermsign": "billentry.price"}]}],
              "pm_purorderbill": [{"id": 11, "billno": "PO-H1", "billstatus": "C", "org": {"number": "O1"}, "biztime": "2026-11-01", "billentry": [{"id": 111, "material": {"number": "M1"}, "qty": 1, "price": 10}]}, {"id": 12, "billno": "PO-H2", "billstatus": "C", "org": {"number": "O1"}, "biztime": "2026-11-20", "billentry": [{"id": 121, "material": {"number": "M1"}, "qty": 1, "price": 12}]}, {"id": 13, "billno": "PO-N", "billstatus": "A", "org": {"number": "O1"}, "biztime": "2026-12-01", "billentry": [{"id": 131, "material": {"number": "M1"}, "qty": 3}, {"id": 132, "material": {"number": "M2"}, "qty": 4}]}],
              "plat_quotelog": [{"id": 61, "quoteorg": 100, "quotebill": "pm_purorderbill", "quotebillid": 13, "quotebillentryid": 131, "quotebillseq": 1, "quotesrcbill": "pm_purorderbill", "quotesrcno": "PO-H2", "quotesrcseq": 1, "quotestarttime": "2026-12-09 10:00:00", "quoteendtime": "2026-12-09 10:00:01", "logresult": "取到价格 12", "logkey": "13__131", "logjson_tag": "### 取价方案 QS-1\\n- 命中 PO-H2 第1行：12", "logtype": "A", "quoteuser": 1, "calstrategy": 0, "quoteschemegroup": 0}, {"id": 62, "quoteorg": 100, "quotebill": "pm_purorderbill", "quotebillid": 13, "quotebillentryid": 132, "quotebillseq": 2, "quotestarttime": "2026-12-09 10:00:00", "logresult": "未取到价格", "logkey": "13__132", "logjson_tag": "### 取价方案 QS-1\\n- 未命中", "logtype": "A", "quoteuser": 1, "calstrategy": 0, "quoteschemegroup": 0}, {"id": 63, "quoteorg": 100, "quotebill": "pm_purorderbill", "quotebillid": 0, "quotebillentryid": 0, "quotestarttime": "2026-12-09 11:00:00", "logresult": "取价异常：没有可用的取价策略", "logkey": "", "logtype": "B", "quoteuser": 1, "calstrategy": 0, "quoteschemegroup": 0}]}}
            """, Feature.OrderedField)));
        // The seed sets no master id on bd_material, so this raw SQL update makes each material's
        // fmasterid equal its own fid before any report query runs.
        DB.execute(DBRoute.of("scm"), "update t_bd_material set fmasterid = fid");
    }

    /**
     * With no material ids the material collection stays empty, and the full query below shows
     * that this applies no material restriction.
     */
    private static FilterInfo filter(HostView v, Object... materials) {
        FilterInfo f = new FilterInfo();
        // The organization is the default the opened form already holds, so the filter matches the
        // logs' quoteorg 100.
        f.addFilterItem("quoteorgfield", v.getModel().getValue("quoteorgfield"));
        DynamicObjectCollection bills = new DynamicObjectCollection();
        // loadSingle receives the entity key string as primary key, resolving the bos_entityobject
        // row seeded with id pm_purorderbill.
        bills.add(BusinessDataServiceHelper.loadSingle("pm_purorderbill", "bos_entityobject"));
        f.addFilterItem("quotebillfield", bills);
        // An empty bill number applies no bill number restriction, as the full query returning
        // every log shows.
        f.addFilterItem("quotebillnofield", "");
        // The start and end dates bound the quote start time and cover every seeded log time.
        f.addFilterItem("quotedatefield_startdate", java.sql.Date.valueOf("2026-11-01"));
        f.addFilterItem("quotedatefield_enddate", java.sql.Date.valueOf("2026-12-31"));
        DynamicObjectCollection mats = new DynamicObjectCollection();
        for (Object m : materials) {
            // The filter item holds data objects, so each material id is loaded as a bd_material
            // object before being added.
            mats.add(BusinessDataServiceHelper.loadSingle(m, "bd_material"));
        }
        f.addFilterItem("materialfield", mats);
        return f;
    }

    private static List<Object> ids(DataSet ds) {
        List<Object> ids = new ArrayList<>();
        // Rows are read in the order the data set returns them, so the list order is the report's
        // order.
        for (Row r : ds) {
            ids.add(r.get("id"));
        }
        return ids;
    }

    @Test
    void queryLogs() {
        HostView v = (HostView) FormHost.open("plat_quotelogview", null);
        ReportList list = v.getControl("reportlistap");
        // Only the organization is set and the quote bill is missing, so the report plugin must
        // stop: the query returns null and a message asks for the bill.
        ReportQueryParam none = new ReportQueryParam();
        none.getFilter().addFilterItem("quoteorgfield", v.getModel().getValue("quoteorgfield"));
        assertNull(ReportHost.query(v.getPlugins(), none, list));
        assertTrue(v.describe().get("messages").toString().contains("请选择取价单据"));

        ReportQueryParam all = new ReportQueryParam();
        all.setFilter(filter(v));
        // All three logs match in this order; 63 is included although its bill id is 0, because
        // its quotebill is the same entity.
        assertEquals(List.of(61L, 62L, 63L), ids(ReportHost.query(v.getPlugins(), all, list)));
        // After the query the detail control shows the text of log 61, the first result row.
        assertTrue(v.describe().get("controls").toString().contains("命中 PO-H2"));

        ReportQueryParam m2 = new ReportQueryParam();
        // With material 2, log 62 stays because row 132 carries M2, 63 stays because it has no
        // bill row to test, and 61 drops out because row 131 carries M1.
        m2.setFilter(filter(v, 2L));
        assertEquals(List.of(62L, 63L), ids(ReportHost.query(v.getPlugins(), m2, list)));
    }
}
