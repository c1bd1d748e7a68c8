/* Stand-in host: one short example of the sales app's price-adjust bill plug-in (sm_salepriceadjust), the caller of
   the price model's batch-adjust dialog (plat_pricebatchadjust) and of its library PriceAdjustHelper.caclAdjustResult.
   Toolbar item "batchadjust" opens the dialog with each row's prices; the dialog's answer is applied to all rows or to
   the selected rows of "priceentryentity". */
package kd.bos.host;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;

public class PriceAdjustBillExample extends AbstractBillPlugIn {

    private static final String[] PRICES = {"adjprice", "adjpriceandtax", "adjpricefloor", "adjpriceceiling"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        if (!"batchadjust".equals(e.getItemKey())) {
            return;
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("plat_pricebatchadjust");
        DynamicObjectCollection rows = getModel().getEntryEntity("priceentryentity");
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> prices = new LinkedHashMap<>();
            for (String f : PRICES) {
                prices.put(f, rows.get(i).getBigDecimal(f));
            }
            p.setCustomParam(String.valueOf(i), JSON.toJSONString(prices));
        }
        p.setCloseCallBack(new CloseCallBack(this, "batchadjust"));
        p.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(p);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        if (!"batchadjust".equals(e.getActionId()) || !(e.getReturnData() instanceof Map)) {
            return;
        }
        Map<String, Object> ret = (Map<String, Object>) e.getReturnData();
        int[] rows = "SELECTED".equals(ret.get("radiogroup"))
                ? ((EntryGrid) getView().getControl("priceentryentity")).getSelectRows() : null;
        try {
            Class<?> helper = Class.forName("kd.mpscmm.msbd.pricemodel.business.helper.adjust.PriceAdjustHelper");
            List<String> errors = (List<String>) helper.getMethod("caclAdjustResult", List.class, DynamicObject.class,
                    int[].class).invoke(null, List.of(ret.get("batchadjustinfo")), getModel().getDataEntity(true), rows);
            if (!errors.isEmpty()) {
                getView().showErrorNotification(String.join("\n", errors));
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex.getCause() != null ? ex.getCause() : ex);
        }
        getView().updateView("priceentryentity");
    }
}
