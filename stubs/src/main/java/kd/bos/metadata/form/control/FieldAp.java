/* Stand-in for the Kingdee Cosmic platform: FieldAp. */
package kd.bos.metadata.form.control;

public class FieldAp {
}
