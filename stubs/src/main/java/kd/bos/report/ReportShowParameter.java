/* Stand-in for the Kingdee Cosmic platform: ReportShowParameter. */
package kd.bos.report;

public class ReportShowParameter {
}
