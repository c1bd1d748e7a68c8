/* Stand-in for the Kingdee Cosmic platform: HyperLinkClickListener. */
package kd.bos.form.events;

public interface HyperLinkClickListener {
    default void hyperLinkClick(HyperLinkClickEvent e) {
    }
}
