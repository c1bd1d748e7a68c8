/* Stand-in for the Kingdee Cosmic platform: TreeNodeCheckEvent. */
package kd.bos.form.control.events;

public class TreeNodeCheckEvent {
}
