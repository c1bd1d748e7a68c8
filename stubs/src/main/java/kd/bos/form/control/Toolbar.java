/* Stand-in for the Kingdee Cosmic platform: Toolbar. */
package kd.bos.form.control;

public class Toolbar {
}
