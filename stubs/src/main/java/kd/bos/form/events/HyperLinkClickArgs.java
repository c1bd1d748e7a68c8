/* Stand-in for the Kingdee Cosmic platform: HyperLinkClickArgs. */
package kd.bos.form.events;

public class HyperLinkClickArgs {
}
