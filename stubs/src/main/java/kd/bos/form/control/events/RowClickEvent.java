/* Stand-in for the Kingdee Cosmic platform: RowClickEvent. */
package kd.bos.form.control.events;

public class RowClickEvent {
}
