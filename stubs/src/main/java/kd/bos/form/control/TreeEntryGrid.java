/* Stand-in for the Kingdee Cosmic platform: TreeEntryGrid. */
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
}
