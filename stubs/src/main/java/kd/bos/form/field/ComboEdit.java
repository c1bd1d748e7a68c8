/* Stand-in for the Kingdee Cosmic platform: ComboEdit. */
package kd.bos.form.field;

public class ComboEdit {
}
