/* Stand-in for the Kingdee Cosmic platform: BeforeItemClickEvent. */
package kd.bos.form.control.events;

public class BeforeItemClickEvent {
}
