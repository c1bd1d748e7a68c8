/* Stand-in for the Kingdee Cosmic platform: AbstractReportListDataPlugin. */
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

/** The data source of a report list: the host sets the query param and calls query. */
public abstract class AbstractReportListDataPlugin {

    private ReportQueryParam queryParam;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    /** The report rows for the query (selectedObj: the selected tree/left node, null when none). */
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
