/* Stand-in for the Kingdee Cosmic platform: BeforeF7SelectEvent. */
package kd.bos.form.field.events;

public class BeforeF7SelectEvent {
}
