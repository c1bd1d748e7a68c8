/* Stand-in for the Kingdee Cosmic platform: Html. */
package kd.bos.form.control;

public class Html extends Control {
    public void setConent(String content) {
        state.put("content", content);
    }
}
