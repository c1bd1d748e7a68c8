/* Stand-in for the Kingdee Cosmic platform: FilterContainerInitArgs. */
package kd.bos.form.events;

public class FilterContainerInitArgs {
}
