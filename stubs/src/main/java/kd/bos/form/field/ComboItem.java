/* Stand-in for the Kingdee Cosmic platform: ComboItem. */
package kd.bos.form.field;

public class ComboItem {
}
