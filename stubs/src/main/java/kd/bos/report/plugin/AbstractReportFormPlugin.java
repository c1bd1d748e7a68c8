/* Stand-in for the Kingdee Cosmic platform: AbstractReportFormPlugin. */
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.SortAndFilterEvent;

/** Form plug-in of a report form; the host fires the query hooks (kd.bos.host.ReportHost). */
public class AbstractReportFormPlugin extends AbstractFormPlugin {

    private ReportQueryParam queryParam = new ReportQueryParam();

    /** The query parameter of the report (set by the host before the query). */
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    /** Which columns may be sorted and filtered (one event per column). */
    public void setSortAndFilter(List<SortAndFilterEvent> list) {
    }

    /** False stops the query. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    public void packageData(PackageDataEvent e) {
    }
}
