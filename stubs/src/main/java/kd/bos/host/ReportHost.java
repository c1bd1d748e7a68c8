/* Stand-in host: runs a report query the way a report form does. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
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
}
