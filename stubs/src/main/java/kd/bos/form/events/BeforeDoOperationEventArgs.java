/* Stand-in for the Kingdee Cosmic platform: BeforeDoOperationEventArgs. */
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {
}
