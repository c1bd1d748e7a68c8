/* Stand-in for the Kingdee Cosmic platform: ClientCallBackEvent. */
package kd.bos.form.events;

public class ClientCallBackEvent {
}
