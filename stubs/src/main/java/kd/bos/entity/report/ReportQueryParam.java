/* Stand-in for the Kingdee Cosmic platform: ReportQueryParam. */
package kd.bos.entity.report;

public class ReportQueryParam {
}
