/* Stand-in for the Kingdee Cosmic platform: EntryGridBindDataEvent. */
package kd.bos.form.control.events;

public class EntryGridBindDataEvent {
}
