/* Stand-in for the Kingdee Cosmic platform: ItemClickEvent. */
package kd.bos.form.control.events;

public class ItemClickEvent {
}
