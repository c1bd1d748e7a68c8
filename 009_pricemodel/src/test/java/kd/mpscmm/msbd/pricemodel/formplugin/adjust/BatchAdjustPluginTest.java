package kd.mpscmm.msbd.pricemodel.formplugin.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.host.Database;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.host.ScenarioRunner;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.adjust.PriceAdjustHelper;

/** 批量调价：调价单上的批量调整对话框、批调方案的校验与执行（生成调价单和批调日志）、批调日志查看调价单。 */
class BatchAdjustPluginTest {

    @BeforeEach
    void saveData() {
        Database.clear();
        // Price list PL-1 holds M1 at 10 and M2 at 2. ADJ-1 starts with adjprice equal to price.
        // Logs 51 and 52 already exist, so the new SALE log is found by excluding 51.
        assertEquals(0, ScenarioRunner.run(JSON.parseObject("""
            {"context": {"userId": 1, "orgId": 100}, "data": {
              "bos_org": [{"id": 100, "number": "O1", "name": "华东公司"}],
              "bos_user": [{"id": 1, "number": "U1", "name": "张三"}],
              "bd_currency": [{"id": 1, "number": "CNY", "name": "人民币", "priceprecision": 2}],
              "bd_material": [{"id": 1, "number": "M1", "name": "Bolt"}, {"id": 2, "number": "M2", "name": "Nut"}],
              "bd_taxrate": [{"id": 13, "number": "V13", "name": "13%", "taxrate": 13, "activedate": "2020-01-01", "enable": "1", "status": "C"}],
              "bos_entityobject": [{"id": "sm_salorder", "number": "sm_salorder", "name": "销售订单"}, {"id": "sm_salepricelist", "number": "sm_salepricelist", "name": "销售价目表"}],
              "sm_salepricelist": [{"id": 31, "number": "PL-1", "name": "standard", "org": {"number": "O1"}, "currency": {"number": "CNY"}, "priceentryentity": [{"material": {"number": "M1"}, "price": 10, "priceandtax": 11.3, "taxrateid": {"number": "V13"}, "taxrate": 13}, {"material": {"number": "M2"}, "price": 2, "priceandtax": 2.26, "taxrateid": {"number": "V13"}, "taxrate": 13}]}],
              "sm_salepriceadjust": [{"id": 41, "billno": "ADJ-1", "org": {"number": "O1"}, "salepricelist": {"number": "PL-1"}, "currency": {"number": "CNY"}, "createtime": "2026-12-01 10:00:00", "priceentryentity": [{"material": {"number": "M1"}, "adjustflag": "A", "price": 10, "adjprice": 10, "adjtaxrateid": {"number": "V13"}, "taxrate": 13}, {"material": {"number": "M2"}, "adjustflag": "A", "price": 2, "adjprice": 2, "adjtaxrateid": {"number": "V13"}, "taxrate": 13}]}],
              "plat_priceadjustlog": [{"id": 51, "billno": "1733800000000", "batchadjnumber": "1733800000000", "logtype": "SALE", "org": {"number": "O1"}}, {"id": 52, "billno": "1733800000001", "batchadjnumber": "1733800000001", "logtype": "PUR", "org": {"number": "O1"}}],
              "msbd_pricecontrolscheme": [{"id": 61, "number": "PCS-1", "name": "order limit", "status": "C", "enable": "1", "controlentity": {"id": "sm_salorder"}, "controlsource": {"id": "sm_salepricelist"}, "mappingentry": [{"sourcesign": "priceentryentity.material", "controlsign": "billentry.material"}], "compareentry": [{"sourcecomp": "priceentryentity.pricefloor", "controlcomp": "billentry.price"}]}],
              "msbd_pricecontrolstrategy": [{"id": 71, "number": "PCT-1", "name": "limit", "status": "C", "enable": "1", "createorg": {"number": "O1"}, "entryentity": [{"pricecontrolscheme": {"number": "PCS-1"}}]}]}}
            """, Feature.OrderedField)));
    }

    /**
     * Callers compare the result with compareTo, because scale may differ (10 vs 10.00).
     */
    private static BigDecimal adjPrice(HostView v, int row) {
        return (BigDecimal) v.getModel().getValue("adjprice", row);
    }

