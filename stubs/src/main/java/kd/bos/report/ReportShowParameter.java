/* Stand-in for the Kingdee Cosmic platform: ReportShowParameter. */
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

/** Opens a report form with a query param (filter values) to run at once. */
public class ReportShowParameter extends FormShowParameter {

    private ReportQueryParam queryParam;
    private String permissionItemId;

    public ReportQueryParam getReportQueryParam() {
        return queryParam;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }

    public void setPermissionItemId(String permissionItemId) {
        this.permissionItemId = permissionItemId;
    }
}
