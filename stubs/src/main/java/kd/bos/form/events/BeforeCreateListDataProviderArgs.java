/* Stand-in for the Kingdee Cosmic platform: BeforeCreateListDataProviderArgs. */
package kd.bos.form.events;

public class BeforeCreateListDataProviderArgs {
}