    @Test
    void dialogTemplateAndLog() {
        HostView bill = (HostView) FormHost.open("sm_salepriceadjust", 41L);
        ((EntryGrid) bill.getControl("priceentryentity")).selectRows(1, true);
        ((Toolbar) bill.getControl("tbmain")).itemClick("batchadjust", null);
        // The batch dialog is the first form the bill shows.
        HostView dialog = FormHost.open(bill.getShownForms().get(0), bill);
        // OK with no adjustment value is rejected, and nothing changes.
        dialog.getControl("btnok").click();
        assertTrue(dialog.describe().get("messages").toString().contains("调整值不能为空"));
        // Only the selected second row changes: 2 raised by 10% is 2.2, and row 0 stays at 10.
        dialog.getModel().setValue("radiogroup", "2");
        dialog.getModel().setValue("changemode", "uppercent");
        dialog.getModel().setValue("uppercent", new BigDecimal("10"));
        dialog.getControl("btnok").click();
        assertEquals(0, new BigDecimal("10").compareTo(adjPrice(bill, 0)));
        assertEquals(0, new BigDecimal("2.2").compareTo(adjPrice(bill, 1)));

        HostView tpl = (HostView) FormHost.open("plat_pricebatchadjusttpl", null);
        // Without org and price set, execute returns null rather than a result.
        assertEquals(null, tpl.invokeOperation("execute"));
        tpl.getModel().setValue("org", 100L);
        tpl.getModel().setValue("price", BigDecimal.ONE);
        assertTrue(tpl.invokeOperation("execute").isSuccess());
        Map<String, Object> cusMap = new HashMap<>();
        cusMap.put("entityid", "sm_salepriceadjust");
        // bills, headfield and pricefield describe the source price list that the new adjust bill
        // is built from.
        cusMap.put("bills", new DynamicObject[] {BusinessDataServiceHelper.loadSingle(31L, "sm_salepricelist")});
        cusMap.put("headfield", new String[] {"org", "currency", "istax"});
        cusMap.put("pricefield", new String[] {"material"});
        // Writes adjustresult back into cusMap.
        PriceAdjustHelper.batchGenAdjustBill(cusMap, tpl.getModel().getDataEntity(), tpl);
        assertEquals(Boolean.TRUE, cusMap.get("adjustresult"));
        // The new adjust bill (any id but 41) has 11 on its first row, from list price 10 for M1.
        assertEquals(0, new BigDecimal("11").compareTo(QueryServiceHelper.queryOne("sm_salepriceadjust",
            "priceentryentity.adjprice", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("id", "!=", 41L),
                new kd.bos.orm.query.QFilter("priceentryentity.seq", "=", 1)}).getBigDecimal("priceentryentity.adjprice")));
        // The new SALE log is the only SALE log other than 51.
        DynamicObject log = QueryServiceHelper.queryOne("plat_priceadjustlog", "id,batchadjnumber",
            new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("logtype", "=", "SALE"),
                new kd.bos.orm.query.QFilter("id", "!=", 51L)});

        HostView logForm = (HostView) FormHost.open("plat_priceadjustlog", log.getLong("id"));
        ((Toolbar) logForm.getControl("toolbarap")).itemClick("selectadjust", null);
        // selectadjust opens an adjust-bill list filtered by the log's batchadjnumber.
        ListShowParameter shown = (ListShowParameter) logForm.getShownForms().get(0);
        assertEquals("sm_salepriceadjust", shown.getBillFormId());
        assertTrue(shown.getListFilterParameter().getQFilters().get(0).toString().contains(log.getString("batchadjnumber")));
    }

    @Test
    void downPercentToZeroIsRefused() {
        HostView bill = (HostView) FormHost.open("sm_salepriceadjust", 41L);
        ((Toolbar) bill.getControl("tbmain")).itemClick("batchadjust", null);
        HostView dialog = FormHost.open(bill.getShownForms().get(0), bill);
        dialog.getModel().setValue("changemode", "downpercent");
        // A 150% cut would give 10 × (1 − 1.5) = −5. The change is refused and adjprice stays 10.
        dialog.getModel().setValue("downpercent", new BigDecimal("150"));
        dialog.getControl("btnok").click();
        assertEquals(0, new BigDecimal("10").compareTo(adjPrice(bill, 0)));
        assertTrue(bill.describe().get("messages").toString().contains("计算后结果小于等于【0】"));
    }
}
