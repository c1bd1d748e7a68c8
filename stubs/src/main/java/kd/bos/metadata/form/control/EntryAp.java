/* Stand-in for the Kingdee Cosmic platform: EntryAp. */
package kd.bos.metadata.form.control;

public class EntryAp {
}
