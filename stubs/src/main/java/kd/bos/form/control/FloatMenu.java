/* Stand-in for the Kingdee Cosmic platform: FloatMenu. */
package kd.bos.form.control;

public class FloatMenu extends Toolbar {
}
