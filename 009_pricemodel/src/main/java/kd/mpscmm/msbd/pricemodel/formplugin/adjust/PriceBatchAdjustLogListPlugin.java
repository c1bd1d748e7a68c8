/*
 * Filters the list of price adjust logs by the calling application and opens the matching sale or
 * purchase price adjust bills for one chosen log. setFilter narrows the logs to the sale type for
 * "pms" and to the purchase type for "pmp", and any other appName gets no extra filter. On the
 * "selectadjust" item, exactly one selected row is required. Its log type and org are queried, and
 * the adjust bill list whose batch adjust number equals the row's bill number opens in a new main
 * tab.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.adjust;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.pricemodel.common.enums.adjust.AdjustLogTypeEnum;

public class PriceBatchAdjustLogListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object appName = customParams.get("appName");
        QFilter filter = null;
        if ("pms".equals(appName)) {
            filter = new QFilter("logtype", "=", AdjustLogTypeEnum.SALE.getValue());
        }

        if ("pmp".equals(appName)) {
            filter = new QFilter("logtype", "=", AdjustLogTypeEnum.PUR.getValue());
        }

        if (filter != null) {
            e.addCustomQFilter(filter);
        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String itemKey = e.getItemKey();
        ListSelectedRowCollection rows = this.getSelectedRows();
        // Zero or several selected rows each stop here with their own tip, so the code below
        // always works on exactly one row.
        if ("selectadjust".equals(itemKey)) {
            if (rows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选中一行进行查询。", "PriceBatchAdjustLogListPlugin_0", "scmc-plat-formplugin", new Object[0]));
                return;
            }

            if (rows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请仅选中一行查询。", "PriceBatchAdjustLogListPlugin_1", "scmc-plat-formplugin", new Object[0]));
                return;
            }

            DynamicObject res = QueryServiceHelper.queryOne("plat_priceadjustlog", String.join(",", "logtype", "org"), new QFilter[]{new QFilter("id", "=", rows.get(0).getPrimaryKeyValue())});
            // If no log record is found for the selected key, nothing is opened.
            if (res != null) {
                ListShowParameter lsp = new ListShowParameter();
                // The form id is set only for the sale or purchase log types; any other type
                // leaves it unset.
                if (AdjustLogTypeEnum.SALE.getValue().equals(res.getString("logtype"))) {
                    lsp.setBillFormId("sm_salepriceadjust");
                }

                if (AdjustLogTypeEnum.PUR.getValue().equals(res.getString("logtype"))) {
                    lsp.setBillFormId("pm_purpriceadjust");
                }

                lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                ListFilterParameter listFilter = new ListFilterParameter();
                lsp.setCustomParam("org", res.get("org"));
                // The selected log's bill number is used as the batch adjust number to match.
                listFilter.getQFilters().add(new QFilter("batchadjnumber", "in", String.valueOf(rows.get(0).getBillNo())));
                lsp.setListFilterParameter(listFilter);
                this.getView().showForm(lsp);
            }
        }
    }
}
