/* Stand-in for the Kingdee Cosmic platform: AfterDoOperationEventArgs. */
package kd.bos.form.events;

public class AfterDoOperationEventArgs {
}
