/* Stand-in for the Kingdee Cosmic platform: ProgresssListener. */
package kd.bos.form.control.events;

public interface ProgresssListener {
    default void onProgress(ProgressEvent e) {
    }
}
