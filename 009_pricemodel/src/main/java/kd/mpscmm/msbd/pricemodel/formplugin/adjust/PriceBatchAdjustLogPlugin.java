/*
 * Opens, from a single price adjust log form, the sale or purchase price adjust bill list that
 * belongs to the log. The toolbar's "selectadjust" item picks the bill form id from the log type.
 * It then passes the log's org id as a custom parameter and filters the list on the log's batch
 * adjust number, opening it in a new main tab.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.adjust;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.pricemodel.common.enums.adjust.AdjustLogTypeEnum;

public class PriceBatchAdjustLogPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        Toolbar toolbarap = this.getView().getControl("toolbarap");
        toolbarap.addItemClickListener(this);
    }

    @Override public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String itemKey = e.getItemKey();
        IDataModel model = this.getModel();
        DynamicObject bill = model.getDataEntity();
        if ("selectadjust".equals(itemKey)) {
            Object batchAdjNO = model.getValue("batchadjnumber");
            String logType = (String)model.getValue("logtype");
            ListShowParameter lsp = new ListShowParameter();
            if (AdjustLogTypeEnum.SALE.getValue().equals(logType)){
                lsp.setBillFormId("sm_salepriceadjust");
            }
            if(AdjustLogTypeEnum.PUR.getValue().equals(logType)){
                lsp.setBillFormId("pm_purpriceadjust");
            }
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ListFilterParameter listFilter = new ListFilterParameter();
            // Dereferences the org without a null check, so the log is expected to always have an
            // org.
            lsp.setCustomParam("org",bill.getDynamicObject("org").getPkValue());
            // String.valueOf turns a null number into the text "null", and in that case the filter
            // matches no bills.
            listFilter.getQFilters().add(new QFilter("batchadjnumber", "=", String.valueOf(batchAdjNO)));
            lsp.setListFilterParameter(listFilter);
            this.getView().showForm(lsp);
        }
    }
}
