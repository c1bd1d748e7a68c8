/* Stand-in for the Kingdee Cosmic platform: OnGetControlArgs. */
package kd.bos.form.events;

public class OnGetControlArgs {
}
