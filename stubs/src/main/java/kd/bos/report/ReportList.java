/* Stand-in for the Kingdee Cosmic platform: ReportList. */
package kd.bos.report;

public class ReportList {
}
