/* Stand-in for the Kingdee Cosmic platform: SortAndFilterEvent. */
package kd.bos.report.events;

public class SortAndFilterEvent {
}
