/* Stand-in for the Kingdee Cosmic platform: ProgressEvent. */
package kd.bos.form.control.events;

public class ProgressEvent {
}
