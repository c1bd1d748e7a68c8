/* Stand-in for the Kingdee Cosmic platform: IntegerEdit. */
package kd.bos.form.field;

public class IntegerEdit extends FieldEdit {
}
