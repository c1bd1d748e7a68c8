/* Stand-in for the Kingdee Cosmic platform: EntryGrid. */
package kd.bos.form.control;

public class EntryGrid {
}
