/* Stand-in for the Kingdee Cosmic platform: IReportListModel. */
package kd.bos.entity.report;

public interface IReportListModel {
}
