/* Stand-in for the Kingdee Cosmic platform: ClickListener. */
package kd.bos.form.control.events;

public interface ClickListener {
}
