/* Stand-in for the Kingdee Cosmic platform: Markdown. */
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class Markdown extends Control {
    public void setText(String text) {
        state.put("text", text);
    }
}
