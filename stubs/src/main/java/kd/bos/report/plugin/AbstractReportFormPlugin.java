/* Stand-in for the Kingdee Cosmic platform: AbstractReportFormPlugin. */
package kd.bos.report.plugin;

public class AbstractReportFormPlugin {
}
