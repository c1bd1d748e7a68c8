/* Stand-in for the Kingdee Cosmic platform: TreeNodeEvent. */
package kd.bos.form.control.events;

public class TreeNodeEvent {
}
