/* Stand-in for the Kingdee Cosmic platform: ClickListener. */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject evt) {
    }

    default void beforeClick(EventObject evt) {
    }
}
