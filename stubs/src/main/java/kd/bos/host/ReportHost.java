/* Stand-in host: runs a report query the way a report form does, and shows its rows (packageData on each). */
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public final class ReportHost {

    private ReportHost() {
    }

    /**
     * For each report form plug-in in plugins: verifyQuery (false stops: returns null) and beforeQuery; then the
     * data plug-in (the one AbstractReportListDataPlugin in plugins) gets the param and its query fills the list;
     * then afterQuery and setSortAndFilter (one event per column). Returns the rows' DataSet (a copy) or null.
     * When the report's model has an entry named as the list (the report's columns), the rows fill it, each row's pk
     * its "id", and packageData fires on each row (getModel().getEntryRowEntity(listKey, row) reads them).
     */
    public static DataSet query(List<?> plugins, ReportQueryParam param, ReportList list) {
        List<AbstractReportFormPlugin> forms = new ArrayList<>();
        AbstractReportListDataPlugin data = null;
        for (Object p : plugins) {
            if (p instanceof AbstractReportFormPlugin) {
                forms.add((AbstractReportFormPlugin) p);
            } else if (p instanceof AbstractReportListDataPlugin) {
                data = (AbstractReportListDataPlugin) p;
            }
        }
        for (AbstractReportFormPlugin f : forms) {
            f.setQueryParam(param);
            if (!f.verifyQuery(param)) {
                return null;
            }
        }
        for (AbstractReportFormPlugin f : forms) {
            f.beforeQuery(param);
        }
        DataSet result = null;
        if (data != null) {
            data.setQueryParam(param);
            try {
                result = data.query(param, null);
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable e) {
                throw new IllegalStateException("report query failed: " + e, e);
            }
        }
        DataSet shown = result == null ? null : result.copy();
        if (list != null) {
            list.setData(result);
            packageRows(forms, list);
        }
        for (AbstractReportFormPlugin f : forms) {
            f.afterQuery(param);
        }
        if (shown != null) {
            List<SortAndFilterEvent> events = new ArrayList<>();
            for (String c : shown.getRowMeta().getFieldNames()) {
                events.add(new SortAndFilterEvent(c));
            }
            for (AbstractReportFormPlugin f : forms) {
                f.setSortAndFilter(events);
            }
        }
        return shown;
    }

    private static void packageRows(List<AbstractReportFormPlugin> forms, ReportList list) {
        IDataModel model = list.getView() == null ? null : list.getView().getModel();
        if (model == null || !(model.getProperty(list.getKey()) instanceof EntryProp)) {
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity(list.getKey());
        rows.clear();
        for (Row r : list.getRows()) {
            DynamicObject o = rows.addNew();
            for (String f : list.getReportModel().getRowMeta().getFieldNames()) {
                if (o.containsProperty(f) && r.get(f) != null) {
                    o.set(f, HostData.value(o.getDataEntityType().getProperty(f), r.get(f)));
                }
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            PackageDataEvent e = new PackageDataEvent(list, rows.get(i), i, null);
            for (AbstractReportFormPlugin f : forms) {
                f.packageData(e);
            }
        }
    }
}
