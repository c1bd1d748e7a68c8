/* Stand-in for the Kingdee Cosmic platform: PreOpenFormEventArgs. */
package kd.bos.form.events;

public class PreOpenFormEventArgs {
}
