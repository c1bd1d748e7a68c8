/* Stand-in for the Kingdee Cosmic platform: SearchEnterListener. */
package kd.bos.form.control.events;

public interface SearchEnterListener {
    default void search(SearchEnterEvent evt) {
    }
}
