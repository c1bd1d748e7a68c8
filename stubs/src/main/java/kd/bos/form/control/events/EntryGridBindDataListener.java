/* Stand-in for the Kingdee Cosmic platform: EntryGridBindDataListener. */
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    default void entryGridBindData(EntryGridBindDataEvent e) {
    }
}
