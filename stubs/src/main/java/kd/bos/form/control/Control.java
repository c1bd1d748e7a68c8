/* Stand-in for the Kingdee Cosmic platform: Control. */
package kd.bos.form.control;

public class Control {
}
