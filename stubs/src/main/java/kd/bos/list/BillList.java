/* Stand-in for the Kingdee Cosmic platform: BillList. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

/** The list grid of a list form: its filter, selected rows and refresh. */
public class BillList extends Control {
    private String billFormId;
    private ListFilterParameter filterParameter = new ListFilterParameter();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private int refreshCount;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(ListFilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows == null ? new ListSelectedRowCollection() : selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void refresh() {
        refreshCount++;
        state.put("refreshed", refreshCount);
        if (ownRows) {
            rows = kd.bos.servicehelper.QueryServiceHelper.query(billFormId, "id,number,name",
                    filterParameter.getQFilters().toArray(new kd.bos.orm.query.QFilter[0]));
            List<String> shown = new ArrayList<>();
            for (kd.bos.dataentity.entity.DynamicObject r : rows) {
                shown.add(r.getString("number") + " " + r.getString("name"));
            }
            state.put("rows", shown);
        }
    }

    private boolean ownRows;
    private kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.DynamicObjectCollection();

    /** A list grid on a form that shows rows of its own entity (the form's metadata names it): refresh loads them. */
    public void bindEntity(String entityId) {
        this.billFormId = entityId;
        this.ownRows = true;
    }

    public kd.bos.dataentity.entity.DynamicObjectCollection getRows() {
        return rows;
    }
}
