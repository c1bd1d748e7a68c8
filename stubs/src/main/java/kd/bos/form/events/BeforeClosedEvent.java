/* Stand-in for the Kingdee Cosmic platform: BeforeClosedEvent. */
package kd.bos.form.events;

public class BeforeClosedEvent {
}
