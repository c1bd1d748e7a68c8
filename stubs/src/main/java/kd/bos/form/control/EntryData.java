/* Stand-in for the Kingdee Cosmic platform: EntryData. */
package kd.bos.form.control;

public class EntryData {
}
