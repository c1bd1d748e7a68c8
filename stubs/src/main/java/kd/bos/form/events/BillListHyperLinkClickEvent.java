/* Stand-in for the Kingdee Cosmic platform: BillListHyperLinkClickEvent. */
package kd.bos.form.events;

public class BillListHyperLinkClickEvent {
}
