/* Stand-in for the Kingdee Cosmic platform: HyperLinkClickEvent. */
package kd.bos.form.events;

public class HyperLinkClickEvent {
}
