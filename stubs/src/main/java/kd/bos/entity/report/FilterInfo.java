/* Stand-in for the Kingdee Cosmic platform: FilterInfo. */
package kd.bos.entity.report;

public class FilterInfo {
}
