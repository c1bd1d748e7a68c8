/* Stand-in for the Kingdee Cosmic platform: EntryFieldAp. */
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
}
