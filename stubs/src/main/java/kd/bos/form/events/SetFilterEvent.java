/* Stand-in for the Kingdee Cosmic platform: SetFilterEvent. */
package kd.bos.form.events;

public class SetFilterEvent {
}
