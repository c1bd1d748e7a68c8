/* Stand-in for the Kingdee Cosmic platform: Label. */
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        state.put("text", text);
    }
}
