/* Stand-in for the Kingdee Cosmic platform: AbstractReportListDataPlugin. */
package kd.bos.entity.report;

public class AbstractReportListDataPlugin {
}
