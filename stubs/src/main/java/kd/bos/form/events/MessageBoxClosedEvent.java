/* Stand-in for the Kingdee Cosmic platform: MessageBoxClosedEvent. */
package kd.bos.form.events;

public class MessageBoxClosedEvent {
}
