/* Stand-in for the Kingdee Cosmic platform: ClosedCallBackEvent. */
package kd.bos.form.events;

public class ClosedCallBackEvent {
}
