/* Stand-in for the Kingdee Cosmic platform: BeforeFilterF7SelectEvent. */
package kd.bos.form.field.events;

public class BeforeFilterF7SelectEvent {
}
