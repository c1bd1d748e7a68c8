/*
 * Opens platform forms from a given view in a new main tab: either one record of formId, read-only
 * by primary key, or the generic list page showing formId's records limited by a filter.
 */
package kd.mpscmm.msbd.helper;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ApiShowFormHelper {

    public static void openBaseForm(IFormView view, String formId, Object pkValue) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pkValue);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        view.showForm(showParameter);
    }

    public static void openListForm(IFormView view, String formId, QFilter filter) {
        ListShowParameter showParameter = new ListShowParameter();
        // The list page is the generic bos_list form; formId is passed as the bill form, so the
        // list shows that entity's records.
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId(formId);
        ListFilterParameter filterParameter = new ListFilterParameter();
        filterParameter.setFilter(filter);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setListFilterParameter(filterParameter);
        view.showForm(showParameter);
    }
}
