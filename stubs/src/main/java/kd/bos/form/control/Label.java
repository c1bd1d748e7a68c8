/* Stand-in for the Kingdee Cosmic platform: Label. */
package kd.bos.form.control;

public class Label {
}
