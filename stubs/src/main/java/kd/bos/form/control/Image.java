/* Stand-in for the Kingdee Cosmic platform: Image. */
package kd.bos.form.control;

public class Image extends Control {
    public void setUrl(String url) {
        state.put("url", url);
    }
}
