/* Stand-in for the Kingdee Cosmic platform: CustomEventArgs. */
package kd.bos.form.events;

public class CustomEventArgs {
}
