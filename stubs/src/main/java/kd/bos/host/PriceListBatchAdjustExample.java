/* Stand-in host: one short example of the sales app's price list list plug-in (sm_salepricelist), the caller of the
   price model's batch adjustment PriceAdjustHelper.batchGenAdjustBill and priceWriteBack. Toolbar item "batchadjust"
   opens the list of batch-adjust templates (plat_pricebatchadjusttpl); with the template picked, the selected price
   lists get adjust bills (sm_salepriceadjust) and an adjust log, then the adjust bills take effect: their prices are
   written back into the price lists and they are marked valid. */
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.adjust.PriceAdjustHelper;

public class PriceListBatchAdjustExample extends AbstractListPlugin {

    private static final String[] PRICE_FIELDS = {"material", "materialgroup", "price", "priceandtax", "taxrateid"};

    @Override
    public void itemClick(ItemClickEvent e) {
        if ("batchadjust".equals(e.getItemKey())) {
            ListShowParameter p = ShowFormHelper.createShowListForm("plat_pricebatchadjusttpl", false);
            p.setCloseCallBack(new CloseCallBack(this, "batchadjust"));
            getView().showForm(p);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (!"batchadjust".equals(e.getActionId()) || !(e.getReturnData() instanceof ListSelectedRowCollection)
                || ((ListSelectedRowCollection) e.getReturnData()).isEmpty()) {
            return;
        }
        Object tplId = ((ListSelectedRowCollection) e.getReturnData()).get(0).getPrimaryKeyValue();
        Object[] ids = getSelectedRows().getPrimaryKeyValues();
        Map<String, Object> cusMap = new HashMap<>();
        cusMap.put("entityid", "sm_salepriceadjust");
        cusMap.put("changemode", "batch");
        cusMap.put("bills", BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("sm_salepricelist")));
        cusMap.put("headfield", new String[] {"org", "currency", "istax"});
        cusMap.put("pricefield", PRICE_FIELDS);
        PriceAdjustHelper.batchGenAdjustBill(cusMap, BusinessDataServiceHelper.loadSingle(tplId, "plat_pricebatchadjusttpl"),
                getView());
        if (!Boolean.TRUE.equals(cusMap.get("adjustresult"))) {
            return;
        }
        QFilter generated = new QFilter("salepricelist", "in", ids).and(new QFilter("adjustmode", "=", "batch"))
                .and(new QFilter("validstatus", "=", "A"));
        DynamicObject[] adjustBills = BusinessDataServiceHelper.load(QueryServiceHelper.queryPrimaryKeys(
                "sm_salepriceadjust", new QFilter[] {generated}, null, -1).toArray(),
                EntityMetadataCache.getDataEntityType("sm_salepriceadjust"));
        Map<String, Object> writeBack = new HashMap<>();
        writeBack.put("entityid", "sm_salepricelist");
        writeBack.put("bills", adjustBills);
        writeBack.put("pricefield", PRICE_FIELDS);
        SaveServiceHelper.save(PriceAdjustHelper.priceWriteBack(writeBack).toArray(new DynamicObject[0]));
        for (DynamicObject bill : adjustBills) {
            bill.set("validstatus", "B");
        }
        SaveServiceHelper.save(adjustBills);
    }
}
